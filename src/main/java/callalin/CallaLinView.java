package callalin;

import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.object.AutoPIDInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.DebugVar;
import sbgc.object.ErrorInfo;
import sbgc.object.Sprav;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.IProgressListener;
import sbgc.service.upgrade.VersionFactory;
import sbgc.service.upgrade.VersionImpl;
import sbgc.ui.JPanelAdjVars;
import sbgc.utils.Settings;

/**
 * The application's main frame: connection bar, parameter tabs, status bar.
 */
public class CallaLinView extends FrameView implements IProgressListener {

    static final Logger logger = Logger.getLogger(CallaLinView.class.getName());

    public JPanelAdjVars panelAdjVars = null;

    /** Set by the status bar's Cancel button; read by onProgressChange from worker threads. */
    private volatile boolean progressCancelled = false;
    /** True from a successful port open until disconnect. */
    private volatile boolean serialCommunicationActive = false;
    /** True while the board has answered on the open port; enables the board actions. */
    private boolean connected = false;
    /** True while the profile combo is being refilled, so its listener ignores the change. */
    private boolean updateControlsMode = false;

    public CallaLinView(SingleFrameApplication app) {
        super(app);

        initComponents();

        panelAdjVars = new JPanelAdjVars(this);

        updatePortList();
        updateProfileNames();
        setConnected(false);
        progressFinish();
    }

    /**
     * The board's name of the profile when it has one, else "Profile N" counting from 1.
     */
    public static String getProfileName(int profileId) {
        BoardInfo info = BoardInfo.getBoardInfo();
        if (info != null && info.profileNames != null && profileId < info.profileNames.length
                && info.profileNames[profileId] != null) {
            return info.profileNames[profileId];
        }
        return CallaLinApp.getResourceMap(CallaLinView.class).getString("profile.name", profileId + 1);
    }

    private void updatePortList() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        ArrayList<Sprav> ports = SerialPortService.getPortList();
        if (ports != null) {
            for (Sprav port : ports) model.addElement(port.getName());
        }
        String lastPort = Settings.get(Settings.LAST_USED_PORT);
        if (lastPort != null) {
            if (model.getIndexOf(lastPort) < 0) model.addElement(lastPort);
            model.setSelectedItem(lastPort);
        }
        jComboBoxPort.setModel(model);
    }

    public void updateStatus(String text) {
        jLabelStatus.setText(text);
    }

    public void updateError() {
        jLabelError.setText(ErrorInfo.getCurErrors());
        String descr = ErrorInfo.getCurErrorsDescr();
        jLabelError.setToolTipText(descr.length() > 0 ? descr : null);
    }

    public void progressStart(final String text, final boolean cancelable) {
        progressCancelled = false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jLabelStatus.setText(text);
                jProgressBar.setValue(0);
                jProgressBar.setVisible(true);
                jButtonProgressCancel.setVisible(cancelable);
                jButtonProgressCancel.setEnabled(cancelable);
            }
        });
    }

    public void progressFinish() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jProgressBar.setVisible(false);
                jButtonProgressCancel.setVisible(false);
            }
        });
    }

    /**
     * Returns false once the user has cancelled the running operation.
     */
    public boolean onProgressChange(final int percent) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jProgressBar.setValue(Math.min(percent, 100));
            }
        });
        return !progressCancelled;
    }

    @Action
    public void progressCancel() {
        progressCancelled = true;
        jButtonProgressCancel.setEnabled(false);
    }

    public void addDebugVar(DebugVar v) {
    }

    public void updateRealtimeData() {
    }

    public void updateBoardParams() {
        updateProfileNames();
    }

    public void updateBoardInfo() {
        BoardInfo info = BoardInfo.getBoardInfo();
        if (info != null) {
            jLabelBoardVer.setText(VersionFactory.formatBoardVersion(info.boardVer));
            jLabelFirmwareVer.setText(new VersionImpl(info.frwVer).toString());
            jLabelDeviceId.setText(info.getDeviceId());
        } else {
            jLabelBoardVer.setText("");
            jLabelFirmwareVer.setText("");
            jLabelDeviceId.setText("");
        }
        panelAdjVars.updateBoardVerUI(info);
        updateProfileNames();
    }

    public void updateProfileNames() {
        updateControlsMode = true;
        int selected = BoardParams.getCurParams().curProfile;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (int i = 0; i < BoardInfo.getNumProfiles(); i++) model.addElement(getProfileName(i));
        jComboBoxProfile.setModel(model);
        if (selected < model.getSize()) jComboBoxProfile.setSelectedIndex(selected);
        updateControlsMode = false;
    }

    public void updateAutoPIDInfo(AutoPIDInfo info) {
    }

    public void debugMessage(String message) {
        jTextAreaDebug.append(message);
        if (!message.endsWith("\n")) jTextAreaDebug.append("\n");
        jTextAreaDebug.setCaretPosition(jTextAreaDebug.getDocument().getLength());
    }

    public void debugSerialCommand(SerialCommand cmd) {
        debugMessage("<< " + cmd.toString());
    }

    public boolean isSerialCommunicationActive() {
        return serialCommunicationActive;
    }

    public int getRTFrameRate() {
        return 20;
    }

    public void showErrorMessage(String message, String title) {
        JOptionPane.showMessageDialog(getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Called with true by the connect thread once the board has answered, so it may come from
     * any thread.
     */
    public void setConnected(final boolean connected) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setConnected(connected);
                }
            });
            return;
        }
        boolean old = this.connected;
        this.connected = connected;
        firePropertyChange("connected", old, connected);
        jComboBoxPort.setEnabled(!serialCommunicationActive);
        jButtonConnect.setEnabled(!serialCommunicationActive);
        jButtonDisconnect.setEnabled(serialCommunicationActive);
        jLabelConnection.setText(getResourceMap().getString(connected ? "connection.connected"
                : serialCommunicationActive ? "connection.connecting" : "connection.disconnected"));
        updateBoardInfo();
    }

    /**
     * Stops everything that talks to the board: realtime polling, params threads, connect thread.
     */
    public void stopSerialCommunication() {
        RealtimeDataThread.stop();
        SerialCommandProcessor.stopSerialCommunication();
        ConnectThread.stopConnection();
    }

    public void disconnect() {
        stopSerialCommunication();
        try {
            SerialPortService.disconnect();
        } catch (Exception e) {
            logger.error(e.toString());
        }
        SerialCommandProcessor.setSerialPort(null);
        serialCommunicationActive = false;
        BoardInfo.setBoardInfo(null);
        setConnected(false);
        updateStatus(getResourceMap().getString("status.disconnected"));
    }

    /**
     * Opens the port and starts looking for the board on it. On an automatic reconnect an error
     * goes to the status line, else to a dialog.
     */
    public void connect(String portName, boolean reconnecting) {
        try {
            SerialPortService.connect(portName);
            SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
            SerialCommandProcessor.setSerialPort(SerialPortService.getSerialPort());
            Settings.set(Settings.LAST_USED_PORT, portName);
            Settings.save();
            serialCommunicationActive = true;
            setConnected(false);
            updateStatus(getResourceMap().getString("status.connecting", portName));
            ConnectThread.initConnection();
        } catch (Exception e) {
            logger.error(e.toString());
            if (reconnecting) {
                updateStatus(e.getMessage());
            } else {
                showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
            }
        }
    }

    @Action
    public void connectPort() {
        Object port = jComboBoxPort.getEditor().getItem();
        if (port != null && port.toString().trim().length() > 0) connect(port.toString().trim(), false);
    }

    @Action
    public void disconnectPort() {
        disconnect();
    }

    public boolean isConnected() {
        return connected;
    }

    private void sendBoardCommand(int id) {
        SerialCommandProcessor.sendCommand(new SerialCommand(id));
    }

    @Action(enabledProperty = "connected")
    public void calibrateAcc() {
        sendBoardCommand(SerialCommand.CMD_CALIB_ACC);
    }

    @Action(enabledProperty = "connected")
    public void calibrateGyro() {
        sendBoardCommand(SerialCommand.CMD_CALIB_GYRO);
    }

    @Action(enabledProperty = "connected")
    public void calibrateExtGain() {
        sendBoardCommand(SerialCommand.CMD_CALIB_EXT_GAIN);
    }

    @Action(enabledProperty = "connected")
    public void calibratePoles() {
        sendBoardCommand(SerialCommand.CMD_CALIB_POLES);
    }

    @Action(enabledProperty = "connected")
    public void calibrateEncoderOffset() {
        sendBoardCommand(SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4);
    }

    @Action(enabledProperty = "connected")
    public void calibrateEncoderFieldOffset() {
        sendBoardCommand(SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4);
    }

    @Action(enabledProperty = "connected")
    public void motorsOn() {
        sendBoardCommand(SerialCommand.CMD_MOTORS_ON);
    }

    @Action(enabledProperty = "connected")
    public void motorsOff() {
        sendBoardCommand(SerialCommand.CMD_MOTORS_OFF);
    }

    @Action(enabledProperty = "connected")
    public void resetBoard() {
        sendBoardCommand(SerialCommand.CMD_RESET);
    }

    @Action(enabledProperty = "connected")
    public void boardState() {
        sendBoardCommand(SerialCommand.CMD_SYSTEM_STATE);
    }

    private void jComboBoxProfileActionPerformed(java.awt.event.ActionEvent evt) {
        if (updateControlsMode || jComboBoxProfile.getSelectedIndex() < 0) return;
        BoardParams.getCurParams().curProfile = jComboBoxProfile.getSelectedIndex();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jLabelPort = new javax.swing.JLabel();
        jComboBoxPort = new javax.swing.JComboBox();
        jButtonConnect = new javax.swing.JButton();
        jButtonDisconnect = new javax.swing.JButton();
        jLabelConnection = new javax.swing.JLabel();
        jLabelBoardVerTitle = new javax.swing.JLabel();
        jLabelBoardVer = new javax.swing.JLabel();
        jLabelFirmwareVerTitle = new javax.swing.JLabel();
        jLabelFirmwareVer = new javax.swing.JLabel();
        jLabelDeviceIdTitle = new javax.swing.JLabel();
        jLabelDeviceId = new javax.swing.JLabel();
        jLabelProfile = new javax.swing.JLabel();
        jComboBoxProfile = new javax.swing.JComboBox();
        jTabbedPane = new javax.swing.JTabbedPane();
        jScrollPaneDebug = new javax.swing.JScrollPane();
        jTextAreaDebug = new javax.swing.JTextArea();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        boardMenu = new javax.swing.JMenu();
        jMenuItemCalibAcc = new javax.swing.JMenuItem();
        jMenuItemCalibGyro = new javax.swing.JMenuItem();
        jMenuItemCalibExtGain = new javax.swing.JMenuItem();
        jMenuItemCalibPoles = new javax.swing.JMenuItem();
        jMenuItemCalibEncOffset = new javax.swing.JMenuItem();
        jMenuItemCalibEncFldOffset = new javax.swing.JMenuItem();
        jSeparatorBoard1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemMotorsOn = new javax.swing.JMenuItem();
        jMenuItemMotorsOff = new javax.swing.JMenuItem();
        jMenuItemReset = new javax.swing.JMenuItem();
        jSeparatorBoard2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemBoardState = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        jLabelStatus = new javax.swing.JLabel();
        jLabelError = new javax.swing.JLabel();
        jProgressBar = new javax.swing.JProgressBar();
        jButtonProgressCancel = new javax.swing.JButton();

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(CallaLinView.class);
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(CallaLinView.class, this);

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(900, 600));
        mainPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelPort.setText(resourceMap.getString("jLabelPort.text")); // NOI18N
        jLabelPort.setName("jLabelPort"); // NOI18N
        mainPanel.add(jLabelPort, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 14, -1, -1));

        jComboBoxPort.setEditable(true);
        jComboBoxPort.setName("jComboBoxPort"); // NOI18N
        mainPanel.add(jComboBoxPort, new org.netbeans.lib.awtextra.AbsoluteConstraints(50, 10, 170, -1));

        jButtonConnect.setAction(actionMap.get("connectPort")); // NOI18N
        jButtonConnect.setName("jButtonConnect"); // NOI18N
        mainPanel.add(jButtonConnect, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 10, 120, -1));

        jButtonDisconnect.setAction(actionMap.get("disconnectPort")); // NOI18N
        jButtonDisconnect.setName("jButtonDisconnect"); // NOI18N
        mainPanel.add(jButtonDisconnect, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 10, 120, -1));

        jLabelConnection.setName("jLabelConnection"); // NOI18N
        mainPanel.add(jLabelConnection, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 14, 200, -1));

        jLabelBoardVerTitle.setText(resourceMap.getString("jLabelBoardVerTitle.text")); // NOI18N
        jLabelBoardVerTitle.setName("jLabelBoardVerTitle"); // NOI18N
        mainPanel.add(jLabelBoardVerTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 44, -1, -1));

        jLabelBoardVer.setName("jLabelBoardVer"); // NOI18N
        mainPanel.add(jLabelBoardVer, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 44, 60, -1));

        jLabelFirmwareVerTitle.setText(resourceMap.getString("jLabelFirmwareVerTitle.text")); // NOI18N
        jLabelFirmwareVerTitle.setName("jLabelFirmwareVerTitle"); // NOI18N
        mainPanel.add(jLabelFirmwareVerTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 44, -1, -1));

        jLabelFirmwareVer.setName("jLabelFirmwareVer"); // NOI18N
        mainPanel.add(jLabelFirmwareVer, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 44, 70, -1));

        jLabelDeviceIdTitle.setText(resourceMap.getString("jLabelDeviceIdTitle.text")); // NOI18N
        jLabelDeviceIdTitle.setName("jLabelDeviceIdTitle"); // NOI18N
        mainPanel.add(jLabelDeviceIdTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 44, -1, -1));

        jLabelDeviceId.setName("jLabelDeviceId"); // NOI18N
        mainPanel.add(jLabelDeviceId, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 44, 200, -1));

        jLabelProfile.setText(resourceMap.getString("jLabelProfile.text")); // NOI18N
        jLabelProfile.setName("jLabelProfile"); // NOI18N
        mainPanel.add(jLabelProfile, new org.netbeans.lib.awtextra.AbsoluteConstraints(610, 44, -1, -1));

        jComboBoxProfile.setName("jComboBoxProfile"); // NOI18N
        jComboBoxProfile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxProfileActionPerformed(evt);
            }
        });
        mainPanel.add(jComboBoxProfile, new org.netbeans.lib.awtextra.AbsoluteConstraints(670, 40, 220, -1));

        jTabbedPane.setName("jTabbedPane"); // NOI18N

        jScrollPaneDebug.setName("jScrollPaneDebug"); // NOI18N

        jTextAreaDebug.setEditable(false);
        jTextAreaDebug.setColumns(20);
        jTextAreaDebug.setRows(5);
        jTextAreaDebug.setName("jTextAreaDebug"); // NOI18N
        jScrollPaneDebug.setViewportView(jTextAreaDebug);

        jTabbedPane.addTab(resourceMap.getString("jScrollPaneDebug.TabConstraints.tabTitle"), jScrollPaneDebug); // NOI18N

        mainPanel.add(jTabbedPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 880, 510));

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        boardMenu.setText(resourceMap.getString("boardMenu.text")); // NOI18N
        boardMenu.setName("boardMenu"); // NOI18N

        jMenuItemCalibAcc.setAction(actionMap.get("calibrateAcc")); // NOI18N
        jMenuItemCalibAcc.setName("jMenuItemCalibAcc"); // NOI18N
        boardMenu.add(jMenuItemCalibAcc);

        jMenuItemCalibGyro.setAction(actionMap.get("calibrateGyro")); // NOI18N
        jMenuItemCalibGyro.setName("jMenuItemCalibGyro"); // NOI18N
        boardMenu.add(jMenuItemCalibGyro);

        jMenuItemCalibExtGain.setAction(actionMap.get("calibrateExtGain")); // NOI18N
        jMenuItemCalibExtGain.setName("jMenuItemCalibExtGain"); // NOI18N
        boardMenu.add(jMenuItemCalibExtGain);

        jMenuItemCalibPoles.setAction(actionMap.get("calibratePoles")); // NOI18N
        jMenuItemCalibPoles.setName("jMenuItemCalibPoles"); // NOI18N
        boardMenu.add(jMenuItemCalibPoles);

        jMenuItemCalibEncOffset.setAction(actionMap.get("calibrateEncoderOffset")); // NOI18N
        jMenuItemCalibEncOffset.setName("jMenuItemCalibEncOffset"); // NOI18N
        boardMenu.add(jMenuItemCalibEncOffset);

        jMenuItemCalibEncFldOffset.setAction(actionMap.get("calibrateEncoderFieldOffset")); // NOI18N
        jMenuItemCalibEncFldOffset.setName("jMenuItemCalibEncFldOffset"); // NOI18N
        boardMenu.add(jMenuItemCalibEncFldOffset);

        jSeparatorBoard1.setName("jSeparatorBoard1"); // NOI18N
        boardMenu.add(jSeparatorBoard1);

        jMenuItemMotorsOn.setAction(actionMap.get("motorsOn")); // NOI18N
        jMenuItemMotorsOn.setName("jMenuItemMotorsOn"); // NOI18N
        boardMenu.add(jMenuItemMotorsOn);

        jMenuItemMotorsOff.setAction(actionMap.get("motorsOff")); // NOI18N
        jMenuItemMotorsOff.setName("jMenuItemMotorsOff"); // NOI18N
        boardMenu.add(jMenuItemMotorsOff);

        jMenuItemReset.setAction(actionMap.get("resetBoard")); // NOI18N
        jMenuItemReset.setName("jMenuItemReset"); // NOI18N
        boardMenu.add(jMenuItemReset);

        jSeparatorBoard2.setName("jSeparatorBoard2"); // NOI18N
        boardMenu.add(jSeparatorBoard2);

        jMenuItemBoardState.setAction(actionMap.get("boardState")); // NOI18N
        jMenuItemBoardState.setName("jMenuItemBoardState"); // NOI18N
        boardMenu.add(jMenuItemBoardState);

        menuBar.add(boardMenu);

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setPreferredSize(new java.awt.Dimension(900, 26));
        statusPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelStatus.setName("jLabelStatus"); // NOI18N
        statusPanel.add(jLabelStatus, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 4, 420, -1));

        jLabelError.setForeground(resourceMap.getColor("jLabelError.foreground")); // NOI18N
        jLabelError.setName("jLabelError"); // NOI18N
        statusPanel.add(jLabelError, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 4, 240, -1));

        jProgressBar.setStringPainted(true);
        jProgressBar.setName("jProgressBar"); // NOI18N
        statusPanel.add(jProgressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(690, 4, 110, -1));

        jButtonProgressCancel.setAction(actionMap.get("progressCancel")); // NOI18N
        jButtonProgressCancel.setName("jButtonProgressCancel"); // NOI18N
        statusPanel.add(jButtonProgressCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(805, 1, 85, 22));

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonConnect;
    private javax.swing.JButton jButtonDisconnect;
    private javax.swing.JButton jButtonProgressCancel;
    private javax.swing.JComboBox jComboBoxPort;
    private javax.swing.JComboBox jComboBoxProfile;
    private javax.swing.JLabel jLabelBoardVer;
    private javax.swing.JLabel jLabelBoardVerTitle;
    private javax.swing.JLabel jLabelConnection;
    private javax.swing.JLabel jLabelDeviceId;
    private javax.swing.JLabel jLabelDeviceIdTitle;
    private javax.swing.JLabel jLabelError;
    private javax.swing.JLabel jLabelFirmwareVer;
    private javax.swing.JLabel jLabelFirmwareVerTitle;
    private javax.swing.JLabel jLabelPort;
    private javax.swing.JLabel jLabelProfile;
    private javax.swing.JLabel jLabelStatus;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JScrollPane jScrollPaneDebug;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JTextArea jTextAreaDebug;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu boardMenu;
    private javax.swing.JMenuItem jMenuItemBoardState;
    private javax.swing.JMenuItem jMenuItemCalibAcc;
    private javax.swing.JMenuItem jMenuItemCalibEncFldOffset;
    private javax.swing.JMenuItem jMenuItemCalibEncOffset;
    private javax.swing.JMenuItem jMenuItemCalibExtGain;
    private javax.swing.JMenuItem jMenuItemCalibGyro;
    private javax.swing.JMenuItem jMenuItemCalibPoles;
    private javax.swing.JMenuItem jMenuItemMotorsOff;
    private javax.swing.JMenuItem jMenuItemMotorsOn;
    private javax.swing.JMenuItem jMenuItemReset;
    private javax.swing.JPopupMenu.Separator jSeparatorBoard1;
    private javax.swing.JPopupMenu.Separator jSeparatorBoard2;
    private javax.swing.JPanel statusPanel;
    // End of variables declaration//GEN-END:variables
}
