/*
 * Shows one profile's RC virtual channel mode and its per-channel RC input choices, plus the three
 * board-wide RC commands, in combo boxes, and copies the user's choices back. The constructor
 * builds the form, gathers the channel and command boxes into arrays and calls updateBoardVerUI so
 * each box has a model. updateBoardVerUI stores the choice lists it builds in fields, and
 * updateBoardParams and applyControls look values up in those same lists, so it must run first and
 * again whenever the board changes. applyControls needs the same BoardParams and profile index
 * that were last shown, or one profile's choices land in another.
 */
package sbgc.ui;

import java.util.List;

import javax.swing.JComboBox;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.Sprav;

/**
 * RC tab: edits the RC virtual channels mode and the input of each RC channel of one profile
 * (rcVirtMode, rcMap), and the three RC commands (BoardParams.rcCmd), which are shared by all
 * profiles.
 */
public class JPanelRC extends javax.swing.JPanel {

    /**
     * Indexed like BoardProfile.rcMap and RealtimeData.RC_DATA_NAMES.
     */
    private JComboBox[] comboBoxRcMap = null;
    /**
     * Indexed like BoardParams.rcCmd.
     */
    private JComboBox[] comboBoxRcCmd = null;

    /**
     * The lists built by updateBoardVerUI for the board in use. Every combo box has its own model,
     * the models of one kind share the list.
     */
    private List<Sprav> rcVirtModeList = null;
    /**
     * Unlike the other two lists, this one is built from the whole BoardInfo, which may be null,
     * rather than only from its version number.
     */
    private List<Sprav> rcMapList = null;
    private List<Sprav> cmdList = null;

    /** Creates new form JPanelRC */
    public JPanelRC() {
        // Creates the combo box fields; the arrays below copy their references, so building the
        // arrays earlier would store nulls and make updateBoardVerUI fail with a
        // NullPointerException.
        initComponents();

        // Must be built before updateBoardVerUI runs below, because that method iterates these
        // arrays.
        comboBoxRcMap = new JComboBox[]{
            jComboBoxRcMap1,
            jComboBoxRcMap2,
            jComboBoxRcMap3,
            jComboBoxRcMap4,
            jComboBoxRcMap5,
            jComboBoxRcMap6,
        };
        // Three entries, so only rcCmd[0] to rcCmd[2] are shown or written; any further rcCmd
        // values pass through applyControls untouched.
        comboBoxRcCmd = new JComboBox[]{
            jComboBoxRcCmd1,
            jComboBoxRcCmd2,
            jComboBoxRcCmd3,
        };

        // Gives every box board-version-0 choices before any board is known; a later call with the
        // real BoardInfo replaces all of these models.
        updateBoardVerUI(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Only creates the components; each one is configured and placed further down, with its
        // text taken from the resource map.
        jPanelRcInputs = new javax.swing.JPanel();
        jLabelRcVirtMode = new javax.swing.JLabel();
        jComboBoxRcVirtMode = new javax.swing.JComboBox();
        jLabelRcMap = new javax.swing.JLabel();
        jLabelRcMap1 = new javax.swing.JLabel();
        jComboBoxRcMap1 = new javax.swing.JComboBox();
        jLabelRcMap2 = new javax.swing.JLabel();
        jComboBoxRcMap2 = new javax.swing.JComboBox();
        jLabelRcMap3 = new javax.swing.JLabel();
        jComboBoxRcMap3 = new javax.swing.JComboBox();
        jLabelRcMap4 = new javax.swing.JLabel();
        jComboBoxRcMap4 = new javax.swing.JComboBox();
        jLabelRcMap5 = new javax.swing.JLabel();
        jComboBoxRcMap5 = new javax.swing.JComboBox();
        jLabelRcMap6 = new javax.swing.JLabel();
        jComboBoxRcMap6 = new javax.swing.JComboBox();
        jPanelRcCmd = new javax.swing.JPanel();
        jLabelRcCmd1 = new javax.swing.JLabel();
        jComboBoxRcCmd1 = new javax.swing.JComboBox();
        jLabelRcCmd2 = new javax.swing.JLabel();
        jComboBoxRcCmd2 = new javax.swing.JComboBox();
        jLabelRcCmd3 = new javax.swing.JLabel();
        jComboBoxRcCmd3 = new javax.swing.JComboBox();

        setName("Form"); // NOI18N
        // Absolute layout: each child gets a fixed x, y, width and height, and a size of -1 means
        // the component's preferred size.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Local map of JPanelRC resources from the CallaLinApp context; each key is the component
        // name followed by the property it sets.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(JPanelRC.class);
        jPanelRcInputs.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelRcInputs.border.title"))); // NOI18N
        jPanelRcInputs.setName("jPanelRcInputs"); // NOI18N
        jPanelRcInputs.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelRcVirtMode.setText(resourceMap.getString("jLabelRcVirtMode.text")); // NOI18N
        jLabelRcVirtMode.setName("jLabelRcVirtMode"); // NOI18N
        // Labels sit at x 20 and are 170 wide, combo boxes at x 200 and 200 wide, so each row
        // spans 380 of the inner panel's 420 pixels.
        jPanelRcInputs.add(jLabelRcVirtMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 170, 25));

        jComboBoxRcVirtMode.setName("jComboBoxRcVirtMode"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcVirtMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 30, 200, -1));

        jLabelRcMap.setText(resourceMap.getString("jLabelRcMap.text")); // NOI18N
        jLabelRcMap.setName("jLabelRcMap"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 70, -1, -1));

        // One row per RC channel, labelled with the channel names the monitoring tab uses.
        jLabelRcMap1.setText(sbgc.object.RealtimeData.RC_DATA_NAMES[0]);
        jLabelRcMap1.setName("jLabelRcMap1"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 95, 170, 25));

        jComboBoxRcMap1.setName("jComboBoxRcMap1"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcMap1, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 95, 200, -1));

        // Rows step down 30 pixels: channel i, counting from 0, sits at y = 95 + 30 * i, so
        // channel 5 ends up at 245.
        jLabelRcMap2.setText(sbgc.object.RealtimeData.RC_DATA_NAMES[1]);
        jLabelRcMap2.setName("jLabelRcMap2"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 125, 170, 25));

        jComboBoxRcMap2.setName("jComboBoxRcMap2"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcMap2, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 125, 200, -1));

        jLabelRcMap3.setText(sbgc.object.RealtimeData.RC_DATA_NAMES[2]);
        jLabelRcMap3.setName("jLabelRcMap3"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 155, 170, 25));

        jComboBoxRcMap3.setName("jComboBoxRcMap3"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcMap3, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 155, 200, -1));

        jLabelRcMap4.setText(sbgc.object.RealtimeData.RC_DATA_NAMES[3]);
        jLabelRcMap4.setName("jLabelRcMap4"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap4, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 185, 170, 25));

        jComboBoxRcMap4.setName("jComboBoxRcMap4"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcMap4, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 185, 200, -1));

        jLabelRcMap5.setText(sbgc.object.RealtimeData.RC_DATA_NAMES[4]);
        jLabelRcMap5.setName("jLabelRcMap5"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap5, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 215, 170, 25));

        jComboBoxRcMap5.setName("jComboBoxRcMap5"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcMap5, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 215, 200, -1));

        // Index 5 needs RC_DATA_NAMES to hold at least six names, or the constructor fails with
        // ArrayIndexOutOfBoundsException.
        jLabelRcMap6.setText(sbgc.object.RealtimeData.RC_DATA_NAMES[5]);
        jLabelRcMap6.setName("jLabelRcMap6"); // NOI18N
        jPanelRcInputs.add(jLabelRcMap6, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 245, 170, 25));

        jComboBoxRcMap6.setName("jComboBoxRcMap6"); // NOI18N
        jPanelRcInputs.add(jComboBoxRcMap6, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 245, 200, -1));

        // The last row ends at 245 + 25 = 270, inside the panel's height of 290.
        add(jPanelRcInputs, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 420, 290));

        // The command panel stands to the right at x 440, ten pixels past the inputs panel's right
        // edge at 10 + 420.
        jPanelRcCmd.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelRcCmd.border.title"))); // NOI18N
        jPanelRcCmd.setName("jPanelRcCmd"); // NOI18N
        jPanelRcCmd.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelRcCmd1.setText(resourceMap.getString("jLabelRcCmd1.text")); // NOI18N
        jLabelRcCmd1.setName("jLabelRcCmd1"); // NOI18N
        jPanelRcCmd.add(jLabelRcCmd1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 110, 25));

        jComboBoxRcCmd1.setName("jComboBoxRcCmd1"); // NOI18N
        jPanelRcCmd.add(jComboBoxRcCmd1, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 30, 250, -1));

        jLabelRcCmd2.setText(resourceMap.getString("jLabelRcCmd2.text")); // NOI18N
        jLabelRcCmd2.setName("jLabelRcCmd2"); // NOI18N
        jPanelRcCmd.add(jLabelRcCmd2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 110, 25));

        jComboBoxRcCmd2.setName("jComboBoxRcCmd2"); // NOI18N
        jPanelRcCmd.add(jComboBoxRcCmd2, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 60, 250, -1));

        jLabelRcCmd3.setText(resourceMap.getString("jLabelRcCmd3.text")); // NOI18N
        jLabelRcCmd3.setName("jLabelRcCmd3"); // NOI18N
        jPanelRcCmd.add(jLabelRcCmd3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 110, 25));

        jComboBoxRcCmd3.setName("jComboBoxRcCmd3"); // NOI18N
        jPanelRcCmd.add(jComboBoxRcCmd3, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 90, 250, -1));

        add(jPanelRcCmd, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 10, 410, 135));
    }

    /**
     * Each combo box gets a fresh model, so nothing is selected until updateBoardParams runs. A
     * null info means board version 0.
     */
    public void updateBoardVerUI(BoardInfo info) {
        int boardVer = 0;
        // Only the version number is needed for the virtual mode and command lists.
        if ( info != null ) boardVer = info.boardVer;

        // Kept in fields so that later updateBoardParams and applyControls calls resolve values
        // against the same lists the models were built from.
        rcVirtModeList = ParamsUIFactory.getRCVirtModeList(boardVer);
        rcMapList = ParamsUIFactory.getRCMapList(info);
        cmdList = ParamsUIFactory.getCmdList(boardVer);

        jComboBoxRcVirtMode.setModel(new SpravComboBoxModel(rcVirtModeList));
        // Every combo box gets its own model instance, so selecting in one does not change the
        // others.
        for ( int i = 0; i < comboBoxRcMap.length; i++ )
            comboBoxRcMap[i].setModel(new SpravComboBoxModel(rcMapList));
        for ( int i = 0; i < comboBoxRcCmd.length; i++ )
            comboBoxRcCmd[i].setModel(new SpravComboBoxModel(cmdList));
    }

    /**
     * Shows rcVirtMode and rcMap of params.profiles[profile] and params.rcCmd.
     */
    public void updateBoardParams(BoardParams params, int profile) {
        // profile must index params.profiles, or this throws ArrayIndexOutOfBoundsException before
        // any box changes.
        BoardProfile p = params.profiles[profile];
        // Resolves against the list from the last updateBoardVerUI, which is the list behind this
        // box's model.
        SpravComboBoxModel.selectSprav(jComboBoxRcVirtMode, rcVirtModeList, p.rcVirtMode);
        // Bounded by both lengths: with a five-entry rcMap, channel box 6 is skipped and keeps
        // whatever selection it had before.
        for ( int i = 0; i < comboBoxRcMap.length && i < p.rcMap.length; i++ )
            SpravComboBoxModel.selectSprav(comboBoxRcMap[i], rcMapList, p.rcMap[i]);
        // rcCmd belongs to params, not to the profile, so the same commands show for every profile
        // index.
        for ( int i = 0; i < comboBoxRcCmd.length && i < params.rcCmd.length; i++ )
            SpravComboBoxModel.selectSprav(comboBoxRcCmd[i], cmdList, params.rcCmd[i]);
    }

    /**
     * Writes the shown choices into params.profiles[profile] and params.rcCmd. A combo box with
     * nothing selected leaves its value as it is in params.
     */
    public void applyControls(BoardParams params, int profile) {
        BoardProfile p = params.profiles[profile];
        // The current value is passed as the fallback that spravValue returns when the box has
        // nothing selected.
        p.rcVirtMode = SpravComboBoxModel.spravValue(jComboBoxRcVirtMode, p.rcVirtMode);
        // Same bounds as in updateBoardParams, so rcMap entries past the sixth are never changed.
        for ( int i = 0; i < comboBoxRcMap.length && i < p.rcMap.length; i++ )
            p.rcMap[i] = SpravComboBoxModel.spravValue(comboBoxRcMap[i], p.rcMap[i]);
        // Written no matter which profile is passed, since rcCmd is shared by all of them.
        for ( int i = 0; i < comboBoxRcCmd.length && i < params.rcCmd.length; i++ )
            params.rcCmd[i] = SpravComboBoxModel.spravValue(comboBoxRcCmd[i], params.rcCmd[i]);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox jComboBoxRcCmd1;
    private javax.swing.JComboBox jComboBoxRcCmd2;
    private javax.swing.JComboBox jComboBoxRcCmd3;
    private javax.swing.JComboBox jComboBoxRcMap1;
    private javax.swing.JComboBox jComboBoxRcMap2;
    private javax.swing.JComboBox jComboBoxRcMap3;
    private javax.swing.JComboBox jComboBoxRcMap4;
    private javax.swing.JComboBox jComboBoxRcMap5;
    private javax.swing.JComboBox jComboBoxRcMap6;
    /**
     * Not in either array, so each method handles the virtual mode box on its own.
     */
    private javax.swing.JComboBox jComboBoxRcVirtMode;
    private javax.swing.JLabel jLabelRcCmd1;
    private javax.swing.JLabel jLabelRcCmd2;
    private javax.swing.JLabel jLabelRcCmd3;
    private javax.swing.JLabel jLabelRcMap;
    private javax.swing.JLabel jLabelRcMap1;
    private javax.swing.JLabel jLabelRcMap2;
    private javax.swing.JLabel jLabelRcMap3;
    private javax.swing.JLabel jLabelRcMap4;
    private javax.swing.JLabel jLabelRcMap5;
    private javax.swing.JLabel jLabelRcMap6;
    private javax.swing.JLabel jLabelRcVirtMode;
    private javax.swing.JPanel jPanelRcCmd;
    private javax.swing.JPanel jPanelRcInputs;
    // End of variables declaration//GEN-END:variables
}
