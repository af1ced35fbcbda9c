/*
 * Edits two arrays of per-slot configurations, trigger slots and analog slots, one slot at a time,
 * and shows live input values beside them. updateBoardParams fills the working arrays from
 * BoardParams.getCurParams(), and updateControls loads the selected slot into the widgets and
 * rebuilds the slot pickers. When the user picks another slot, applyControls first writes the
 * widgets back into the old slot. applyBoardParams flushes the widgets the same way and hands the
 * arrays to a target BoardParams. updateBoardVerUI must have installed SpravComboBoxModel models
 * before updateControls or applyControls run with non-null arrays, because both cast the combo
 * models to that type.
 */
package sbgc.ui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.jdesktop.application.ResourceMap;

import sbgc.object.AdjVarAnalogCfg;
import sbgc.object.AdjVarTriggerCfg;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.RealtimeData;
import sbgc.object.Sprav;

import callalin.CallaLinApp;
import callalin.CallaLinView;

public class JPanelAdjVars extends javax.swing.JPanel{
    
    CallaLinView mainView = null;
    
    /**
     * Static, so every new panel reassigns both maps for all instances; resourceMap supplies the
     * "comboBox.slotToEdit" text used to label the slot pickers in updateControls.
     */
    private static ResourceMap resourceMap = null;
    private static ResourceMap appResourceMap = null;

    /**
     * Live-signal bars built in the constructor with a -500..500 range; updateRealtimeState feeds
     * them.
     */
    private RCDataPanel triggerSignalPanel;
    private RCDataPanel analogSignalPanel;
    /**
     * Holds the five action combos in a fixed order: index i of this array reads and writes
     * var.action[i] of the current trigger slot.
     */
    private JComboBox[] comboBoxTriggerAction = null;
    
    /**
     * Working arrays, null until updateBoardParams assigns them; while one is null, updateControls
     * and applyControls skip its whole section.
     */
    private AdjVarTriggerCfg[] adj_vars_trigger = null;
    private AdjVarAnalogCfg[] adj_vars_analog = null;
    /**
     * Index of the slot currently shown in each section; values outside the array bounds make
     * updateControls and applyControls skip loading and storing that slot's fields.
     */
    public int trigger_cur_slot = 0;
    public int analog_cur_slot = 0;
    
    /**
     * True only while updateControls runs, so the slot pickers' item listeners ignore the events
     * fired by setModel and setSelectedIndex; without it, a rebuild would call applyControls on
     * half-loaded widgets and move the current slot.
     */
    private boolean updateControlsMode = false;

    
    /** Creates new form JPanelAdjVars */
    public JPanelAdjVars(CallaLinView mainView) {
        this.mainView = mainView;
        appResourceMap = CallaLinApp.getResourceMap();
        resourceMap = CallaLinApp.getResourceMap(JPanelAdjVars.class);
        
        initComponents();
        
        // Markers are added for i = -300, -100, 100 and 300; 500 fails i < 500, so four markers in
        // all.
        triggerSignalPanel = new RCDataPanel(null);
        triggerSignalPanel.setMin(-500);
        triggerSignalPanel.setMax(500);
        for ( int i = -300; i < 500; i+= 200 )
            triggerSignalPanel.addMarker(i);
        jPanelTriggerSignal.add(triggerSignalPanel);
        
        // The analog bar has the same range but no markers.
        analogSignalPanel = new RCDataPanel(null);
        analogSignalPanel.setMin(-500);
        analogSignalPanel.setMax(500);
        jPanelAnalogSignal.add(analogSignalPanel);
        
        // The order here fixes which action index each combo edits.
        comboBoxTriggerAction = new JComboBox[]{
            jComboBoxTriggerAct1,
            jComboBoxTriggerAct2,
            jComboBoxTriggerAct3,
            jComboBoxTriggerAct4,
            jComboBoxTriggerAct5,
        };
        
        // At construction both arrays are still null, so this only sets and clears
        // updateControlsMode. No SpravComboBoxModel is required yet.
        updateControls();
        
        // Installs the source, action and variable lists with no board info, so the action list is
        // built for boardVer 0.
        updateBoardVerUI(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel6 = new javax.swing.JPanel();
        jLabelTriggerActions = new javax.swing.JLabel();
        jComboBoxTriggerSrc = new javax.swing.JComboBox();
        jLabelTriggerSource = new javax.swing.JLabel();
        jComboBoxTriggerAct1 = new javax.swing.JComboBox();
        jComboBoxTriggerAct2 = new javax.swing.JComboBox();
        jComboBoxTriggerAct3 = new javax.swing.JComboBox();
        jComboBoxTriggerAct4 = new javax.swing.JComboBox();
        jComboBoxTriggerAct5 = new javax.swing.JComboBox();
        jLabelTriggerChannelEdit = new javax.swing.JLabel();
        jComboBoxTriggerEditSlot = new javax.swing.JComboBox();
        jPanelTriggerSignal = new javax.swing.JPanel();
        jLabelActiveAction = new javax.swing.JLabel();
        jLabelTriggerActiveAction = new javax.swing.JLabel();
        jPanel7 = new javax.swing.JPanel();
        jComboBoxAnalogSrc = new javax.swing.JComboBox();
        jLabelAnalogSource = new javax.swing.JLabel();
        jLabelAnalogChannelEdit = new javax.swing.JLabel();
        jComboBoxAnalogEditSlot = new javax.swing.JComboBox();
        jLabelAnalogVariable = new javax.swing.JLabel();
        jComboBoxAnalogAdjVar = new javax.swing.JComboBox();
        jLabelAdjVarMin = new javax.swing.JLabel();
        jSliderAdjVarMin = new javax.swing.JSlider();
        jLabelAdjVarMax = new javax.swing.JLabel();
        jSliderAdjVarMax = new javax.swing.JSlider();
        jPanelAnalogSignal = new javax.swing.JPanel();
        jLabelAnalogCurValueLabel = new javax.swing.JLabel();
        jLabelAnalogCurVal = new javax.swing.JLabel();

        setName("Form"); // NOI18N
        // Absolute layout: every child below is placed at fixed pixel coordinates given in its
        // AbsoluteConstraints.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // A local map that shadows the static resourceMap field; it serves only the labels, fonts
        // and colours set in this method.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(JPanelAdjVars.class);
        jPanel6.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel6.border.title"))); // NOI18N
        jPanel6.setName("jPanel6"); // NOI18N
        jPanel6.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelTriggerActions.setText(resourceMap.getString("jLabelTriggerActions.text")); // NOI18N
        jLabelTriggerActions.setName("jLabelTriggerActions"); // NOI18N
        jPanel6.add(jLabelTriggerActions, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 20, -1, -1));

        jComboBoxTriggerSrc.setName("jComboBoxTriggerSrc"); // NOI18N
        jPanel6.add(jComboBoxTriggerSrc, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 40, 200, -1));

        jLabelTriggerSource.setText(resourceMap.getString("jLabelTriggerSource.text")); // NOI18N
        jLabelTriggerSource.setName("jLabelTriggerSource"); // NOI18N
        jPanel6.add(jLabelTriggerSource, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 20, -1, -1));

        jComboBoxTriggerAct1.setName("jComboBoxTriggerAct1"); // NOI18N
        jPanel6.add(jComboBoxTriggerAct1, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 40, 300, -1));

        jComboBoxTriggerAct2.setName("jComboBoxTriggerAct2"); // NOI18N
        jPanel6.add(jComboBoxTriggerAct2, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 65, 300, -1));

        jComboBoxTriggerAct3.setName("jComboBoxTriggerAct3"); // NOI18N
        jPanel6.add(jComboBoxTriggerAct3, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 90, 300, -1));

        jComboBoxTriggerAct4.setName("jComboBoxTriggerAct4"); // NOI18N
        jPanel6.add(jComboBoxTriggerAct4, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 115, 300, -1));

        jComboBoxTriggerAct5.setName("jComboBoxTriggerAct5"); // NOI18N
        jPanel6.add(jComboBoxTriggerAct5, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 140, 300, -1));

        jLabelTriggerChannelEdit.setText(resourceMap.getString("jLabelTriggerChannelEdit.text")); // NOI18N
        jLabelTriggerChannelEdit.setName("jLabelTriggerChannelEdit"); // NOI18N
        jPanel6.add(jLabelTriggerChannelEdit, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, -1, -1));

        jComboBoxTriggerEditSlot.setName("jComboBoxTriggerEditSlot"); // NOI18N
        // Picking a trigger slot routes through jComboBoxTriggerEditSlotItemStateChanged, which
        // saves the old slot before loading the new one.
        jComboBoxTriggerEditSlot.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTriggerEditSlotItemStateChanged(evt);
            }
        });
        jPanel6.add(jComboBoxTriggerEditSlot, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, 140, -1));

        jPanelTriggerSignal.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelTriggerSignal.setToolTipText(resourceMap.getString("jPanelTriggerSignal.toolTipText")); // NOI18N
        jPanelTriggerSignal.setName("jPanelTriggerSignal"); // NOI18N
        jPanelTriggerSignal.setLayout(new javax.swing.BoxLayout(jPanelTriggerSignal, javax.swing.BoxLayout.LINE_AXIS));
        jPanel6.add(jPanelTriggerSignal, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, 360, 20));

        jLabelActiveAction.setText(resourceMap.getString("jLabelActiveAction.text")); // NOI18N
        jLabelActiveAction.setName("jLabelActiveAction"); // NOI18N
        jPanel6.add(jLabelActiveAction, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, 120, -1));

        jLabelTriggerActiveAction.setFont(resourceMap.getFont("jLabelTriggerActiveAction.font")); // NOI18N
        jLabelTriggerActiveAction.setText(resourceMap.getString("jLabelTriggerActiveAction.text")); // NOI18N
        jLabelTriggerActiveAction.setName("jLabelTriggerActiveAction"); // NOI18N
        jPanel6.add(jLabelTriggerActiveAction, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 110, 230, -1));

        add(jPanel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 720, 180));

        jPanel7.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel7.border.title"))); // NOI18N
        jPanel7.setName("jPanel7"); // NOI18N
        jPanel7.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jComboBoxAnalogSrc.setName("jComboBoxAnalogSrc"); // NOI18N
        jPanel7.add(jComboBoxAnalogSrc, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 50, 200, -1));

        // The analog section reuses the trigger section's label keys for its source and slot-edit
        // labels.
        jLabelAnalogSource.setText(resourceMap.getString("jLabelTriggerSource.text")); // NOI18N
        jLabelAnalogSource.setName("jLabelAnalogSource"); // NOI18N
        jPanel7.add(jLabelAnalogSource, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 30, -1, -1));

        jLabelAnalogChannelEdit.setText(resourceMap.getString("jLabelTriggerChannelEdit.text")); // NOI18N
        jLabelAnalogChannelEdit.setName("jLabelAnalogChannelEdit"); // NOI18N
        jPanel7.add(jLabelAnalogChannelEdit, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, -1, -1));

        jComboBoxAnalogEditSlot.setName("jComboBoxAnalogEditSlot"); // NOI18N
        jComboBoxAnalogEditSlot.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxAnalogEditSlotItemStateChanged(evt);
            }
        });
        jPanel7.add(jComboBoxAnalogEditSlot, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, 140, -1));

        jLabelAnalogVariable.setText(resourceMap.getString("jLabelAnalogVariable.text")); // NOI18N
        jLabelAnalogVariable.setName("jLabelAnalogVariable"); // NOI18N
        jPanel7.add(jLabelAnalogVariable, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 30, -1, -1));

        jComboBoxAnalogAdjVar.setName("jComboBoxAnalogAdjVar"); // NOI18N
        jPanel7.add(jComboBoxAnalogAdjVar, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 50, 300, -1));

        jLabelAdjVarMin.setText(resourceMap.getString("jLabelAdjVarMin.text")); // NOI18N
        jLabelAdjVarMin.setName("jLabelAdjVarMin"); // NOI18N
        jPanel7.add(jLabelAdjVarMin, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 80, -1, -1));

        jSliderAdjVarMin.setForeground(resourceMap.getColor("jSliderAdjVarMin.foreground")); // NOI18N
        // Range 0..250 (default minimum 0) with ticks every 5 and every 25. The value goes
        // straight into min_val in applyControls.
        jSliderAdjVarMin.setMajorTickSpacing(25);
        jSliderAdjVarMin.setMaximum(250);
        jSliderAdjVarMin.setMinorTickSpacing(5);
        jSliderAdjVarMin.setPaintTicks(true);
        jSliderAdjVarMin.setValue(0);
        jSliderAdjVarMin.setName("jSliderAdjVarMin"); // NOI18N
        jSliderAdjVarMin.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderAdjVarMinStateChanged(evt);
            }
        });
        jPanel7.add(jSliderAdjVarMin, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 80, 270, -1));

        jLabelAdjVarMax.setText(resourceMap.getString("jLabelAdjVarMax.text")); // NOI18N
        jLabelAdjVarMax.setName("jLabelAdjVarMax"); // NOI18N
        jPanel7.add(jLabelAdjVarMax, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 110, -1, -1));

        jSliderAdjVarMax.setForeground(resourceMap.getColor("jSliderAdjVarMax.foreground")); // NOI18N
        // Same 0..250 range as the min slider but without tick marks; it feeds max_val.
        jSliderAdjVarMax.setMaximum(250);
        jSliderAdjVarMax.setName("jSliderAdjVarMax"); // NOI18N
        jSliderAdjVarMax.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderAdjVarMaxStateChanged(evt);
            }
        });
        jPanel7.add(jSliderAdjVarMax, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 110, 270, -1));

        jPanelAnalogSignal.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanelAnalogSignal.setToolTipText(resourceMap.getString("jPanelAnalogSignal.toolTipText")); // NOI18N
        jPanelAnalogSignal.setName("jPanelAnalogSignal"); // NOI18N
        jPanelAnalogSignal.setLayout(new javax.swing.BoxLayout(jPanelAnalogSignal, javax.swing.BoxLayout.LINE_AXIS));
        jPanel7.add(jPanelAnalogSignal, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 360, 20));

        jLabelAnalogCurValueLabel.setText(resourceMap.getString("jLabelAnalogCurValueLabel.text")); // NOI18N
        jLabelAnalogCurValueLabel.setName("jLabelAnalogCurValueLabel"); // NOI18N
        jPanel7.add(jLabelAnalogCurValueLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, 120, -1));

        jLabelAnalogCurVal.setFont(resourceMap.getFont("jLabelAnalogCurVal.font")); // NOI18N
        jLabelAnalogCurVal.setText(resourceMap.getString("jLabelAnalogCurVal.text")); // NOI18N
        jLabelAnalogCurVal.setName("jLabelAnalogCurVal"); // NOI18N
        jPanel7.add(jLabelAnalogCurVal, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 120, 110, -1));

        add(jPanel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 190, 720, 150));
    }

    /**
     * Slider moves are not stored here; the value is read only when applyControls runs.
     */
    private void jSliderAdjVarMinStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    private void jSliderAdjVarMaxStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    /**
     * The order matters: applyControls must run while trigger_cur_slot still names the old slot.
     * Reading the new index first would write the old slot's widget values into the newly picked
     * slot. Events raised during updateControls are ignored through updateControlsMode.
     */
    private void jComboBoxTriggerEditSlotItemStateChanged(java.awt.event.ItemEvent evt) {
        if ( !updateControlsMode ) {
            applyControls();
            trigger_cur_slot = jComboBoxTriggerEditSlot.getSelectedIndex();
            updateControls();
        }
    }

    /**
     * Same save, switch and reload sequence as the trigger picker, applied to analog_cur_slot.
     */
    private void jComboBoxAnalogEditSlotItemStateChanged(java.awt.event.ItemEvent evt) {
        if ( !updateControlsMode ) {
            applyControls();
            analog_cur_slot = jComboBoxAnalogEditSlot.getSelectedIndex();
            updateControls();
        }
    }
    
    /**
     * Replaces every source, action and variable model with fresh ones built from the board info,
     * so any current selections are lost until updateControls loads a slot again. With info null,
     * boardVer stays 0 and the RC-map and variable lists get null.
     */
    public void updateBoardVerUI(BoardInfo info){
        int boardVer = 0;
        if ( info != null ) boardVer = info.boardVer;
        
        jComboBoxAnalogSrc.setModel(new SpravComboBoxModel(ParamsUIFactory.getRCMapList(info)));
        jComboBoxTriggerSrc.setModel(new SpravComboBoxModel(ParamsUIFactory.getRCMapList(info)));
        // Each action combo gets its own model from a separate getCmdList call, so the five
        // selections stay independent.
        for ( int i = 0; i < comboBoxTriggerAction.length; i++ ) {
            comboBoxTriggerAction[i].setModel(new SpravComboBoxModel(ParamsUIFactory.getCmdList(boardVer)));
        }
        jComboBoxAnalogAdjVar.setModel(new SpravComboBoxModel(ParamsUIFactory.getAdjVarsList(info)));
    }
    
    /**
     * Takes the arrays that copyOf returns from the current board params into the working fields,
     * then reloads the widgets. If copyOf throws, the trace is printed and any field not yet
     * assigned keeps its earlier value. For example, a failure on the analog copy leaves the new
     * trigger array beside the old analog one. updateControls still runs afterwards.
     */
    public void updateBoardParams(){
        BoardParams params = BoardParams.getCurParams();
        try {
            adj_vars_trigger = AdjVarTriggerCfg.copyOf(params.adj_vars_trigger);
            adj_vars_analog = AdjVarAnalogCfg.copyOf(params.adj_vars_analog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateControls();
    }
    
    /**
     * Loads the current slot of each section into its widgets and rebuilds both slot pickers from
     * the arrays. The updateControlsMode flag brackets the whole method so the rebuilt pickers
     * fire no slot switch.
     */
    public void updateControls(){
        updateControlsMode = true;
        if ( adj_vars_trigger != null ){
            if ( trigger_cur_slot >= 0 && trigger_cur_slot < adj_vars_trigger.length ){
                AdjVarTriggerCfg var = adj_vars_trigger[trigger_cur_slot];
                
                ((SpravComboBoxModel)jComboBoxTriggerSrc.getModel()).setCurrent(var.src_ch);
                // Stops at the shorter of var.action and the five combos; combos past the end of
                // var.action keep whatever they last showed.
                for ( int i = 0; i < var.action.length && i < comboBoxTriggerAction.length; i++ )
                    ((SpravComboBoxModel)comboBoxTriggerAction[i].getModel()).setCurrent(var.action[i]); 
            }
        
            // A slot gets the label text, a space, its one-based number and " #" when its src_ch
            // is non-zero. For three slots with only the second one sourced, the list reads
            // "<text> 1", "<text> 2 #", "<text> 3".
            DefaultComboBoxModel m = new DefaultComboBoxModel();
            for ( int i = 0; i < adj_vars_trigger.length; i++ )
                m.addElement(resourceMap.getString("comboBox.slotToEdit")
                   +" "+(i+1)+ (adj_vars_trigger[i].src_ch != 0 ? " #":""));
            jComboBoxTriggerEditSlot.setModel(m);
            jComboBoxTriggerEditSlot.setSelectedIndex(trigger_cur_slot);
        }
        if ( adj_vars_analog != null ){
            // Same load as the trigger section: source, variable id and both slider values come
            // from the current analog slot.
            if ( analog_cur_slot >= 0 && analog_cur_slot < adj_vars_analog.length ){
                AdjVarAnalogCfg var = adj_vars_analog[analog_cur_slot];
                ((SpravComboBoxModel)jComboBoxAnalogSrc.getModel()).setCurrent(var.src_ch);
                ((SpravComboBoxModel)jComboBoxAnalogAdjVar.getModel()).setCurrent(var.var_id);
                jSliderAdjVarMin.setValue(var.min_val);
                jSliderAdjVarMax.setValue(var.max_val);
            }
            
            // Rebuilt on every call, so the " #" marks follow the src_ch values last stored by
            // applyControls.
            DefaultComboBoxModel m = new DefaultComboBoxModel();
            for ( int i = 0; i < adj_vars_analog.length; i++ )
                m.addElement(resourceMap.getString("comboBox.slotToEdit")
                   +" "+(i+1)+ (adj_vars_analog[i].src_ch != 0 ? " #":""));
            jComboBoxAnalogEditSlot.setModel(m);
            jComboBoxAnalogEditSlot.setSelectedIndex(analog_cur_slot);
        }
        updateControlsMode = false;
    }
    
    /**
     * Flushes the visible widgets into the current slots first; without this, edits made since the
     * last slot switch would be missing from params. The working arrays are then passed through
     * copyOf. On an exception the trace is printed and params may hold only the trigger part.
     */
    public void applyBoardParams(BoardParams params){
        applyControls();
        try {
            params.adj_vars_trigger = AdjVarTriggerCfg.copyOf(adj_vars_trigger);
            params.adj_vars_analog = AdjVarAnalogCfg.copyOf(adj_vars_analog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the widgets back into the current slot of each section only. Other slots keep the
     * values they had when they were last shown.
     */
    public void applyControls(){
        if ( adj_vars_trigger != null ){
            if ( trigger_cur_slot >= 0 && trigger_cur_slot < adj_vars_trigger.length ){
                AdjVarTriggerCfg var = adj_vars_trigger[trigger_cur_slot];
                
                // getCurrentId reads the id of the selected entry, which is the same kind of value
                // that setCurrent takes in updateControls. This keeps load and store symmetric.
                var.src_ch = ((SpravComboBoxModel)jComboBoxTriggerSrc.getModel()).getCurrentId();
                for ( int i = 0; i < var.action.length && i < comboBoxTriggerAction.length; i++ )
                    var.action[i] = ((SpravComboBoxModel)comboBoxTriggerAction[i].getModel()).getCurrentId(); 
            }
        }
        if ( adj_vars_analog != null ){
            if ( analog_cur_slot >= 0 && analog_cur_slot < adj_vars_analog.length ){
                AdjVarAnalogCfg var = adj_vars_analog[analog_cur_slot];
                var.src_ch = ((SpravComboBoxModel)jComboBoxAnalogSrc.getModel()).getCurrentId();
                var.var_id = ((SpravComboBoxModel)jComboBoxAnalogAdjVar.getModel()).getCurrentId();
                var.min_val = jSliderAdjVarMin.getValue();
                var.max_val = jSliderAdjVarMax.getValue();
            }
        }
    }
    
    /**
     * Pushes live readings into the panel. A signal equal to or below RealtimeData.RC_DATA_UNDEF
     * is passed as null to the bar instead of a number. analogVal is shown as its plain decimal
     * text.
     */
    public void updateRealtimeState(int triggerSignal, int triggerAction, int analogSignal, long analogVal){
        triggerSignalPanel.setData(triggerSignal > RealtimeData.RC_DATA_UNDEF? triggerSignal : null);
        analogSignalPanel.setData(analogSignal > RealtimeData.RC_DATA_UNDEF? analogSignal : null);
        
        jLabelAnalogCurVal.setText(Long.toString(analogVal));
        
        // The active-action label changes only when triggerAction is below the first action
        // combo's item count; otherwise it keeps its previous text. Inside that range the action
        // is looked up by id in that combo's model, and "--" is shown when no entry matches.
        if ( triggerAction < comboBoxTriggerAction[0].getItemCount() ){
            Sprav item = ((SpravComboBoxModel)comboBoxTriggerAction[0].getModel()).findElement(triggerAction);
            jLabelTriggerActiveAction.setText(item != null?item.getName() : "--");
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox jComboBoxAnalogAdjVar;
    private javax.swing.JComboBox jComboBoxAnalogEditSlot;
    private javax.swing.JComboBox jComboBoxAnalogSrc;
    /**
     * The five action combos are gathered into comboBoxTriggerAction in the constructor, in this
     * numeric order.
     */
    private javax.swing.JComboBox jComboBoxTriggerAct1;
    private javax.swing.JComboBox jComboBoxTriggerAct2;
    private javax.swing.JComboBox jComboBoxTriggerAct3;
    private javax.swing.JComboBox jComboBoxTriggerAct4;
    private javax.swing.JComboBox jComboBoxTriggerAct5;
    private javax.swing.JComboBox jComboBoxTriggerEditSlot;
    private javax.swing.JComboBox jComboBoxTriggerSrc;
    private javax.swing.JLabel jLabelActiveAction;
    private javax.swing.JLabel jLabelAdjVarMax;
    private javax.swing.JLabel jLabelAdjVarMin;
    private javax.swing.JLabel jLabelAnalogChannelEdit;
    private javax.swing.JLabel jLabelAnalogCurVal;
    private javax.swing.JLabel jLabelAnalogCurValueLabel;
    private javax.swing.JLabel jLabelAnalogSource;
    private javax.swing.JLabel jLabelAnalogVariable;
    private javax.swing.JLabel jLabelTriggerActions;
    private javax.swing.JLabel jLabelTriggerActiveAction;
    private javax.swing.JLabel jLabelTriggerChannelEdit;
    private javax.swing.JLabel jLabelTriggerSource;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanelAnalogSignal;
    private javax.swing.JPanel jPanelTriggerSignal;
    /**
     * Both sliders span 0..250 as set in initComponents; applyControls stores their raw values as
     * max_val and min_val.
     */
    private javax.swing.JSlider jSliderAdjVarMax;
    private javax.swing.JSlider jSliderAdjVarMin;
    // End of variables declaration//GEN-END:variables
}
