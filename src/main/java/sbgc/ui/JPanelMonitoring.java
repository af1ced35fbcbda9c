package sbgc.ui;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.swing.JPanel;

import org.jdesktop.application.ResourceMap;

import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommandProcessor;
import sbgc.ui.chart.JRealChart;
import sbgc.ui.chart.JRealTrace;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

/**
 * Monitoring tab: the angle, RC angle, motor power and balance of each axis (ROLL, PITCH, YAW),
 * the RC inputs, the battery voltage and a scrolling chart of the realtime data and the debug
 * variables. Also holds the frame rate, "Debug vars" and "Log to file" options.
 */
public class JPanelMonitoring extends javax.swing.JPanel {

    private static final String[] AXIS_NAMES = { "ROLL", "PITCH", "YAW" };

    /**
     * Angles are floats in degrees; the chart takes ints, so they are charted in 0.1 degree
     * units. With the chart's default zoom of 0.1 that is 1 px per degree.
     */
    private static final float CHART_ANGLE_SCALE = 10f;

    private ResourceMap resourceMap = null;

    /**
     * Indexed by axis (0 = ROLL, 1 = PITCH, 2 = YAW).
     */
    private AnglePanel[] anglePanels = null;
    /**
     * Indexed like RealtimeData.rcData and RealtimeData.RC_DATA_NAMES.
     */
    private RCDataPanel[] rcDataPanels = null;

    private JRealChart chart = null;
    private JRealTrace[] traceAngle = new JRealTrace[3];
    private JRealTrace[] traceRCAngle = new JRealTrace[3];
    private JRealTrace[] tracePower = new JRealTrace[3];

    /**
     * One trace per debug variable name, kept across repeated info requests so the chart keeps
     * its history and colour; the DebugVar last added under that name is kept alongside.
     */
    private LinkedHashMap<String, JRealTrace> debugVarTraces = new LinkedHashMap<String, JRealTrace>();
    private LinkedHashMap<String, DebugVar> debugVars = new LinkedHashMap<String, DebugVar>();

    /** Creates new form JPanelMonitoring */
    public JPanelMonitoring() {
        // The field is set before the loops below, which read colours from it, and before
        // updateChartLegend, which reads the legend title.
        resourceMap = CallaLinApp.getResourceMap(JPanelMonitoring.class);

        initComponents();

        // The frame pictures are loaded by AnglePanel itself; a missing one is a build error.
        JPanel[] angleHolders = new JPanel[]{ jPanelAngleRoll, jPanelAnglePitch, jPanelAngleYaw };
        // Listed in axis order, to match angleHolders and AXIS_NAMES.
        String[] frameImages = new String[]{ "frame_roll.png", "frame_pitch.png", "frame_yaw.png" };
        anglePanels = new AnglePanel[3];
        for ( int i = 0; i < anglePanels.length; i++ ) {
            try {
                anglePanels[i] = new AnglePanel(getClass().getResource("/callalin/resources/" + frameImages[i]), null);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load " + frameImages[i], e);
            }
            // The names carry the axis, in the same order as the holders and frame pictures.
            anglePanels[i].setName("anglePanel" + AXIS_NAMES[i]); // NOI18N
            // AnglePanel draws its numbers in light grey, which needs a dark background.
            anglePanels[i].setBackground(resourceMap.getColor("anglePanel.background"));
            angleHolders[i].add(anglePanels[i]);
        }

        // The realtime RC values run about -500..500 (centre 0), not the default 1000..2000.
        JPanel[] rcHolders = new JPanel[]{ jPanelRC1, jPanelRC2, jPanelRC3, jPanelRC4, jPanelRC5, jPanelRC6 };
        // One panel is made per RC name, but there are only six holders. More than six names would
        // fail with an index error when the panels are added to their holders below.
        rcDataPanels = new RCDataPanel[RealtimeData.RC_DATA_NAMES.length];
        for ( int i = 0; i < rcDataPanels.length; i++ ) {
            rcDataPanels[i] = new RCDataPanel(RealtimeData.RC_DATA_NAMES[i]);
            rcDataPanels[i].setName("rcDataPanel" + i); // NOI18N
            rcDataPanels[i].setMin(-500);
            rcDataPanels[i].setMax(500);
            rcDataPanels[i].addMarker(0);
            rcHolders[i].add(rcDataPanels[i]);
        }

        chart = new JRealChart();
        chart.setName("chart"); // NOI18N
        // One counter runs through all three loops, so the nine fixed traces get nine consecutive
        // palette colours in the order ANGLE, RC_ANGLE, POWER. Reordering the loops changes both
        // the colours and the order of the legend.
        int color = 0;
        for ( int i = 0; i < 3; i++ ) {
            traceAngle[i] = addChartTrace("ANGLE[" + AXIS_NAMES[i] + "]", color++);
        }
        for ( int i = 0; i < 3; i++ ) {
            traceRCAngle[i] = addChartTrace("RC_ANGLE[" + AXIS_NAMES[i] + "]", color++);
        }
        for ( int i = 0; i < 3; i++ ) {
            tracePower[i] = addChartTrace("POWER[" + AXIS_NAMES[i] + "]", color++);
        }
        // While the tab is hidden the chart does not scroll (update() skips), but the traces keep
        // their data; redrawing them when it shows again avoids a jump from the old picture.
        chart.addHierarchyListener(new java.awt.event.HierarchyListener() {
            public void hierarchyChanged(java.awt.event.HierarchyEvent evt) {
                // Hierarchy events fire for many changes. Only a SHOWING_CHANGED that leaves the
                // chart visible needs a redraw; becoming hidden needs none.
                if ( (evt.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && chart.isShowing() ) {
                    chart.redraw();
                }
            }
        });
        jPanelChartArea.add(chart);
        // The legend is built once all nine fixed traces are in, so it lists them from the start.
        // addDebugVar and the debug checkbox rebuild it later.
        updateChartLegend();

        // JCheckBox.setSelected fires no ActionEvent. Restoring the saved state here therefore
        // neither saves the settings again nor asks the board for debug variables.
        jCheckBoxDebugVars.setSelected(Settings.is(Settings.REQUEST_DEBUG_VARS));
        jCheckBoxLogToFile.setSelected(Settings.is(Settings.LOG_RT_DATA));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanelAngleRoll = new javax.swing.JPanel();
        jPanelAnglePitch = new javax.swing.JPanel();
        jPanelAngleYaw = new javax.swing.JPanel();
        jPanelRCInputs = new javax.swing.JPanel();
        jPanelRC1 = new javax.swing.JPanel();
        jPanelRC2 = new javax.swing.JPanel();
        jPanelRC3 = new javax.swing.JPanel();
        jPanelRC4 = new javax.swing.JPanel();
        jPanelRC5 = new javax.swing.JPanel();
        jPanelRC6 = new javax.swing.JPanel();
        jPanelChart = new javax.swing.JPanel();
        jPanelChartArea = new javax.swing.JPanel();
        jPanelOptions = new javax.swing.JPanel();
        jLabelFrameRate = new javax.swing.JLabel();
        jSpinnerFrameRate = new javax.swing.JSpinner();
        jCheckBoxDebugVars = new javax.swing.JCheckBox();
        jCheckBoxLogToFile = new javax.swing.JCheckBox();
        jLabelBattery = new javax.swing.JLabel();
        jLabelBatteryValue = new javax.swing.JLabel();

        setName("Form"); // NOI18N
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // One holder per axis. The AnglePanel (150x170) is added in the constructor; it paints
        // without regard to insets, so it sits inside the titled holder, not under its title.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(JPanelMonitoring.class);
        jPanelAngleRoll.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAngleRoll.border.title"))); // NOI18N
        jPanelAngleRoll.setToolTipText(resourceMap.getString("jPanelAngle.toolTipText")); // NOI18N
        jPanelAngleRoll.setName("jPanelAngleRoll"); // NOI18N
        jPanelAngleRoll.setLayout(new javax.swing.BoxLayout(jPanelAngleRoll, javax.swing.BoxLayout.LINE_AXIS));
        add(jPanelAngleRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 5, 164, 196));

        jPanelAnglePitch.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAnglePitch.border.title"))); // NOI18N
        jPanelAnglePitch.setToolTipText(resourceMap.getString("jPanelAngle.toolTipText")); // NOI18N
        jPanelAnglePitch.setName("jPanelAnglePitch"); // NOI18N
        jPanelAnglePitch.setLayout(new javax.swing.BoxLayout(jPanelAnglePitch, javax.swing.BoxLayout.LINE_AXIS));
        add(jPanelAnglePitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(184, 5, 164, 196));

        jPanelAngleYaw.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAngleYaw.border.title"))); // NOI18N
        jPanelAngleYaw.setToolTipText(resourceMap.getString("jPanelAngle.toolTipText")); // NOI18N
        jPanelAngleYaw.setName("jPanelAngleYaw"); // NOI18N
        jPanelAngleYaw.setLayout(new javax.swing.BoxLayout(jPanelAngleYaw, javax.swing.BoxLayout.LINE_AXIS));
        add(jPanelAngleYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(358, 5, 164, 196));

        // RC inputs: one bar per channel, in RealtimeData.RC_DATA_NAMES order. The RCDataPanels
        // are added in the constructor.
        jPanelRCInputs.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelRCInputs.border.title"))); // NOI18N
        jPanelRCInputs.setToolTipText(resourceMap.getString("jPanelRCInputs.toolTipText")); // NOI18N
        jPanelRCInputs.setName("jPanelRCInputs"); // NOI18N
        jPanelRCInputs.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanelRC1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelRC1.setName("jPanelRC1"); // NOI18N
        jPanelRC1.setLayout(new javax.swing.BoxLayout(jPanelRC1, javax.swing.BoxLayout.LINE_AXIS));
        jPanelRCInputs.add(jPanelRC1, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 25, 300, 22));

        jPanelRC2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelRC2.setName("jPanelRC2"); // NOI18N
        jPanelRC2.setLayout(new javax.swing.BoxLayout(jPanelRC2, javax.swing.BoxLayout.LINE_AXIS));
        jPanelRCInputs.add(jPanelRC2, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 52, 300, 22));

        jPanelRC3.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelRC3.setName("jPanelRC3"); // NOI18N
        jPanelRC3.setLayout(new javax.swing.BoxLayout(jPanelRC3, javax.swing.BoxLayout.LINE_AXIS));
        jPanelRCInputs.add(jPanelRC3, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 79, 300, 22));

        jPanelRC4.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelRC4.setName("jPanelRC4"); // NOI18N
        jPanelRC4.setLayout(new javax.swing.BoxLayout(jPanelRC4, javax.swing.BoxLayout.LINE_AXIS));
        jPanelRCInputs.add(jPanelRC4, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 106, 300, 22));

        jPanelRC5.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelRC5.setName("jPanelRC5"); // NOI18N
        jPanelRC5.setLayout(new javax.swing.BoxLayout(jPanelRC5, javax.swing.BoxLayout.LINE_AXIS));
        jPanelRCInputs.add(jPanelRC5, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 133, 300, 22));

        jPanelRC6.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelRC6.setName("jPanelRC6"); // NOI18N
        jPanelRC6.setLayout(new javax.swing.BoxLayout(jPanelRC6, javax.swing.BoxLayout.LINE_AXIS));
        jPanelRCInputs.add(jPanelRC6, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 160, 300, 22));

        add(jPanelRCInputs, new org.netbeans.lib.awtextra.AbsoluteConstraints(532, 5, 330, 196));

        // Chart of the realtime data. The JRealChart is added in the constructor; it sizes its
        // buffers on the first paint, so the area must not change size afterwards.
        jPanelChart.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelChart.border.title"))); // NOI18N
        jPanelChart.setName("jPanelChart"); // NOI18N
        jPanelChart.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanelChartArea.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelChartArea.setName("jPanelChartArea"); // NOI18N
        jPanelChartArea.setLayout(new javax.swing.BoxLayout(jPanelChartArea, javax.swing.BoxLayout.LINE_AXIS));
        jPanelChart.add(jPanelChartArea, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 20, 662, 232));

        add(jPanelChart, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 205, 682, 262));

        // Options and the battery voltage.
        jPanelOptions.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelOptions.border.title"))); // NOI18N
        jPanelOptions.setName("jPanelOptions"); // NOI18N
        jPanelOptions.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelFrameRate.setText(resourceMap.getString("jLabelFrameRate.text")); // NOI18N
        jLabelFrameRate.setName("jLabelFrameRate"); // NOI18N
        jPanelOptions.add(jLabelFrameRate, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 25, 150, -1));

        // The default is 20 frames per second, within 1..50 in steps of 1. getFrameRate relies on
        // this range.
        jSpinnerFrameRate.setModel(new javax.swing.SpinnerNumberModel(20, 1, 50, 1));
        jSpinnerFrameRate.setToolTipText(resourceMap.getString("jSpinnerFrameRate.toolTipText")); // NOI18N
        jSpinnerFrameRate.setName("jSpinnerFrameRate"); // NOI18N
        jSpinnerFrameRate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerFrameRateStateChanged(evt);
            }
        });
        jPanelOptions.add(jSpinnerFrameRate, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 45, 70, -1));

        jCheckBoxDebugVars.setText(resourceMap.getString("jCheckBoxDebugVars.text")); // NOI18N
        jCheckBoxDebugVars.setToolTipText(resourceMap.getString("jCheckBoxDebugVars.toolTipText")); // NOI18N
        jCheckBoxDebugVars.setName("jCheckBoxDebugVars"); // NOI18N
        jCheckBoxDebugVars.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDebugVarsActionPerformed(evt);
            }
        });
        jPanelOptions.add(jCheckBoxDebugVars, new org.netbeans.lib.awtextra.AbsoluteConstraints(6, 85, 150, -1));

        jCheckBoxLogToFile.setText(resourceMap.getString("jCheckBoxLogToFile.text")); // NOI18N
        jCheckBoxLogToFile.setToolTipText(resourceMap.getString("jCheckBoxLogToFile.toolTipText")); // NOI18N
        jCheckBoxLogToFile.setName("jCheckBoxLogToFile"); // NOI18N
        jCheckBoxLogToFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxLogToFileActionPerformed(evt);
            }
        });
        jPanelOptions.add(jCheckBoxLogToFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(6, 110, 150, -1));

        jLabelBattery.setText(resourceMap.getString("jLabelBattery.text")); // NOI18N
        jLabelBattery.setName("jLabelBattery"); // NOI18N
        jPanelOptions.add(jLabelBattery, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, 150, -1));

        jLabelBatteryValue.setFont(resourceMap.getFont("jLabelBatteryValue.font")); // NOI18N
        jLabelBatteryValue.setText(resourceMap.getString("jLabelBatteryValue.text")); // NOI18N
        jLabelBatteryValue.setToolTipText(resourceMap.getString("jLabelBatteryValue.toolTipText")); // NOI18N
        jLabelBatteryValue.setName("jLabelBatteryValue"); // NOI18N
        jPanelOptions.add(jLabelBatteryValue, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 180, 150, -1));

        add(jPanelOptions, new org.netbeans.lib.awtextra.AbsoluteConstraints(702, 205, 160, 262));
    }

    /**
     * The realtime thread keeps its rate in a static field that is null until it first starts,
     * and setFrameRate locks on it; so the rate is passed on only while connected. Otherwise the
     * thread reads it through the view's getRTFrameRate() when it starts.
     */
    private void jSpinnerFrameRateStateChanged(javax.swing.event.ChangeEvent evt) {
        // While not connected, the spinner value only takes effect when the realtime thread starts
        // and reads it.
        if ( isConnected() ) {
            try {
                RealtimeDataThread.setFrameRate(getFrameRate());
            } catch (NullPointerException e) {
                // Connected, but the thread has not been started yet (or never is, e.g. with a
                // board whose firmware version could not be read). It picks the rate up at start.
            }
        }
    }

    /**
     * Turning the debug variables off drops the board's variable list, so their values are no
     * longer read, and hides their traces; turning them on asks the board for the list again and
     * addDebugVar shows the traces as the variables arrive.
     */
    private void jCheckBoxDebugVarsActionPerformed(java.awt.event.ActionEvent evt) {
        boolean selected = jCheckBoxDebugVars.isSelected();
        // The setting is saved at once, so the choice holds even when the board is not connected.
        Settings.set(Settings.REQUEST_DEBUG_VARS, Boolean.toString(selected));
        Settings.save();
        if ( selected ) {
            SerialCommandProcessor.requestDebugVarsInfo();
        } else {
            // With the list gone, DebugVars.get returns nothing for these names. Any trace still
            // fed would chart the last added variable instead.
            DebugVars.setVars(null);
            // The traces are only disabled, not removed, so their history and colour survive until
            // the variables are turned on again.
            for ( JRealTrace trace : debugVarTraces.values() ) {
                trace.setEnabled(false);
            }
            updateChartLegend();
            chart.redraw();
        }
    }

    /**
     * Logging starts only while connected; otherwise the realtime thread starts it itself from
     * the saved setting when it starts.
     */
    private void jCheckBoxLogToFileActionPerformed(java.awt.event.ActionEvent evt) {
        boolean selected = jCheckBoxLogToFile.isSelected();
        Settings.set(Settings.LOG_RT_DATA, Boolean.toString(selected));
        Settings.save();
        if ( selected ) {
            if ( isConnected() ) {
                RealtimeDataThread.startLogging();
            }
        } else {
            // Stopping is passed on even when not connected, so logging is off whatever the
            // connection state.
            RealtimeDataThread.stopLogging();
        }
    }

    private static boolean isConnected() {
        // mainView can still be null while the application starts, and then it counts as not
        // connected.
        return CallaLinApp.mainView != null && CallaLinApp.mainView.isConnected();
    }

    /**
     * The frame rate of the realtime data, in frames per second (1..50).
     */
    public int getFrameRate() {
        // The model holds a Number; intValue gives the whole frames per second.
        return ((Number)jSpinnerFrameRate.getValue()).intValue();
    }

    /**
     * Shows one realtime data frame in every control and moves the chart on by one step.
     * Call it on the event dispatch thread.
     */
    public void updateRealtimeData(RealtimeData d) {
        for ( int i = 0; i < anglePanels.length; i++ ) {
            AnglePanel p = anglePanels[i];
            // d.power, d.balanceError, d.angle and d.rc_angle are indexed by axis and need at
            // least as many entries as there are angle panels.
            p.setPower(d.power[i]);
            p.setBalanceError(d.balanceError[i]);
            // Without an encoder the frame angle is left as it was. The panel keeps the last value
            // it was given, if any.
            if ( d.encoderEnabled[i] ) {
                p.setFrameAngle(d.frameAngle[i]);
            }
            // Repaints, so the values set above show too.
            p.setRotationAngle(d.angle[i], d.rc_angle[i]);
        }

        // A channel without a signal reads RC_DATA_UNDEF; null hides its bar and value.
        for ( int i = 0; i < rcDataPanels.length && i < d.rcData.length; i++ ) {
            // The comparison is strict, so RC_DATA_UNDEF itself and anything below it count as no
            // signal. Only a value above it reaches the bar.
            Integer value = d.rcData[i] > RealtimeData.RC_DATA_UNDEF ? Integer.valueOf(d.rcData[i]) : null;
            rcDataPanels[i].setData(value);
        }

        // bat_val is in 0.01 V; boards without battery monitoring send 0.
        if ( d.bat_val > 0 ) {
            // Locale.US keeps the decimal point whatever the default locale is. For example,
            // bat_val 1234 is formatted as "12.34" and passed to the format resource.
            jLabelBatteryValue.setText(resourceMap.getString("jLabelBatteryValue.format",
                    String.format(Locale.US, "%.2f", d.bat_val / 100.0)));
        } else {
            // Without a reading the label goes back to its design-time text, so no stale voltage
            // stays on screen.
            jLabelBatteryValue.setText(resourceMap.getString("jLabelBatteryValue.text"));
        }

        for ( int i = 0; i < 3; i++ ) {
            // Math.round of a float gives an int. For example, 12.34 degrees becomes 123.4 and is
            // charted as 123; -0.06 becomes -1.
            traceAngle[i].addData(Math.round(d.angle[i] * CHART_ANGLE_SCALE));
            traceRCAngle[i].addData(Math.round(d.rc_angle[i] * CHART_ANGLE_SCALE));
            tracePower[i].addData(d.power[i]);
        }
        // Every debug trace gets a point on every frame, hidden ones too. This keeps all traces in
        // step with the chart's time axis, so a trace shown again lines up with the rest.
        for ( java.util.Map.Entry<String, JRealTrace> e : debugVarTraces.entrySet() ) {
            // The board's current list wins. When it no longer has the name, the last variable
            // added under that name is used. If neither exists, debugVarChartValue charts 0.
            DebugVar v = DebugVars.get(e.getKey());
            if ( v == null ) {
                v = debugVars.get(e.getKey());
            }
            e.getValue().addData(debugVarChartValue(v));
        }
        // update() runs after every trace has had its point for this frame, so the chart moves on
        // one step with all values at once.
        chart.update();
    }

    /**
     * Adds a chart trace for the variable, or shows the existing one again if a variable of the
     * same name was added before. The variable takes the trace's colour; a 14-bit angle variable
     * of an axis is also drawn as a tick on that axis's angle panel.
     */
    public void addDebugVar(DebugVar v) {
        // Traces are keyed by name only. A second variable with the same name reuses the trace and
        // its colour and replaces the stored DebugVar.
        JRealTrace trace = debugVarTraces.get(v.name);
        if ( trace == null ) {
            trace = new JRealTrace(v.name, true);
            // A new trace is added at the end of the chart, after every earlier one.
            chart.addTrace(trace);
            debugVarTraces.put(v.name, trace);
        } else {
            trace.setEnabled(true);
        }
        debugVars.put(v.name, v);
        // The variable is coloured after the trace exists, so that the angle panel tick and the
        // chart line match.
        v.color = trace.getColor();

        // A negative or too large axis means the variable belongs to no angle panel. The range
        // check keeps the index inside anglePanels.
        if ( v.axis >= 0 && v.axis < anglePanels.length && v.testFlag(DebugVar.VAR_FLAG_ANGLE14) ) {
            anglePanels[v.axis].setDebugVar(v);
        }
        updateChartLegend();
    }

    /**
     * A 14-bit angle is charted in the same 0.1 degree units as the axis angles; any other value
     * as it is.
     */
    private static int debugVarChartValue(DebugVar v) {
        // A missing variable still yields a point (0) rather than none, so its trace keeps the
        // same length as the others.
        if ( v == null ) {
            return 0;
        }
        if ( v.testFlag(DebugVar.VAR_FLAG_ANGLE14) ) {
            // The value is turned into degrees and then into chart units, so that a 14-bit angle
            // shares the scale of ANGLE[...].
            return Math.round(v.value * RealtimeData.ANGLE14_DEGREE_SCALE * CHART_ANGLE_SCALE);
        }
        return v.value;
    }

    private JRealTrace addChartTrace(String name, int colorIndex) {
        JRealTrace trace = new JRealTrace(name, true);
        // The modulo wraps round when there are more traces than palette entries. With a palette
        // shorter than nine, the later traces repeat earlier colours instead of failing.
        trace.setColor(JRealTrace.DEFAULT_COLORS[colorIndex % JRealTrace.DEFAULT_COLORS.length]);
        chart.addTrace(trace);
        return trace;
    }

    /**
     * The chart has no legend of its own, so its tool tip lists the shown traces in their colours.
     */
    private void updateChartLegend() {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(resourceMap.getString("chart.legend.title"));
        // chart.traces keeps the order in which traces were added: the nine fixed traces first,
        // then the debug variables as they first arrived.
        for ( JRealTrace trace : chart.traces ) {
            if ( trace.isEnabled() ) {
                // The mask drops the alpha byte, and %06x pads with zeros. For example, pure blue
                // 0x0000FF is written as "#0000ff", not "#ff".
                sb.append(String.format("<br><font color=\"#%06x\">&#9632;</font> %s",
                        trace.getColor().getRGB() & 0xFFFFFF, trace.getName()));
            }
        }
        // The tool tip is rendered as HTML only because it starts with "<html>", so that opening
        // and this closing tag must stay.
        sb.append("</html>");
        chart.setToolTipText(sb.toString());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox jCheckBoxDebugVars;
    private javax.swing.JCheckBox jCheckBoxLogToFile;
    private javax.swing.JLabel jLabelBattery;
    private javax.swing.JLabel jLabelBatteryValue;
    private javax.swing.JLabel jLabelFrameRate;
    private javax.swing.JPanel jPanelAnglePitch;
    private javax.swing.JPanel jPanelAngleRoll;
    private javax.swing.JPanel jPanelAngleYaw;
    private javax.swing.JPanel jPanelChart;
    private javax.swing.JPanel jPanelChartArea;
    private javax.swing.JPanel jPanelOptions;
    private javax.swing.JPanel jPanelRC1;
    private javax.swing.JPanel jPanelRC2;
    private javax.swing.JPanel jPanelRC3;
    private javax.swing.JPanel jPanelRC4;
    private javax.swing.JPanel jPanelRC5;
    private javax.swing.JPanel jPanelRC6;
    private javax.swing.JPanel jPanelRCInputs;
    private javax.swing.JSpinner jSpinnerFrameRate;
    // End of variables declaration//GEN-END:variables
}
