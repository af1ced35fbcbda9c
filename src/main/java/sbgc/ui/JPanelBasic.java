/*
 * Edits one profile of the board parameters through a three-row grid, one row per axis and one
 * column each for P, I, D, power, invert and poles. The constructor builds the controls, then
 * groups them into six per-axis arrays so that both transfer methods can work in one loop.
 * updateBoardParams copies the values of params.profiles[profile] into the controls, and
 * applyControls copies the controls back into that same profile object. Neither method talks to
 * the board. spinnerValue commits any half-typed number before it is read, so applyControls gets
 * what is on screen.
 */
package sbgc.ui;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;

/**
 * Basic tab: edits the P, I and D gains, the motor power, the motor direction (invert) and the
 * number of motor poles of each axis (ROLL, PITCH, YAW) in one profile.
 */
public class JPanelBasic extends javax.swing.JPanel {

    /**
     * The controls of one column, indexed by axis (BoardParams.ROLL, PITCH, YAW).
     */
    private JSpinner[] spinnerP = null;
    private JSpinner[] spinnerI = null;
    private JSpinner[] spinnerD = null;
    private JSpinner[] spinnerPower = null;
    private JCheckBox[] checkBoxInvert = null;
    /**
     * All six arrays hold three entries. Both loops below take their bound from spinnerP.length,
     * so any array added here must have the same length and order.
     */
    private JSpinner[] spinnerPoles = null;

    /** Creates new form JPanelBasic */
    public JPanelBasic() {
        // Must run before the arrays are built, since they copy the component references. Before
        // initComponents those fields are null, and the loops would then fail on the first
        // control.
        initComponents();

        // The order roll, pitch, yaw fixes which axis each index stands for. Reordering any of
        // these lists would swap the axes that values are read from and written to.
        spinnerP = new JSpinner[]{ jSpinnerPRoll, jSpinnerPPitch, jSpinnerPYaw };
        spinnerI = new JSpinner[]{ jSpinnerIRoll, jSpinnerIPitch, jSpinnerIYaw };
        spinnerD = new JSpinner[]{ jSpinnerDRoll, jSpinnerDPitch, jSpinnerDYaw };
        spinnerPower = new JSpinner[]{ jSpinnerPowerRoll, jSpinnerPowerPitch, jSpinnerPowerYaw };
        checkBoxInvert = new JCheckBox[]{ jCheckBoxInvertRoll, jCheckBoxInvertPitch, jCheckBoxInvertYaw };
        spinnerPoles = new JSpinner[]{ jSpinnerPolesRoll, jSpinnerPolesPitch, jSpinnerPolesYaw };
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Every component is created before any is configured or placed, so later steps can refer
        // to any of them.
        jPanelAxes = new javax.swing.JPanel();
        jLabelP = new javax.swing.JLabel();
        jLabelI = new javax.swing.JLabel();
        jLabelD = new javax.swing.JLabel();
        jLabelPower = new javax.swing.JLabel();
        jLabelInvert = new javax.swing.JLabel();
        jLabelPoles = new javax.swing.JLabel();
        jLabelRoll = new javax.swing.JLabel();
        jSpinnerPRoll = new javax.swing.JSpinner();
        jSpinnerIRoll = new javax.swing.JSpinner();
        jSpinnerDRoll = new javax.swing.JSpinner();
        jSpinnerPowerRoll = new javax.swing.JSpinner();
        jCheckBoxInvertRoll = new javax.swing.JCheckBox();
        jSpinnerPolesRoll = new javax.swing.JSpinner();
        jLabelPitch = new javax.swing.JLabel();
        jSpinnerPPitch = new javax.swing.JSpinner();
        jSpinnerIPitch = new javax.swing.JSpinner();
        jSpinnerDPitch = new javax.swing.JSpinner();
        jSpinnerPowerPitch = new javax.swing.JSpinner();
        jCheckBoxInvertPitch = new javax.swing.JCheckBox();
        jSpinnerPolesPitch = new javax.swing.JSpinner();
        jLabelYaw = new javax.swing.JLabel();
        jSpinnerPYaw = new javax.swing.JSpinner();
        jSpinnerIYaw = new javax.swing.JSpinner();
        jSpinnerDYaw = new javax.swing.JSpinner();
        jSpinnerPowerYaw = new javax.swing.JSpinner();
        jCheckBoxInvertYaw = new javax.swing.JCheckBox();
        jSpinnerPolesYaw = new javax.swing.JSpinner();

        // Each component's name matches the prefix of its resource key read below, such as jLabelP
        // for "jLabelP.text".
        setName("Form"); // NOI18N
        // AbsoluteConstraints give x, y, width and height in pixels. A width or height of -1 keeps
        // the component's preferred size.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // The border title and all label texts come from this resource map rather than from
        // literals, so they can be changed without touching the layout code.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(JPanelBasic.class);
        jPanelAxes.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAxes.border.title"))); // NOI18N
        jPanelAxes.setName("jPanelAxes"); // NOI18N
        jPanelAxes.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Column headers. Each is as wide as the control below it and centred over it.
        jLabelP.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelP.setText(resourceMap.getString("jLabelP.text")); // NOI18N
        jLabelP.setName("jLabelP"); // NOI18N
        // Columns start at x 110, 200, 290, 380, 470 and 560. That is 90 pixels apart, each 70
        // wide, leaving 20-pixel gaps, so the last column ends at 630.
        jPanelAxes.add(jLabelP, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 25, 70, -1));

        jLabelI.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelI.setText(resourceMap.getString("jLabelI.text")); // NOI18N
        jLabelI.setName("jLabelI"); // NOI18N
        jPanelAxes.add(jLabelI, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 25, 70, -1));

        jLabelD.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelD.setText(resourceMap.getString("jLabelD.text")); // NOI18N
        jLabelD.setName("jLabelD"); // NOI18N
        jPanelAxes.add(jLabelD, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 25, 70, -1));

        jLabelPower.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelPower.setText(resourceMap.getString("jLabelPower.text")); // NOI18N
        jLabelPower.setName("jLabelPower"); // NOI18N
        jPanelAxes.add(jLabelPower, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 25, 70, -1));

        jLabelInvert.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelInvert.setText(resourceMap.getString("jLabelInvert.text")); // NOI18N
        jLabelInvert.setName("jLabelInvert"); // NOI18N
        jPanelAxes.add(jLabelInvert, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 25, 70, -1));

        jLabelPoles.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelPoles.setText(resourceMap.getString("jLabelPoles.text")); // NOI18N
        jLabelPoles.setName("jLabelPoles"); // NOI18N
        jPanelAxes.add(jLabelPoles, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 25, 70, -1));

        // ROLL row. Every value is sent to the board as one unsigned byte, hence 0..255.
        jLabelRoll.setText(resourceMap.getString("jLabelRoll.text")); // NOI18N
        jLabelRoll.setName("jLabelRoll"); // NOI18N
        // Rows sit at y 50, 85 and 120, 35 pixels apart. The 80-wide row label runs from x 20 to
        // 100, just left of the first column at 110.
        jPanelAxes.add(jLabelRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, 80, 25));

        // The model's arguments are the initial value 0, minimum 0, maximum 255 and step 1. The
        // spinner shows 0 until updateBoardParams fills it, and the arrows cannot step outside the
        // range.
        jSpinnerPRoll.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPRoll.setName("jSpinnerPRoll"); // NOI18N
        jPanelAxes.add(jSpinnerPRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 50, 70, -1));

        jSpinnerIRoll.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerIRoll.setName("jSpinnerIRoll"); // NOI18N
        jPanelAxes.add(jSpinnerIRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 50, 70, -1));

        jSpinnerDRoll.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDRoll.setName("jSpinnerDRoll"); // NOI18N
        jPanelAxes.add(jSpinnerDRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 50, 70, -1));

        jSpinnerPowerRoll.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPowerRoll.setName("jSpinnerPowerRoll"); // NOI18N
        jPanelAxes.add(jSpinnerPowerRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 50, 70, -1));

        // Centring the box inside its 70-pixel cell puts it under the Invert header, in line with
        // the spinners of the other columns.
        jCheckBoxInvertRoll.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCheckBoxInvertRoll.setName("jCheckBoxInvertRoll"); // NOI18N
        jPanelAxes.add(jCheckBoxInvertRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 50, 70, -1));

        jSpinnerPolesRoll.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPolesRoll.setName("jSpinnerPolesRoll"); // NOI18N
        jPanelAxes.add(jSpinnerPolesRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 50, 70, -1));

        // PITCH row
        jLabelPitch.setText(resourceMap.getString("jLabelPitch.text")); // NOI18N
        jLabelPitch.setName("jLabelPitch"); // NOI18N
        // Same x and size as the roll label, one row step lower.
        jPanelAxes.add(jLabelPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 85, 80, 25));

        jSpinnerPPitch.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPPitch.setName("jSpinnerPPitch"); // NOI18N
        jPanelAxes.add(jSpinnerPPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 85, 70, -1));

        jSpinnerIPitch.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerIPitch.setName("jSpinnerIPitch"); // NOI18N
        jPanelAxes.add(jSpinnerIPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 85, 70, -1));

        jSpinnerDPitch.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDPitch.setName("jSpinnerDPitch"); // NOI18N
        jPanelAxes.add(jSpinnerDPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 85, 70, -1));

        jSpinnerPowerPitch.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPowerPitch.setName("jSpinnerPowerPitch"); // NOI18N
        jPanelAxes.add(jSpinnerPowerPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 85, 70, -1));

        jCheckBoxInvertPitch.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCheckBoxInvertPitch.setName("jCheckBoxInvertPitch"); // NOI18N
        jPanelAxes.add(jCheckBoxInvertPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 85, 70, -1));

        jSpinnerPolesPitch.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPolesPitch.setName("jSpinnerPolesPitch"); // NOI18N
        jPanelAxes.add(jSpinnerPolesPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 85, 70, -1));

        // YAW row
        jLabelYaw.setText(resourceMap.getString("jLabelYaw.text")); // NOI18N
        jLabelYaw.setName("jLabelYaw"); // NOI18N
        // The last row, at y 120. Its controls end about 25 pixels lower, which sets the height of
        // the enclosing panel below.
        jPanelAxes.add(jLabelYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, 80, 25));

        jSpinnerPYaw.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPYaw.setName("jSpinnerPYaw"); // NOI18N
        jPanelAxes.add(jSpinnerPYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 120, 70, -1));

        jSpinnerIYaw.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerIYaw.setName("jSpinnerIYaw"); // NOI18N
        jPanelAxes.add(jSpinnerIYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 120, 70, -1));

        jSpinnerDYaw.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDYaw.setName("jSpinnerDYaw"); // NOI18N
        jPanelAxes.add(jSpinnerDYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 120, 70, -1));

        jSpinnerPowerYaw.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPowerYaw.setName("jSpinnerPowerYaw"); // NOI18N
        jPanelAxes.add(jSpinnerPowerYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 120, 70, -1));

        jCheckBoxInvertYaw.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCheckBoxInvertYaw.setName("jCheckBoxInvertYaw"); // NOI18N
        jPanelAxes.add(jCheckBoxInvertYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 120, 70, -1));

        jSpinnerPolesYaw.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerPolesYaw.setName("jSpinnerPolesYaw"); // NOI18N
        jPanelAxes.add(jSpinnerPolesYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 120, 70, -1));

        // The axes panel sits at (10, 10) with size 660 by 165. The width covers the last column
        // end at 630 plus a margin, and the height covers the yaw row plus the titled border.
        add(jPanelAxes, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 660, 165));
    }

    /**
     * Shows the values of params.profiles[profile].
     */
    public void updateBoardParams(BoardParams params, int profile) {
        // params must not be null, and profile must be a valid index of params.profiles, or the
        // lookup throws before any control changes. Only this one profile is shown; the others are
        // not read.
        BoardProfile p = params.profiles[profile];
        // i indexes both the control arrays and the per-axis arrays of the profile, so control i
        // always shows axis i.
        for ( int i = 0; i < spinnerP.length; i++ ) {
            spinnerP[i].setValue(p.P[i]);
            spinnerI[i].setValue(p.I[i]);
            spinnerD[i].setValue(p.D[i]);
            spinnerPower[i].setValue(p.power[i]);
            // A check box holds a boolean directly, so the invert flag needs no conversion.
            checkBoxInvert[i].setSelected(p.invert[i]);
            spinnerPoles[i].setValue(p.poles[i]);
        }
    }

    /**
     * Writes the shown values into params.profiles[profile].
     */
    public void applyControls(BoardParams params, int profile) {
        // Writes into the profile object held by params, in place. The caller sees the new values
        // through params, and other profiles keep theirs.
        BoardProfile p = params.profiles[profile];
        for ( int i = 0; i < spinnerP.length; i++ ) {
            // Each call commits pending text first. A value typed but not confirmed with Enter is
            // still taken, unless it is not a valid number.
            p.P[i] = spinnerValue(spinnerP[i]);
            p.I[i] = spinnerValue(spinnerI[i]);
            p.D[i] = spinnerValue(spinnerD[i]);
            p.power[i] = spinnerValue(spinnerPower[i]);
            // A check box has no pending text, so its state is read as is.
            p.invert[i] = checkBoxInvert[i].isSelected();
            p.poles[i] = spinnerValue(spinnerPoles[i]);
        }
    }

    /**
     * A number typed into a spinner reaches its model only on Enter or when the field loses the
     * focus, so it is committed here first; that way Write takes what is on screen. Text that is
     * not a number in range is dropped, and the model keeps its last valid value.
     */
    static int spinnerValue(JSpinner spinner) {
        try {
            // Parses the editor's text into the model. Afterwards the model holds the number
            // shown, as if Enter had been pressed.
            spinner.commitEdit();
        } catch (java.text.ParseException e) {
            // keep the last valid value
        }
        // These models were built from int arguments, so the value is a Number and intValue gives
        // it as an int. For example, with 120 stored and "300" typed, the commit fails against the
        // maximum of 255 and 120 is returned.
        return ((Number)spinner.getValue()).intValue();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox jCheckBoxInvertPitch;
    private javax.swing.JCheckBox jCheckBoxInvertRoll;
    private javax.swing.JCheckBox jCheckBoxInvertYaw;
    private javax.swing.JLabel jLabelD;
    private javax.swing.JLabel jLabelI;
    private javax.swing.JLabel jLabelInvert;
    private javax.swing.JLabel jLabelP;
    private javax.swing.JLabel jLabelPitch;
    private javax.swing.JLabel jLabelPoles;
    private javax.swing.JLabel jLabelPower;
    private javax.swing.JLabel jLabelRoll;
    private javax.swing.JLabel jLabelYaw;
    private javax.swing.JPanel jPanelAxes;
    private javax.swing.JSpinner jSpinnerDPitch;
    private javax.swing.JSpinner jSpinnerDRoll;
    private javax.swing.JSpinner jSpinnerDYaw;
    private javax.swing.JSpinner jSpinnerIPitch;
    private javax.swing.JSpinner jSpinnerIRoll;
    private javax.swing.JSpinner jSpinnerIYaw;
    private javax.swing.JSpinner jSpinnerPPitch;
    private javax.swing.JSpinner jSpinnerPRoll;
    private javax.swing.JSpinner jSpinnerPYaw;
    private javax.swing.JSpinner jSpinnerPolesPitch;
    private javax.swing.JSpinner jSpinnerPolesRoll;
    private javax.swing.JSpinner jSpinnerPolesYaw;
    private javax.swing.JSpinner jSpinnerPowerPitch;
    private javax.swing.JSpinner jSpinnerPowerRoll;
    private javax.swing.JSpinner jSpinnerPowerYaw;
    // End of variables declaration//GEN-END:variables
}
