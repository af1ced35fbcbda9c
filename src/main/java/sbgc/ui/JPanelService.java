/*
 * Shows the board-wide menu button commands, the output choice for each axis and the battery
 * voltage thresholds, plus one profile's servo outputs, and writes edits back into BoardParams.
 * The constructor loads the resource map and the battery type list, builds the form, groups the
 * combo boxes into arrays, fills the volt labels and builds board-version-0 models. Callers run
 * updateBoardVerUI when the board changes, updateBoardParams to show values and applyControls to
 * write them back, with the same profile index. The battery type box and the two threshold
 * spinners drive each other through their listeners, and updateControlsMode stops a change made by
 * code from starting the other direction.
 */
package sbgc.ui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.jdesktop.application.ResourceMap;

import sbgc.object.BatInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.Sprav;

import callalin.CallaLinApp;

/**
 * Service tab: edits the menu button commands (BoardParams.menuCmd), the output that drives each
 * axis (outputMap), the battery thresholds (bat_threshold_alarm, bat_threshold_motors), all
 * shared by the profiles, and the servo outputs of one profile (servoOut).
 */
public class JPanelService extends javax.swing.JPanel {

    /**
     * Set before initComponents and read only by updateVoltLabels; initComponents declares a local
     * variable of the same name and does not use this field.
     */
    private ResourceMap resourceMap = null;

    /**
     * Indexed like BoardParams.menuCmd.
     */
    private JComboBox[] comboBoxMenuCmd = null;
    /**
     * Indexed like BoardParams.outputMap (ROLL, PITCH, YAW).
     */
    private JComboBox[] comboBoxOutput = null;
    /**
     * Indexed like BoardProfile.servoOut.
     */
    private JComboBox[] comboBoxServoOut = null;

    /**
     * The lists built by updateBoardVerUI for the board in use. Every combo box has its own model,
     * the models of one kind share the list.
     */
    private List<Sprav> cmdList = null;
    /**
     * List for the servo output boxes; the axis output boxes keep no list, since their values are
     * list positions.
     */
    private List<Sprav> rcOutList = null;
    /**
     * The battery types do not depend on the board, so this list is built once.
     */
    private List<BatInfo> batInfoList = null;

    /**
     * True while the battery controls are set by code. The spinner handlers check it so that a
     * battery type chosen in the combo box is not matched again while its thresholds are filled
     * in, nor on loading.
     */
    private boolean updateControlsMode = false;

    /** Creates new form JPanelService */
    public JPanelService() {
        // Must be set before updateVoltLabels runs at the end of the constructor, because that
        // method formats the volt labels with it.
        resourceMap = CallaLinApp.getResourceMap(JPanelService.class);
        // Loaded before initComponents, which builds the battery type box's model from this list.
        batInfoList = ParamsUIFactory.getBatInfoList();

        // Creates the combo box and spinner fields that the arrays below copy; if this ran after
        // them, the arrays would hold nulls.
        initComponents();

        // Must be built before updateBoardVerUI runs below, because that method iterates these
        // arrays.
        comboBoxMenuCmd = new JComboBox[]{
            jComboBoxMenuCmd1,
            jComboBoxMenuCmd2,
            jComboBoxMenuCmd3,
            jComboBoxMenuCmd4,
            jComboBoxMenuCmd5,
            jComboBoxMenuCmd6,
        };
        // Positions 0, 1 and 2 of this array map to outputMap[0], [1] and [2].
        comboBoxOutput = new JComboBox[]{
            jComboBoxOutputRoll,
            jComboBoxOutputPitch,
            jComboBoxOutputYaw,
        };
        // Four entries, so only servoOut[0] to [3] are shown or written; a shorter servoOut leaves
        // the extra boxes as they were.
        comboBoxServoOut = new JComboBox[]{
            jComboBoxServoOut1,
            jComboBoxServoOut2,
            jComboBoxServoOut3,
            jComboBoxServoOut4,
        };

        // Needed once by hand: the spinners got their models before their change listeners were
        // attached, so no event filled the labels, and each label now shows the formatted value of
        // 0 / 100.0.
        updateVoltLabels();
        // Builds board-version-0 models; the battery box is not touched, as it already holds the
        // model from initComponents.
        updateBoardVerUI(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Creates the components only; their texts, models, listeners and places follow below.
        jPanelMenu = new javax.swing.JPanel();
        jLabelMenuCmd1 = new javax.swing.JLabel();
        jComboBoxMenuCmd1 = new javax.swing.JComboBox();
        jLabelMenuCmd2 = new javax.swing.JLabel();
        jComboBoxMenuCmd2 = new javax.swing.JComboBox();
        jLabelMenuCmd3 = new javax.swing.JLabel();
        jComboBoxMenuCmd3 = new javax.swing.JComboBox();
        jLabelMenuCmd4 = new javax.swing.JLabel();
        jComboBoxMenuCmd4 = new javax.swing.JComboBox();
        jLabelMenuCmd5 = new javax.swing.JLabel();
        jComboBoxMenuCmd5 = new javax.swing.JComboBox();
        jLabelMenuCmd6 = new javax.swing.JLabel();
        jComboBoxMenuCmd6 = new javax.swing.JComboBox();
        jPanelBattery = new javax.swing.JPanel();
        jLabelBatType = new javax.swing.JLabel();
        jComboBoxBatType = new javax.swing.JComboBox();
        jLabelBatAlarm = new javax.swing.JLabel();
        jSpinnerBatAlarm = new javax.swing.JSpinner();
        jLabelBatAlarmUnit = new javax.swing.JLabel();
        jLabelBatAlarmVolts = new javax.swing.JLabel();
        jLabelBatMotors = new javax.swing.JLabel();
        jSpinnerBatMotors = new javax.swing.JSpinner();
        jLabelBatMotorsUnit = new javax.swing.JLabel();
        jLabelBatMotorsVolts = new javax.swing.JLabel();
        jPanelOutputs = new javax.swing.JPanel();
        jLabelOutputRoll = new javax.swing.JLabel();
        jComboBoxOutputRoll = new javax.swing.JComboBox();
        jLabelOutputPitch = new javax.swing.JLabel();
        jComboBoxOutputPitch = new javax.swing.JComboBox();
        jLabelOutputYaw = new javax.swing.JLabel();
        jComboBoxOutputYaw = new javax.swing.JComboBox();
        jPanelServo = new javax.swing.JPanel();
        jLabelServoOut1 = new javax.swing.JLabel();
        jComboBoxServoOut1 = new javax.swing.JComboBox();
        jLabelServoOut2 = new javax.swing.JLabel();
        jComboBoxServoOut2 = new javax.swing.JComboBox();
        jLabelServoOut3 = new javax.swing.JLabel();
        jComboBoxServoOut3 = new javax.swing.JComboBox();
        jLabelServoOut4 = new javax.swing.JLabel();
        jComboBoxServoOut4 = new javax.swing.JComboBox();

        setName("Form"); // NOI18N
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Local map that shadows the resourceMap field inside this method; both are looked up for
        // JPanelService.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(JPanelService.class);
        jPanelMenu.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelMenu.border.title"))); // NOI18N
        jPanelMenu.setName("jPanelMenu"); // NOI18N
        jPanelMenu.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelMenuCmd1.setText(resourceMap.getString("jLabelMenuCmd1.text")); // NOI18N
        jLabelMenuCmd1.setName("jLabelMenuCmd1"); // NOI18N
        jPanelMenu.add(jLabelMenuCmd1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 100, 25));

        jComboBoxMenuCmd1.setName("jComboBoxMenuCmd1"); // NOI18N
        jPanelMenu.add(jComboBoxMenuCmd1, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 30, 270, -1));

        jLabelMenuCmd2.setText(resourceMap.getString("jLabelMenuCmd2.text")); // NOI18N
        jLabelMenuCmd2.setName("jLabelMenuCmd2"); // NOI18N
        jPanelMenu.add(jLabelMenuCmd2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 100, 25));

        jComboBoxMenuCmd2.setName("jComboBoxMenuCmd2"); // NOI18N
        jPanelMenu.add(jComboBoxMenuCmd2, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 60, 270, -1));

        jLabelMenuCmd3.setText(resourceMap.getString("jLabelMenuCmd3.text")); // NOI18N
        jLabelMenuCmd3.setName("jLabelMenuCmd3"); // NOI18N
        jPanelMenu.add(jLabelMenuCmd3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 100, 25));

        jComboBoxMenuCmd3.setName("jComboBoxMenuCmd3"); // NOI18N
        jPanelMenu.add(jComboBoxMenuCmd3, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 90, 270, -1));

        jLabelMenuCmd4.setText(resourceMap.getString("jLabelMenuCmd4.text")); // NOI18N
        jLabelMenuCmd4.setName("jLabelMenuCmd4"); // NOI18N
        jPanelMenu.add(jLabelMenuCmd4, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, 100, 25));

        jComboBoxMenuCmd4.setName("jComboBoxMenuCmd4"); // NOI18N
        jPanelMenu.add(jComboBoxMenuCmd4, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 120, 270, -1));

        jLabelMenuCmd5.setText(resourceMap.getString("jLabelMenuCmd5.text")); // NOI18N
        jLabelMenuCmd5.setName("jLabelMenuCmd5"); // NOI18N
        jPanelMenu.add(jLabelMenuCmd5, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, 100, 25));

        jComboBoxMenuCmd5.setName("jComboBoxMenuCmd5"); // NOI18N
        jPanelMenu.add(jComboBoxMenuCmd5, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 150, 270, -1));

        jLabelMenuCmd6.setText(resourceMap.getString("jLabelMenuCmd6.text")); // NOI18N
        jLabelMenuCmd6.setName("jLabelMenuCmd6"); // NOI18N
        jPanelMenu.add(jLabelMenuCmd6, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 180, 100, 25));

        jComboBoxMenuCmd6.setName("jComboBoxMenuCmd6"); // NOI18N
        jPanelMenu.add(jComboBoxMenuCmd6, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 180, 270, -1));

        // Six menu rows at y 30 to 180, 30 pixels apart; the last one ends at 205, inside the
        // panel's 225.
        add(jPanelMenu, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 420, 225));

        jPanelBattery.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelBattery.border.title"))); // NOI18N
        jPanelBattery.setName("jPanelBattery"); // NOI18N
        jPanelBattery.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelBatType.setText(resourceMap.getString("jLabelBatType.text")); // NOI18N
        jLabelBatType.setName("jLabelBatType"); // NOI18N
        jPanelBattery.add(jLabelBatType, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 170, 25));

        // Initial model only; selectBatType later swaps in a fresh BatComboBoxModel over the same
        // list.
        jComboBoxBatType.setModel(new BatComboBoxModel(batInfoList));
        jComboBoxBatType.setToolTipText(resourceMap.getString("jComboBoxBatType.toolTipText")); // NOI18N
        jComboBoxBatType.setName("jComboBoxBatType"); // NOI18N
        // Fires both for user choices and for selection changes made in code; the handler filters
        // them.
        jComboBoxBatType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxBatTypeItemStateChanged(evt);
            }
        });
        jPanelBattery.add(jComboBoxBatType, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 30, 120, -1));

        // Both thresholds are words in units of 0.01 V (1080 is 10.80 V), shown raw.
        jLabelBatAlarm.setText(resourceMap.getString("jLabelBatAlarm.text")); // NOI18N
        jLabelBatAlarm.setName("jLabelBatAlarm"); // NOI18N
        jPanelBattery.add(jLabelBatAlarm, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 65, 170, 25));

        // Starts at 0, limited to 0..32767 (the largest signed 16-bit value, 327.67 V at 0.01 V
        // per unit), and steps by 10, which is 0.10 V.
        jSpinnerBatAlarm.setModel(new javax.swing.SpinnerNumberModel(0, 0, 32767, 10));
        // The pattern "#" shows a plain integer without grouping, so 1080 appears as 1080, not
        // 1,080.
        jSpinnerBatAlarm.setEditor(new javax.swing.JSpinner.NumberEditor(jSpinnerBatAlarm, "#"));
        jSpinnerBatAlarm.setName("jSpinnerBatAlarm"); // NOI18N
        // Added after setModel, so the initial model does not call the handler while the form is
        // built.
        jSpinnerBatAlarm.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerBatAlarmStateChanged(evt);
            }
        });
        jPanelBattery.add(jSpinnerBatAlarm, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 65, 70, -1));

        jLabelBatAlarmUnit.setText(resourceMap.getString("jLabelBatAlarmUnit.text")); // NOI18N
        jLabelBatAlarmUnit.setName("jLabelBatAlarmUnit"); // NOI18N
        jPanelBattery.add(jLabelBatAlarmUnit, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 65, 55, 25));

        jLabelBatAlarmVolts.setName("jLabelBatAlarmVolts"); // NOI18N
        // Left without text here; updateVoltLabels fills it.
        jPanelBattery.add(jLabelBatAlarmVolts, new org.netbeans.lib.awtextra.AbsoluteConstraints(335, 65, 75, 25));

        jLabelBatMotors.setText(resourceMap.getString("jLabelBatMotors.text")); // NOI18N
        jLabelBatMotors.setName("jLabelBatMotors"); // NOI18N
        jPanelBattery.add(jLabelBatMotors, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, 170, 25));

        // Same range and step as the alarm spinner.
        jSpinnerBatMotors.setModel(new javax.swing.SpinnerNumberModel(0, 0, 32767, 10));
        jSpinnerBatMotors.setEditor(new javax.swing.JSpinner.NumberEditor(jSpinnerBatMotors, "#"));
        jSpinnerBatMotors.setName("jSpinnerBatMotors"); // NOI18N
        jSpinnerBatMotors.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerBatMotorsStateChanged(evt);
            }
        });
        jPanelBattery.add(jSpinnerBatMotors, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 100, 70, -1));

        jLabelBatMotorsUnit.setText(resourceMap.getString("jLabelBatMotorsUnit.text")); // NOI18N
        jLabelBatMotorsUnit.setName("jLabelBatMotorsUnit"); // NOI18N
        jPanelBattery.add(jLabelBatMotorsUnit, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 100, 55, 25));

        jLabelBatMotorsVolts.setName("jLabelBatMotorsVolts"); // NOI18N
        jPanelBattery.add(jLabelBatMotorsVolts, new org.netbeans.lib.awtextra.AbsoluteConstraints(335, 100, 75, 25));

        // Placed under the menu panel: 10 + 225 + 10 = 245.
        add(jPanelBattery, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 245, 420, 145));

        jPanelOutputs.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelOutputs.border.title"))); // NOI18N
        jPanelOutputs.setName("jPanelOutputs"); // NOI18N
        jPanelOutputs.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelOutputRoll.setText(resourceMap.getString("jLabelOutputRoll.text")); // NOI18N
        jLabelOutputRoll.setName("jLabelOutputRoll"); // NOI18N
        jPanelOutputs.add(jLabelOutputRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 110, 25));

        jComboBoxOutputRoll.setName("jComboBoxOutputRoll"); // NOI18N
        jPanelOutputs.add(jComboBoxOutputRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 30, 250, -1));

        jLabelOutputPitch.setText(resourceMap.getString("jLabelOutputPitch.text")); // NOI18N
        jLabelOutputPitch.setName("jLabelOutputPitch"); // NOI18N
        jPanelOutputs.add(jLabelOutputPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 110, 25));

        jComboBoxOutputPitch.setName("jComboBoxOutputPitch"); // NOI18N
        jPanelOutputs.add(jComboBoxOutputPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 60, 250, -1));

        jLabelOutputYaw.setText(resourceMap.getString("jLabelOutputYaw.text")); // NOI18N
        jLabelOutputYaw.setName("jLabelOutputYaw"); // NOI18N
        jPanelOutputs.add(jLabelOutputYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 110, 25));

        jComboBoxOutputYaw.setName("jComboBoxOutputYaw"); // NOI18N
        jPanelOutputs.add(jComboBoxOutputYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 90, 250, -1));

        // Right column, starting ten pixels past the left panels' right edge at 10 + 420.
        add(jPanelOutputs, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 10, 410, 135));

        jPanelServo.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelServo.border.title"))); // NOI18N
        jPanelServo.setName("jPanelServo"); // NOI18N
        jPanelServo.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelServoOut1.setText(resourceMap.getString("jLabelServoOut1.text")); // NOI18N
        jLabelServoOut1.setName("jLabelServoOut1"); // NOI18N
        jPanelServo.add(jLabelServoOut1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 110, 25));

        jComboBoxServoOut1.setName("jComboBoxServoOut1"); // NOI18N
        jPanelServo.add(jComboBoxServoOut1, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 30, 250, -1));

        jLabelServoOut2.setText(resourceMap.getString("jLabelServoOut2.text")); // NOI18N
        jLabelServoOut2.setName("jLabelServoOut2"); // NOI18N
        jPanelServo.add(jLabelServoOut2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 110, 25));

        jComboBoxServoOut2.setName("jComboBoxServoOut2"); // NOI18N
        jPanelServo.add(jComboBoxServoOut2, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 60, 250, -1));

        jLabelServoOut3.setText(resourceMap.getString("jLabelServoOut3.text")); // NOI18N
        jLabelServoOut3.setName("jLabelServoOut3"); // NOI18N
        jPanelServo.add(jLabelServoOut3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 110, 25));

        jComboBoxServoOut3.setName("jComboBoxServoOut3"); // NOI18N
        jPanelServo.add(jComboBoxServoOut3, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 90, 250, -1));

        jLabelServoOut4.setText(resourceMap.getString("jLabelServoOut4.text")); // NOI18N
        jLabelServoOut4.setName("jLabelServoOut4"); // NOI18N
        jPanelServo.add(jLabelServoOut4, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, 110, 25));

        jComboBoxServoOut4.setName("jComboBoxServoOut4"); // NOI18N
        jPanelServo.add(jComboBoxServoOut4, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 120, 250, -1));

        // Below the outputs panel: 10 + 135 + 10 = 155, with four rows at y 30 to 120.
        add(jPanelServo, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 155, 410, 165));
    }

    /**
     * A battery type chosen by the user fills in its alarm and cutoff thresholds.
     */
    private void jComboBoxBatTypeItemStateChanged(java.awt.event.ItemEvent evt) {
        // A JComboBox selection change fires DESELECTED for the old item and SELECTED for the new
        // one; reacting only to SELECTED fills the spinners once. Events that arrive while
        // updateControlsMode is set come from code and are skipped.
        if ( !updateControlsMode && evt.getStateChange() == java.awt.event.ItemEvent.SELECTED ) {
            BatInfo bat = ((BatComboBoxModel)jComboBoxBatType.getModel()).getCurrent();
            // A null type leaves both spinners unchanged.
            if ( bat != null ) {
                // Set so that the two setValue calls below refresh the volt labels but do not run
                // selectBatType, which would replace the model of this box while it is firing.
                updateControlsMode = true;
                jSpinnerBatAlarm.setValue(bat.alarm_threshold);
                jSpinnerBatMotors.setValue(bat.cutoff_threshold);
                // Cleared right after, so later user edits of the spinners again select a matching
                // type.
                updateControlsMode = false;
            }
        }
    }

    /**
     * The labels always follow the spinner; the battery type is matched again only for user edits,
     * not while code fills both spinners.
     */
    private void jSpinnerBatAlarmStateChanged(javax.swing.event.ChangeEvent evt) {
        updateVoltLabels();
        if ( !updateControlsMode ) selectBatType();
    }

    /**
     * Same as the alarm handler, because either threshold can change which type matches.
     */
    private void jSpinnerBatMotorsStateChanged(javax.swing.event.ChangeEvent evt) {
        updateVoltLabels();
        if ( !updateControlsMode ) selectBatType();
    }

    /**
     * Shows the two thresholds in volts next to their raw values.
     */
    private void updateVoltLabels() {
        // Divides by 100.0, not 100, to keep the fraction: 1080 gives 10.8, while integer division
        // would give 10.
        jLabelBatAlarmVolts.setText(resourceMap.getString("volts.format",
                ((Number)jSpinnerBatAlarm.getValue()).intValue() / 100.0));
        // Same conversion for the cutoff spinner; for example, 1000 gives 10.0.
        jLabelBatMotorsVolts.setText(resourceMap.getString("volts.format",
                ((Number)jSpinnerBatMotors.getValue()).intValue() / 100.0));
    }

    /**
     * Selects the battery type whose alarm and cutoff thresholds both equal the spinners' values,
     * or none if no type matches. The combo box gets a fresh model each time, since setModel fires
     * no item event.
     */
    private void selectBatType() {
        // Spinner values are Numbers from the SpinnerNumberModel, and intValue reads them as raw
        // 0.01 V units.
        int alarm = ((Number)jSpinnerBatAlarm.getValue()).intValue();
        int cutoff = ((Number)jSpinnerBatMotors.getValue()).intValue();
        // The selection is made on this new model before setModel attaches it, so no listener sees
        // it and jComboBoxBatTypeItemStateChanged does not refill the spinners.
        BatComboBoxModel model = new BatComboBoxModel(batInfoList);
        for ( BatInfo bat : batInfoList ) {
            // Both thresholds must match, so with alarm 1080 and cutoff 1000 a type that matches
            // only the alarm is not chosen. The first match in list order wins.
            if ( bat.alarm_threshold == alarm && bat.cutoff_threshold == cutoff ) {
                model.setSelectedItem(bat.name);
                break;
            }
        }
        // Replacing the model drops any earlier selection when the thresholds no longer match that
        // type.
        jComboBoxBatType.setModel(model);
    }

    /**
     * Each combo box that depends on the board gets a fresh model, so nothing is selected until
     * updateBoardParams runs. A null info means board version 0. The battery types do not depend
     * on the board and are left as they are.
     */
    public void updateBoardVerUI(BoardInfo info) {
        int boardVer = 0;
        if ( info != null ) boardVer = info.boardVer;

        // Both lists depend only on the version number; they are stored for updateBoardParams and
        // applyControls.
        cmdList = ParamsUIFactory.getCmdList(boardVer);
        rcOutList = ParamsUIFactory.getRCOutList(boardVer);

        // Every combo box gets its own model instance, so selecting in one does not change the
        // others.
        for ( int i = 0; i < comboBoxMenuCmd.length; i++ )
            comboBoxMenuCmd[i].setModel(new SpravComboBoxModel(cmdList));
        // Each output box gets a DefaultComboBoxModel over its own getOutputList result; its
        // values are positions, not ids.
        for ( int i = 0; i < comboBoxOutput.length; i++ ) {
            comboBoxOutput[i].setModel(new DefaultComboBoxModel(ParamsUIFactory.getOutputList(boardVer)));
            // DefaultComboBoxModel selects its first entry when it is built.
            comboBoxOutput[i].setSelectedIndex(-1);
        }
        for ( int i = 0; i < comboBoxServoOut.length; i++ )
            comboBoxServoOut[i].setModel(new SpravComboBoxModel(rcOutList));
    }

    /**
     * Shows menuCmd, outputMap and the battery thresholds of params and servoOut of
     * params.profiles[profile]. The battery type shown is the one whose thresholds match.
     */
    public void updateBoardParams(BoardParams params, int profile) {
        // profile must index params.profiles, or this throws ArrayIndexOutOfBoundsException before
        // any control changes.
        BoardProfile p = params.profiles[profile];
        // menuCmd is shared by all profiles, so it shows the same for every profile index.
        for ( int i = 0; i < comboBoxMenuCmd.length && i < params.menuCmd.length; i++ )
            SpravComboBoxModel.selectSprav(comboBoxMenuCmd[i], cmdList, params.menuCmd[i]);
        // The output entries carry no ids: the stored value is the index in the list.
        for ( int i = 0; i < comboBoxOutput.length && i < params.outputMap.length; i++ ) {
            int val = params.outputMap[i];
            // Out-of-range values clear the box: with three entries, 2 selects the third, while 3
            // or -1 leave nothing selected, so applyControls keeps the old value.
            comboBoxOutput[i].setSelectedIndex(val >= 0 && val < comboBoxOutput[i].getItemCount() ? val : -1);
        }
        // servoOut is the only per-profile value on this tab.
        for ( int i = 0; i < comboBoxServoOut.length && i < p.servoOut.length; i++ )
            SpravComboBoxModel.selectSprav(comboBoxServoOut[i], rcOutList, p.servoOut[i]);

        // The flag is set so that setting the spinners only refreshes the labels; matching after
        // the alarm alone would test the new alarm against the old cutoff.
        updateControlsMode = true;
        jSpinnerBatAlarm.setValue(params.bat_threshold_alarm);
        jSpinnerBatMotors.setValue(params.bat_threshold_motors);
        updateControlsMode = false;
        // One match against both new thresholds; when no type matches, the box shows none.
        selectBatType();
    }

    /**
     * Writes the shown values into params and servoOut of params.profiles[profile]. A combo box
     * with nothing selected leaves its value as it is in params.
     */
    public void applyControls(BoardParams params, int profile) {
        // Must be the profile last shown, or its servo choices are written into a different
        // profile.
        BoardProfile p = params.profiles[profile];
        // Each menu command falls back to its current value when its box shows nothing.
        for ( int i = 0; i < comboBoxMenuCmd.length && i < params.menuCmd.length; i++ )
            params.menuCmd[i] = SpravComboBoxModel.spravValue(comboBoxMenuCmd[i], params.menuCmd[i]);
        // getSelectedIndex is -1 when nothing is selected, so the stored index then stays.
        for ( int i = 0; i < comboBoxOutput.length && i < params.outputMap.length; i++ ) {
            int index = comboBoxOutput[i].getSelectedIndex();
            if ( index >= 0 ) params.outputMap[i] = index;
        }
        // Written into the given profile only.
        for ( int i = 0; i < comboBoxServoOut.length && i < p.servoOut.length; i++ )
            p.servoOut[i] = SpravComboBoxModel.spravValue(comboBoxServoOut[i], p.servoOut[i]);

        // Unlike the combo boxes, the thresholds are assigned on every call, since a spinner with
        // a SpinnerNumberModel always holds a value.
        params.bat_threshold_alarm = JPanelBasic.spinnerValue(jSpinnerBatAlarm);
        params.bat_threshold_motors = JPanelBasic.spinnerValue(jSpinnerBatMotors);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox jComboBoxBatType;
    private javax.swing.JComboBox jComboBoxMenuCmd1;
    private javax.swing.JComboBox jComboBoxMenuCmd2;
    private javax.swing.JComboBox jComboBoxMenuCmd3;
    private javax.swing.JComboBox jComboBoxMenuCmd4;
    private javax.swing.JComboBox jComboBoxMenuCmd5;
    private javax.swing.JComboBox jComboBoxMenuCmd6;
    private javax.swing.JComboBox jComboBoxOutputPitch;
    private javax.swing.JComboBox jComboBoxOutputRoll;
    private javax.swing.JComboBox jComboBoxOutputYaw;
    private javax.swing.JComboBox jComboBoxServoOut1;
    private javax.swing.JComboBox jComboBoxServoOut2;
    private javax.swing.JComboBox jComboBoxServoOut3;
    private javax.swing.JComboBox jComboBoxServoOut4;
    private javax.swing.JLabel jLabelBatAlarm;
    private javax.swing.JLabel jLabelBatAlarmUnit;
    private javax.swing.JLabel jLabelBatAlarmVolts;
    private javax.swing.JLabel jLabelBatMotors;
    private javax.swing.JLabel jLabelBatMotorsUnit;
    private javax.swing.JLabel jLabelBatMotorsVolts;
    private javax.swing.JLabel jLabelBatType;
    private javax.swing.JLabel jLabelMenuCmd1;
    private javax.swing.JLabel jLabelMenuCmd2;
    private javax.swing.JLabel jLabelMenuCmd3;
    private javax.swing.JLabel jLabelMenuCmd4;
    private javax.swing.JLabel jLabelMenuCmd5;
    private javax.swing.JLabel jLabelMenuCmd6;
    private javax.swing.JLabel jLabelOutputPitch;
    private javax.swing.JLabel jLabelOutputRoll;
    private javax.swing.JLabel jLabelOutputYaw;
    private javax.swing.JLabel jLabelServoOut1;
    private javax.swing.JLabel jLabelServoOut2;
    private javax.swing.JLabel jLabelServoOut3;
    private javax.swing.JLabel jLabelServoOut4;
    private javax.swing.JPanel jPanelBattery;
    private javax.swing.JPanel jPanelMenu;
    private javax.swing.JPanel jPanelOutputs;
    private javax.swing.JPanel jPanelServo;
    /**
     * Both spinners hold integers in 0.01 V units; they are read through JPanelBasic.spinnerValue
     * in applyControls and as Number elsewhere.
     */
    private javax.swing.JSpinner jSpinnerBatAlarm;
    private javax.swing.JSpinner jSpinnerBatMotors;
    // End of variables declaration//GEN-END:variables
}
