/*
 * The main window's view connects to a board over a serial port, shows and edits its parameters on
 * tabs, and runs board actions, file save and load, EEPROM backup and restore, and firmware
 * upgrade. The static singletons BoardParams and BoardInfo hold the shared state:
 * BoardParams.getCurParams() is the params being shown, and its curProfile selects the profile the
 * tabs edit. Tab edits live only in the controls until applyControls copies them into params, so
 * every step that reloads the tabs, saves, writes or switches profile applies them first. Worker
 * threads (connect, EEPROM, version check, upgrader) report back through setConnected, the
 * progress methods and the listener callbacks, which move their work onto the event thread with
 * invokeLater. Connecting sets serialCommunicationActive, and connected follows later once
 * setConnected(true) arrives; disconnect clears both.
 */
package callalin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.thoughtworks.xstream.XStream;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.object.AutoPIDInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;
import sbgc.object.BodeTest;
import sbgc.object.DebugVar;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.object.Sprav;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.common.IFirmwareInfo;
import sbgc.common.IReferenceItem;
import sbgc.serial.command.SerialCommandSignMessageImpl;
import sbgc.service.CommandResponseListener;
import sbgc.service.upgrade.FirmwareUpgraderImpl;
import sbgc.service.upgrade.IFirmwareUpgradeListener;
import sbgc.service.upgrade.IStatusListener;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.IVersionCheckerListener;
import sbgc.service.upgrade.VersionCheckerFactory;
import sbgc.service.upgrade.VersionFactory;
import sbgc.service.upgrade.VersionImpl;
import sbgc.ui.JPanelAdjVars;
import sbgc.ui.ComboBoxModelReferenceImpl;
import sbgc.ui.JPanelBasic;
import sbgc.ui.JPanelMonitoring;
import sbgc.ui.JPanelRC;
import sbgc.ui.JPanelService;
import sbgc.utils.DataLogger;
import sbgc.utils.FileUtil;
import sbgc.utils.ILogListener;
import sbgc.utils.Settings;

/**
 * The application's main frame: connection bar, parameter tabs, status bar.
 */
public class CallaLinView extends FrameView implements IFirmwareUpgradeListener, IVersionCheckerListener,
        ILogListener, IStatusListener {

    /**
     * Errors from port, file and command handling are written here as well as being shown to the
     * user.
     */
    static final Logger logger = Logger.getLogger(CallaLinView.class.getName());

    /**
     * Assigned in the constructor with this view passed in, so it stays null while initComponents
     * runs and nothing may use it before then.
     */
    public JPanelAdjVars panelAdjVars = null;
    /**
     * The four other tab panels exist from field initialisation; the constructor fixes their
     * places in the tab pane.
     */
    private final JPanelBasic panelBasic = new JPanelBasic();
    private final JPanelRC panelRC = new JPanelRC();
    private final JPanelService panelService = new JPanelService();
    private final JPanelMonitoring panelMonitoring = new JPanelMonitoring();
    /** The auto PID log while a tuning started with the log option runs. */
    private DataLogger autoPIDLogger = null;

    /** Set by the status bar's Cancel button; read by onProgressChange from worker threads. */
    private volatile boolean progressCancelled = false;
    /** True from a successful port open until disconnect. */
    private volatile boolean serialCommunicationActive = false;
    /** True while the board has answered on the open port; enables the board actions. */
    private boolean connected = false;
    /** True while the board can store profile names; enables renaming. */
    private boolean profileNamesEditable = false;
    /** True while the profile combo is being refilled, so its listener ignores the change. */
    private boolean updateControlsMode = false;

    /**
     * Builds the generated widgets, puts the parameter tabs in front of them, then loads the
     * controls and the disconnected state.
     */
    public CallaLinView(SingleFrameApplication app) {
        super(app);

        // Must come first, because the tab pane, combos and labels it creates are used by every
        // step below.
        initComponents();

        // Created before updateControls runs, because updateControls and applyControls both call
        // into this panel.
        panelAdjVars = new JPanelAdjVars(this);
        // Explicit indices 0 to 4 place the five panels ahead of the Upgrade and Debug tabs that
        // initComponents added, which therefore end up at 5 and 6.
        jTabbedPane.insertTab(getResourceMap().getString("panelBasic.TabConstraints.tabTitle"), null, panelBasic, null, 0);
        jTabbedPane.insertTab(getResourceMap().getString("panelRC.TabConstraints.tabTitle"), null, panelRC, null, 1);
        jTabbedPane.insertTab(getResourceMap().getString("panelService.TabConstraints.tabTitle"), null, panelService, null, 2);
        jTabbedPane.insertTab(getResourceMap().getString("panelAdjVars.TabConstraints.tabTitle"), null, panelAdjVars, null, 3);
        jTabbedPane.insertTab(getResourceMap().getString("panelMonitoring.TabConstraints.tabTitle"), null, panelMonitoring, null, 4);
        // The change listener is added only after this call, so this selection does not set either
        // visibility flag on RealtimeDataThread.
        jTabbedPane.setSelectedIndex(0);
        jTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                // Both flags are recomputed on every tab change, so at most one is true and each
                // goes back to false when its tab is left.
                RealtimeDataThread.setMonitoringVisible(jTabbedPane.getSelectedComponent() == panelMonitoring);
                RealtimeDataThread.setAdjVarsVisible(jTabbedPane.getSelectedComponent() == panelAdjVars);
            }
        });

        // Fills the tabs from the current params before any board has answered.
        updateControls();
        updatePortList();
        // With serialCommunicationActive still false, this enables the port combo and Connect,
        // disables Disconnect, shows the disconnected text and builds the profile combo.
        setConnected(false);
        // Hides the progress bar and Cancel button, which initComponents leaves visible.
        progressFinish();
    }

    /**
     * The board's name of the profile when it has one, else "Profile N" counting from 1.
     */
    public static String getProfileName(int profileId) {
        // Each check guards the next: no board info, no name array, an id past its end or a null
        // entry all fall through to the default name.
        BoardInfo info = BoardInfo.getBoardInfo();
        if (info != null && info.profileNames != null && profileId < info.profileNames.length
                && info.profileNames[profileId] != null) {
            return info.profileNames[profileId];
        }
        // The resource string receives the id plus one, so id 0 is shown as the first profile;
        // with a three-entry name array whose entry 2 is null, id 2 gets the default text
        // formatted with 3.
        return CallaLinApp.getResourceMap(CallaLinView.class).getString("profile.name", profileId + 1);
    }

    /**
     * Rebuilds the port combo from the ports found now, plus the last used port.
     */
    private void updatePortList() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        ArrayList<Sprav> ports = SerialPortService.getPortList();
        if (ports != null) {
            for (Sprav port : ports) model.addElement(port.getName());
        }
        String lastPort = Settings.get(Settings.LAST_USED_PORT);
        // A remembered port missing from the scan is still appended and selected, so the editable
        // combo shows it and Connect can try it.
        if (lastPort != null) {
            if (model.getIndexOf(lastPort) < 0) model.addElement(lastPort);
            model.setSelectedItem(lastPort);
        }
        jComboBoxPort.setModel(model);
    }

    /**
     * Sets the label directly, so call it on the event thread; the worker threads in this class
     * report through ErrorInfo.updateStatus instead.
     */
    public void updateStatus(String text) {
        jLabelStatus.setText(text);
    }

    /**
     * Shows the board's current error text in the status bar.
     */
    public void updateError() {
        jLabelError.setText(ErrorInfo.getCurErrors());
        String descr = ErrorInfo.getCurErrorsDescr();
        // An empty description is turned into null, which Swing treats as no tooltip at all.
        jLabelError.setToolTipText(descr.length() > 0 ? descr : null);
    }

    /**
     * Shows the progress bar at 0 with the given text and, when cancelable, an enabled Cancel
     * button.
     */
    public void progressStart(final String text, final boolean cancelable) {
        // Reset on the calling thread before the UI update is queued, so a progress check made
        // right after this call cannot see a cancel left over from an earlier run.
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

    /**
     * Only hides the bar and button; the value and the cancel flag are reset by the next
     * progressStart.
     */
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
                // Values above 100 are clamped, so 130 shows as 100; values below 0 are passed
                // through unchanged.
                jProgressBar.setValue(Math.min(percent, 100));
            }
        });
        // The flag is volatile, so a worker thread calling this sees a click made on the event
        // thread; the first call after Cancel returns false.
        return !progressCancelled;
    }

    @Action
    public void progressCancel() {
        // The button stays disabled until progressStart enables it again, so repeated clicks do
        // nothing more.
        progressCancelled = true;
        jButtonProgressCancel.setEnabled(false);
    }

    /**
     * Passes a debug variable on to the monitoring tab.
     */
    public void addDebugVar(DebugVar v) {
        panelMonitoring.addDebugVar(v);
    }

    public void updateRealtimeData() {
        // Hands the latest shared realtime snapshot to the monitoring tab.
        panelMonitoring.updateRealtimeData(RealtimeData.getRealtimeData());
    }

    /**
     * Shows the current params: the board's active profile becomes the shown one.
     */
    public void updateBoardParams() {
        // Passing false skips applyControls, so unsaved tab edits are dropped and the tabs show
        // the params as they now stand, with their curProfile as the shown profile.
        updateProfileNames(false);
        updateControls();
        // The Adj vars tab is enabled only when the board reports that it has them; its index is
        // looked up because it is fixed only by the constructor's inserts.
        jTabbedPane.setEnabledAt(jTabbedPane.indexOfComponent(panelAdjVars), BoardInfo.hasAdjVars());
    }

    /** Loads the tabs from the current params, for the shown profile. */
    private void updateControls() {
        // The basic, RC and service panels get the params together with curProfile and show that
        // profile's part; the Adj vars panel takes no profile.
        BoardParams params = BoardParams.getCurParams();
        panelBasic.updateBoardParams(params, params.curProfile);
        panelRC.updateBoardParams(params, params.curProfile);
        panelService.updateBoardParams(params, params.curProfile);
        panelAdjVars.updateBoardParams();
    }

    /** Writes what the tabs show into params, the shown profile's part into its profile. */
    private void applyControls(BoardParams params) {
        // The profile comes from the current params even when writing into a clone, so a clone
        // gets the edits of the profile that is actually shown.
        int profile = BoardParams.getCurParams().curProfile;
        panelBasic.applyControls(params, profile);
        panelRC.applyControls(params, profile);
        panelService.applyControls(params, profile);
        panelAdjVars.applyBoardParams(params);
    }

    public void updateBoardInfo() {
        // With no board info (disconnected, or not yet answered) the three labels are cleared
        // rather than left showing the last board.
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
        updateProfileNames();
    }

    /**
     * Rebuilds the profile combo and the lists that show profile names or depend on the board,
     * keeping the edits on the tabs.
     */
    public void updateProfileNames() {
        updateProfileNames(true);
    }

    /**
     * With keepEdits the edits are applied to params before the panels are rebuilt for the board
     * version, then loaded back, so a rebuild does not lose them.
     */
    private void updateProfileNames(boolean keepEdits) {
        BoardParams params = BoardParams.getCurParams();
        if (keepEdits) applyControls(params);
        // Set while the combo is rebuilt, because setModel and setSelectedIndex fire action events
        // that would otherwise run the profile switch handler against a half-built model.
        updateControlsMode = true;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (int i = 0; i < BoardInfo.getNumProfiles(); i++) model.addElement(getProfileName(i));
        jComboBoxProfile.setModel(model);
        // When curProfile is not below the number of profiles, for example 4 with three profiles,
        // the index is not set and the combo keeps the model's own default selection.
        if (params.curProfile < model.getSize()) jComboBoxProfile.setSelectedIndex(params.curProfile);
        BoardInfo info = BoardInfo.getBoardInfo();
        // The RC, service and Adj vars panels adapt to the board info, which may be null.
        panelRC.updateBoardVerUI(info);
        panelService.updateBoardVerUI(info);
        panelAdjVars.updateBoardVerUI(info);
        updateControlsMode = false;
        if (keepEdits) updateControls();
        boolean old = profileNamesEditable;
        // Recomputed on every call, which includes each connect state change through
        // updateBoardInfo; firePropertyChange sends nothing when the value is unchanged, and a
        // change enables or disables the rename action bound to this property.
        profileNamesEditable = connected && info != null && info.canSaveProfileNames();
        firePropertyChange("profileNamesEditable", old, profileNamesEditable);
    }

    /**
     * Property getter read by the rename action's enabledProperty.
     */
    public boolean isProfileNamesEditable() {
        return profileNamesEditable;
    }

    /**
     * Shows the tuning's progress: its P, I, D go to the shown profile's Basic tab, a row to the
     * log when one is open.
     */
    public void updateAutoPIDInfo(AutoPIDInfo info) {
        // A row is written and flushed first, so the log keeps each step even if the program stops
        // mid-tuning.
        if (autoPIDLogger != null) {
            info.log_data(autoPIDLogger);
            autoPIDLogger.flush();
        }
        BoardParams params = BoardParams.getCurParams();
        applyControls(params);
        BoardProfile profile = params.profiles[params.curProfile];
        StringBuffer text = new StringBuffer(getResourceMap().getString("status.auto_pid"));
        // Axes 0 to 2; with info.P[0]=10, I[0]=5, D[0]=20 the status text gains a space, the axis
        // 0 name, a space and "10/5/20".
        for (int axis = 0; axis < 3; axis++) {
            profile.P[axis] = info.P[axis];
            profile.I[axis] = info.I[axis];
            profile.D[axis] = info.D[axis];
            text.append(" " + BoardParams.getAxisName(axis) + " " + info.P[axis] + "/" + info.I[axis] + "/" + info.D[axis]);
        }
        updateControls();
        updateStatus(text.toString());
    }

    /**
     * Closes the open auto PID log; calling it when none is open does nothing, so it can run on
     * every start, stop and disconnect.
     */
    private void finishAutoPIDLog() {
        if (autoPIDLogger != null) {
            autoPIDLogger.finish();
            autoPIDLogger = null;
        }
    }

    @Action(enabledProperty = "connected")
    public void autoPID() {
        // The dialog is modal, so setVisible blocks until it closes and startAutoPID then reads
        // its result.
        DialogAutoPID dialog = new DialogAutoPID(getFrame(), true);
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
        startAutoPID(dialog);
    }

    /**
     * Acts on the closed auto PID dialog: Start sends [profile, config, gain] with the log opened
     * when asked, Stop sends [profile, 0, 0], Cancel nothing.
     */
    void startAutoPID(DialogAutoPID dialog) {
        if (dialog.getResult() == DialogAutoPID.RES_CANCEL) return;
        // Any previous log is closed on both Start and Stop, before a new one may be opened.
        finishAutoPIDLog();
        boolean start = dialog.getResult() == DialogAutoPID.RES_START;
        try {
            // The log is opened only for Start with the log option chosen; its header row is
            // written and flushed at once.
            if (start && dialog.logFileSelected()) {
                autoPIDLogger = new DataLogger("auto_pid_log.csv", false);
                AutoPIDInfo.log_header(autoPIDLogger);
                autoPIDLogger.flush();
            }
            SerialCommand cmd = new SerialCommand(SerialCommand.CMD_AUTO_PID, 3);
            // The bytes sent are the shown profile, then config and gain for Start or two zeros
            // for Stop; Start on profile 1 with config 5 and gain 100 sends 1, 5, 100.
            cmd.writeByte(BoardParams.getCurParams().curProfile);
            cmd.writeByte(start ? dialog.getCfg() : 0);
            cmd.writeByte(start ? dialog.getGain() : 0);
            SerialCommandProcessor.sendCommand(cmd);
        } catch (Exception e) {
            logger.error(e.toString());
            showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
        }
    }

    /**
     * Starts a system test with the axis, system, stimulus and gain the user gives, or stops the
     * running one.
     */
    @Action(enabledProperty = "connected")
    public void systemTest() {
        // While a test runs, the same action stops it without opening the dialog.
        if (BodeTest.isActive()) {
            BodeTest.stop();
            return;
        }
        javax.swing.JComboBox axis = new javax.swing.JComboBox(BoardParams.axisName);
        // The system choices come from one resource string split at each ';', one entry per
        // choice.
        javax.swing.JComboBox system = new javax.swing.JComboBox(getResourceMap().getString("systemTest.systems").split(";"));
        // The stimulus spinner holds 0 to 255 in steps of 1, default 10; the gain spinner holds 0
        // to 65535 in steps of 10, default 100.
        javax.swing.JSpinner stimulus = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(10, 0, 255, 1));
        javax.swing.JSpinner gain = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(100, 0, 65535, 10));
        Object[] fields = {getResourceMap().getString("systemTest.axis"), axis, getResourceMap().getString("systemTest.system"), system,
                getResourceMap().getString("systemTest.stimulus"), stimulus, getResourceMap().getString("systemTest.gain"), gain};
        if (JOptionPane.showConfirmDialog(getFrame(), fields, getResourceMap().getString("systemTest.Action.text"),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // The system index is shifted by one, so the first choice is sent as 1 and the third
            // as 3; both spinner models are integer-based, so their values cast to Integer.
            startSystemTest(axis.getSelectedIndex(), system.getSelectedIndex() + 1,
                    (Integer) stimulus.getValue(), (Integer) gain.getValue());
        }
    }

    void startSystemTest(int axis, int system, int stimulus, int gain) {
        try {
            // BodeTest.start takes its arguments in a different order, (axis, stimulus, gain,
            // system), from this method's own parameters.
            BodeTest.start(axis, stimulus, gain, system);
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
        }
    }

    /**
     * Appends a message to the Debug tab on its own line.
     */
    public void debugMessage(String message) {
        jTextAreaDebug.append(message);
        // A newline is added only when missing, so callers may pass text with or without one.
        if (!message.endsWith("\n")) jTextAreaDebug.append("\n");
        // Moves the caret to the end so the view scrolls to the newest message.
        jTextAreaDebug.setCaretPosition(jTextAreaDebug.getDocument().getLength());
    }

    public void debugSerialCommand(SerialCommand cmd) {
        // Outgoing commands are marked with "<< ".
        debugMessage("<< " + cmd.toString());
    }

    /**
     * True from a successful port open, even before the board answers, until disconnect.
     */
    public boolean isSerialCommunicationActive() {
        return serialCommunicationActive;
    }

    public int getRTFrameRate() {
        // The frame rate is whatever the monitoring tab is set to.
        return panelMonitoring.getFrameRate();
    }

    /**
     * Modal; worker threads use showErrorLater instead, so that the dialog opens on the event
     * thread.
     */
    public void showErrorMessage(String message, String title) {
        JOptionPane.showMessageDialog(getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Called with true by the connect thread once the board has answered, so it may come from
     * any thread.
     */
    public void setConnected(final boolean connected) {
        // From another thread the call is re-posted to the event thread and returns at once, so
        // the new state shows only after the queued call has run.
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
        // Every action whose enabledProperty is "connected" is enabled or disabled by this event.
        firePropertyChange("connected", old, connected);
        // These three depend on serialCommunicationActive, not on connected: while connecting, the
        // port combo and Connect are already disabled and Disconnect enabled.
        jComboBoxPort.setEnabled(!serialCommunicationActive);
        jButtonConnect.setEnabled(!serialCommunicationActive);
        jButtonDisconnect.setEnabled(serialCommunicationActive);
        // Three states: connected shows the connected text; an open port without an answer shows
        // connecting; no open port shows disconnected.
        jLabelConnection.setText(getResourceMap().getString(connected ? "connection.connected"
                : serialCommunicationActive ? "connection.connecting" : "connection.disconnected"));
        // Refreshes the labels and profile combo, which also recomputes profileNamesEditable from
        // the new connected value.
        updateBoardInfo();
    }

    /**
     * Stops everything that talks to the board: realtime polling, params threads, connect thread.
     */
    public void stopSerialCommunication() {
        // The auto PID log is closed first, then realtime polling, the command processor and the
        // connect thread are stopped in that order.
        finishAutoPIDLog();
        RealtimeDataThread.stop();
        SerialCommandProcessor.stopSerialCommunication();
        ConnectThread.stopConnection();
    }

    public void disconnect() {
        // Everything that uses the port is stopped before the port is closed.
        stopSerialCommunication();
        try {
            // A failure to close the port is only logged, so the state below is still reset and
            // the window always returns to the disconnected state.
            SerialPortService.disconnect();
        } catch (Exception e) {
            logger.error(e.toString());
        }
        SerialCommandProcessor.setSerialPort(null);
        serialCommunicationActive = false;
        // Clearing the board info makes the following setConnected clear the version labels and
        // fall back to the default profile names.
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
            // If opening the port throws, none of the steps below run and the port is not
            // remembered.
            SerialPortService.connect(portName);
            // The listener and port are handed to the processor before the connect thread starts,
            // so the board's first answers have somewhere to go.
            SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
            SerialCommandProcessor.setSerialPort(SerialPortService.getSerialPort());
            // Stored and saved only after the port has opened, so a port that fails to open is
            // never remembered.
            Settings.set(Settings.LAST_USED_PORT, portName);
            Settings.save();
            // Set before setConnected(false), so the buttons flip and the label shows the
            // connecting text while the board has not yet answered.
            serialCommunicationActive = true;
            setConnected(false);
            updateStatus(getResourceMap().getString("status.connecting", portName));
            // Started last; it calls setConnected(true) once the board answers.
            ConnectThread.initConnection();
        } catch (Exception e) {
            logger.error(e.toString());
            // With reconnecting set the message goes to the status line, so no modal dialog
            // interrupts; a Connect click gets the dialog.
            if (reconnecting) {
                updateStatus(e.getMessage());
            } else {
                showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
            }
        }
    }

    @Action
    public void connectPort() {
        // Reads the editor's text rather than the selected item, so a port name typed in but not
        // listed is used; it is trimmed, and a blank entry does nothing.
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

    /**
     * Sends a command made from the id alone, with nothing written after it.
     */
    private void sendBoardCommand(int id) {
        SerialCommandProcessor.sendCommand(new SerialCommand(id));
    }

    /**
     * Like the other board actions below, this sends one id-only command, asks for no confirmation
     * and is enabled only while connected.
     */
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
        // Sends the encoder offset calibration command.
        sendBoardCommand(SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4);
    }

    @Action(enabledProperty = "connected")
    public void calibrateEncoderFieldOffset() {
        sendBoardCommand(SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4);
    }

    @Action(enabledProperty = "connected")
    public void motorsOn() {
        // Sent at once, with no confirmation and no local state change.
        sendBoardCommand(SerialCommand.CMD_MOTORS_ON);
    }

    @Action(enabledProperty = "connected")
    public void motorsOff() {
        sendBoardCommand(SerialCommand.CMD_MOTORS_OFF);
    }

    @Action(enabledProperty = "connected")
    public void resetBoard() {
        // Only the command is sent; the port and the connect state here are left as they are.
        sendBoardCommand(SerialCommand.CMD_RESET);
    }

    @Action(enabledProperty = "connected")
    public void boardState() {
        sendBoardCommand(SerialCommand.CMD_SYSTEM_STATE);
    }

    @Action(enabledProperty = "connected")
    public void readParams() {
        // Unwritten tab edits are not applied first, and updateBoardParams, which shows params
        // after they change, loads the tabs without applying them, so such edits are lost.
        SerialCommandProcessor.readAllParams(-1);
    }

    @Action(enabledProperty = "connected")
    public void writeParams() {
        try {
            // The edits are applied to a clone, so the current params keep their values while the
            // write is under way.
            BoardParams params = BoardParams.getCurParams().clone();
            applyControls(params);
            SerialCommandProcessor.writeAllParams(params, -1);
        } catch (CloneNotSupportedException e) {
            // Cloning failure is only logged and nothing is written.
            logger.error(e.toString());
        }
    }

    @Action(enabledProperty = "profileNamesEditable")
    public void renameProfile() {
        // The dialog starts with the current name; Cancel returns null and does nothing, any other
        // input is trimmed first.
        int profile = BoardParams.getCurParams().curProfile;
        String name = JOptionPane.showInputDialog(getFrame(), getResourceMap().getString("renameProfile.message"),
                getProfileName(profile));
        if (name != null) renameProfile(profile, name.trim());
    }

    /**
     * Names the profile on the board; a name the board cannot take shows the error and sends
     * nothing.
     */
    public void renameProfile(int profile, String name) {
        BoardInfo info = BoardInfo.getBoardInfo();
        // Does nothing unless the board reports that it can store profile names.
        if (info == null || !info.canSaveProfileNames()) return;
        String oldName = info.profileNames[profile];
        // The board info's name changes first because the command is built from it.
        info.setProfileName(profile, name);
        try {
            SerialCommand cmd = info.formatProfileNamesCmd();
            // The params get the new name only once the command has been built, so a failure while
            // building leaves them unchanged.
            BoardParams.getCurParams().setProfileName(profile, name);
            SerialCommandProcessor.sendCommand(cmd);
            updateProfileNames();
        } catch (Exception e) {
            // On any failure the board info gets the old name back and the error is shown.
            info.setProfileName(profile, oldName);
            showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
        }
    }

    @Action(enabledProperty = "connected")
    public void useDefaults() {
        // Confirms with the shown profile's name; only Yes sends the request, for that profile.
        int profile = BoardParams.getCurParams().curProfile;
        if (JOptionPane.showConfirmDialog(getFrame(), getResourceMap().getString("useDefaults.confirm", getProfileName(profile)),
                getResourceMap().getString("messageDialog.confirm.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            SerialCommandProcessor.useDefaults(profile);
        }
    }

    /** The XStream form of saved configurations, limited to the program's own types. */
    private static XStream getXStream() {
        // A new instance per call, set up from BoardParamsSavedData's annotations.
        XStream xstream = new XStream();
        xstream.processAnnotations(BoardParamsSavedData.class);
        // "**" also matches subpackages; XStream refuses to build types outside its allow list
        // when reading a file.
        xstream.allowTypesByWildcard(new String[] {"sbgc.object.**"});
        return xstream;
    }

    /**
     * Asks for a file in the remembered folder (the working directory's folder by default),
     * remembering the chosen file's folder; null when the user cancels.
     */
    private File chooseFile(String settingName, String defaultFolder, boolean save) {
        // The remembered folder, or the default when none is stored.
        File folder = new File(Settings.get(settingName, defaultFolder));
        // Created when missing so the chooser opens in it rather than somewhere else.
        folder.mkdirs();
        JFileChooser chooser = new JFileChooser(folder);
        int res = save ? chooser.showSaveDialog(getFrame()) : chooser.showOpenDialog(getFrame());
        // Any result other than approve, such as cancel or an error, returns null.
        if (res != JFileChooser.APPROVE_OPTION) return null;
        // Stores the chosen file's parent folder, so choosing .../profiles/a.xml remembers
        // .../profiles for the next dialog.
        Settings.set(settingName, chooser.getSelectedFile().getAbsoluteFile().getParent());
        Settings.save();
        return chooser.getSelectedFile();
    }

    /**
     * Profile and EEPROM backup files both use this folder, by default the profiles folder under
     * the working directory.
     */
    private File chooseProfileFile(boolean save) {
        try {
            return chooseFile(Settings.LAST_USED_PROFILES_DIRECTORY,
                    Settings.getWorkingDirectory() + File.separator + Settings.PROFILES_DIRECTORY, save);
        } catch (IOException e) {
            // A failure to find the working directory is logged and treated like a cancel.
            logger.error(e.toString());
            return null;
        }
    }

    @Action
    public void saveProfile() {
        File f = chooseProfileFile(true);
        // Saves only the shown profile with the general params.
        if (f != null) saveProfiles(f, false);
    }

    @Action
    public void saveAllProfiles() {
        File f = chooseProfileFile(true);
        // Saves every profile.
        if (f != null) saveProfiles(f, true);
    }

    /**
     * Saves what the tabs show: the shown profile, or all profiles, with the general params.
     */
    public void saveProfiles(File f, boolean all) {
        try {
            // Tab edits go into a clone, so the file gets them while the current params stay as
            // they were.
            BoardParams params = BoardParams.getCurParams().clone();
            applyControls(params);
            // Passes -1 when all profiles are saved and curProfile otherwise, with the board info.
            BoardParamsSavedData data = new BoardParamsSavedData(params, all ? -1 : params.curProfile, BoardInfo.getBoardInfo());
            FileUtil.save(f.getPath(), getXStream().toXML(data));
            updateStatus(getResourceMap().getString("status.profile_saved", f.getName()));
        } catch (Exception e) {
            // Any failure, from cloning to writing the file, is logged and shown.
            logger.error(e.toString());
            showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
        }
    }

    @Action
    public void loadProfile() {
        File f = chooseProfileFile(false);
        // Only files chosen in the dialog are loaded; Cancel does nothing.
        if (f != null) loadProfile(f);
    }

    /**
     * Joins a saved configuration into the current params, a single profile into the shown one,
     * and shows them; a file that is not a saved configuration changes nothing.
     */
    public void loadProfile(File f) {
        try {
            // Reads the whole file as XStream XML; types outside the allow list or bad XML throw
            // and are caught below.
            Object data = getXStream().fromXML(f);
            if (!(data instanceof BoardParamsSavedData))
                throw new Exception(getResourceMap().getString("error.not_saved_configuration", f.getName()));
            // The join works on a clone holding the tab edits, and the current params are replaced
            // only after it succeeds.
            BoardParams current = BoardParams.getCurParams().clone();
            applyControls(current);
            // The shown profile is the target, so a single saved profile goes into the one
            // currently shown.
            BoardParams.setCurParams(((BoardParamsSavedData) data).join(current, current.curProfile));
            // The result is shown on the tabs only; nothing is sent to the board until Write.
            updateControls();
            updateStatus(getResourceMap().getString("status.profile_loaded", f.getName()));
        } catch (Exception e) {
            // Any failure leaves the current params as they were and is shown under the
            // not-a-saved-configuration text.
            logger.error(e.toString());
            showErrorMessage(getResourceMap().getString("error.not_saved_configuration", f.getName()) + "\n" + e.getMessage(),
                    getResourceMap().getString("messageDialog.error.title"));
        }
    }

    @Action(enabledProperty = "connected")
    public void backupEEPROM() {
        // Backups use the same folder and chooser as profile files.
        File f = chooseProfileFile(true);
        if (f != null) backupEEPROM(f);
    }

    /** Reads the board's EEPROM in a worker thread and saves it as a backup file. */
    public void backupEEPROM(final File f) {
        // Reading the EEPROM runs in its own thread, so the window stays responsive and the Cancel
        // button can be used.
        new Thread("EEPROMBackup") {
            @Override
            public void run() {
                progressStart(getResourceMap().getString("status.reading_EEPROM"), true);
                try {
                    // This view is passed so that the read can report progress through
                    // onProgressChange.
                    byte[] data = SerialCommandProcessor.readEEPROM(CallaLinView.this);
                    FileUtil.saveBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, f, data);
                    // The status goes through ErrorInfo rather than updateStatus, since this runs
                    // off the event thread.
                    ErrorInfo.updateStatus(getResourceMap().getString("status.EEPROM_saved", f.getName()));
                } catch (Exception e) {
                    showErrorLater(e.getMessage());
                } finally {
                    // Runs on every path, so the progress bar is hidden after both success and
                    // failure.
                    progressFinish();
                }
            }
        }.start();
    }

    @Action(enabledProperty = "connected")
    public void restoreEEPROM() {
        File f = chooseProfileFile(false);
        if (f != null) restoreEEPROM(f);
    }

    /**
     * Writes a backup file into the board's EEPROM in a worker thread, then reads the params
     * again; a file that is not a backup shows the error and writes nothing.
     */
    public void restoreEEPROM(File f) {
        final byte[] data;
        // The file is read on the calling thread, so a bad file shows its error at once and no
        // thread is started.
        try {
            data = FileUtil.readBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, f);
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
            return;
        }
        // A null result stops silently with nothing written.
        if (data == null) return;
        new Thread("EEPROMRestore") {
            @Override
            public void run() {
                progressStart(getResourceMap().getString("status.writing_EEPROM"), true);
                try {
                    SerialCommandProcessor.writeEEPROM(data, CallaLinView.this);
                    ErrorInfo.updateStatus(getResourceMap().getString("status.EEPROM_restored"));
                } catch (Exception e) {
                    showErrorLater(e.getMessage());
                    // After a failed write the params are not read again; the finally block still
                    // hides the progress bar.
                    return;
                } finally {
                    progressFinish();
                }
                // Reached only after a successful write, so the window picks up the params the
                // restored image holds.
                SerialCommandProcessor.readAllParams(-1);
            }
        }.start();
    }

    /**
     * Queues an error dialog on the event thread for callers on worker threads.
     */
    private void showErrorLater(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showErrorMessage(message, getResourceMap().getString("messageDialog.error.title"));
            }
        });
    }

    @Action(enabledProperty = "connected")
    public void checkVersions() {
        // Runs in its own thread because the version check and the signature wait both block.
        new Thread("VersionCheck") {
            @Override
            public void run() {
                checkVersionsAndSign();
            }
        }.start();
    }

    /**
     * Asks the update server for the firmware versions, then has the board sign the session the
     * server issued, so a download can be authorised.
     */
    void checkVersionsAndSign() {
        try {
            // The check reports through onStartCheck, onLatestFirmwareVersion, onVersionsLoaded
            // and the other listener callbacks in this class before it returns.
            VersionCheckerFactory.checkAndWait(this);
            // The session is read from the settings once the check has finished.
            String session = Settings.get(Settings.TEMPORARY_SESSION);
            SerialCommand cmd = SerialCommand.getCommandSignMessage(session, SerialCommand.SIGN_TYPE_FIRMWARE_UPDATE);
            // If no signature reply arrives within the 3000 limit passed to waitFor, the step
            // fails with the no-signature error.
            if (!CommandResponseListener.waitFor(cmd, SerialCommand.CMD_SIGN_MESSAGE, 3000))
                throw new Exception(getResourceMap().getString("error.no_signature"));
            // The board's signature is stored and saved for a later download.
            Settings.set(Settings.TEMPORARY_SIGNATURE, SerialCommandSignMessageImpl.getLastSignMessageResult().getSign());
            Settings.save();
            ErrorInfo.updateStatus(getResourceMap().getString("status.versions_checked"));
        } catch (Exception e) {
            logger.error(e.toString());
            // Every failure, including a missing signature, is shown wrapped in the version-check
            // error text.
            showErrorLater(getResourceMap().getString("error.version_check", e.getMessage()));
        }
    }

    public void onStartCheck() {
        // Goes through ErrorInfo since this may run off the event thread.
        ErrorInfo.updateStatus(getResourceMap().getString("status.checking_versions"));
    }

    public void onEndCheck() {
        // Written to the upgrade log, not the status line.
        info(getResourceMap().getString("status.check_finished"));
    }

    public void onLatestFirmwareVersion(final IVersion version) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The label is set on the event thread, since the checker calls this from its own
                // thread.
                jLabelLatestVersion.setText(version.toString());
            }
        });
    }

    public void onLatestGuiVersion(IVersion version) {
        // The latest program version is only written to the upgrade log.
        info(getResourceMap().getString("upgrade.latest_gui", version.toString()));
    }

    public void onVersionsLoaded(final ArrayList<IFirmwareInfo> listFirmware) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A fresh model each time; selecting its first entry fires the combo's action
                // event, which shows that entry's description.
                ComboBoxModelReferenceImpl model = new ComboBoxModelReferenceImpl(new ArrayList<IReferenceItem>(listFirmware));
                jComboBoxVersions.setModel(model);
                if (model.getSize() > 0) jComboBoxVersions.setSelectedIndex(0);
            }
        });
    }

    private void jComboBoxVersionsActionPerformed(java.awt.event.ActionEvent evt) {
        // Shows the chosen firmware's description, or empty text for no selection or an entry that
        // is not firmware info.
        Object item = jComboBoxVersions.getSelectedItem();
        jTextAreaDescription.setText(item instanceof IFirmwareInfo ? ((IFirmwareInfo) item).getDescription() : "");
        // Scrolls the description back to its start.
        jTextAreaDescription.setCaretPosition(0);
    }

    @Action(enabledProperty = "connected")
    public void upgradeFirmware() {
        Object item = jComboBoxVersions.getSelectedItem();
        // With no firmware chosen nothing happens; otherwise the version is downloaded, since no
        // file is given.
        if (item instanceof IFirmwareInfo) {
            startUpgrade(((IFirmwareInfo) item).getVersion(), ((IFirmwareInfo) item).getVersionId(), null);
        }
    }

    @Action(enabledProperty = "connected")
    public void flashFile() {
        // Starts in the remembered firmware folder, or the current directory by default, showing
        // .bin files.
        JFileChooser chooser = new JFileChooser(Settings.get(Settings.LAST_USED_FIRMWARE_DIRECTORY, "."));
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("*.bin", "bin"));
        if (chooser.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
            Settings.set(Settings.LAST_USED_FIRMWARE_DIRECTORY, chooser.getSelectedFile().getAbsoluteFile().getParent());
            Settings.save();
            // Version and version id are 0 here; the chosen file is what gets written.
            startUpgrade(0, 0, chooser.getSelectedFile());
        }
    }

    /**
     * Disconnects and writes the firmware, downloading the given version when no file is given;
     * the end is reported by onFirmwareUpgradeEnd.
     */
    void startUpgrade(int version, int versionId, File file) {
        // The board info and port name are taken before disconnect, which clears the board info.
        BoardInfo info = BoardInfo.getBoardInfo();
        String port = SerialPortService.getLatestPortName();
        disconnect();
        jTextAreaUpgradeLog.setText("");
        // Not cancelable: the Cancel button stays hidden for the whole upgrade.
        progressStart(getResourceMap().getString("status.upgrading"), false);
        // This view serves as the upgrade, status and log listener; the upgrader runs on its own
        // and ends with onFirmwareUpgradeEnd.
        new FirmwareUpgraderImpl(info, version, versionId, port, this, this, this, file, CallaLinApp.getResourceMap()).start();
    }

    public void onFirmwareUpgradeEnd(final Exception e) {
        // Runs on the event thread, since the upgrader may report from its own.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressFinish();
                // A null exception means success and brings an information dialog; otherwise the
                // message goes to the upgrade log and an error dialog.
                if (e == null) {
                    updateStatus(getResourceMap().getString("status.upgraded"));
                    JOptionPane.showMessageDialog(getFrame(), getResourceMap().getString("upgrade.done"),
                            getResourceMap().getString("upgradeFirmware.Action.text"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    error(e.getMessage());
                    showErrorMessage(e.getMessage(), getResourceMap().getString("messageDialog.error.title"));
                }
                // Reconnects to the last used port after both success and failure, with errors
                // shown in a dialog.
                connect(SerialPortService.getLatestPortName(), false);
            }
        });
    }

    public void onStatusChange(String status) {
        // Status from the upgrader goes through ErrorInfo, which can be called from any thread.
        ErrorInfo.updateStatus(status);
    }

    /**
     * Adds one line to the upgrade log on the event thread, with the level text in front.
     */
    private void upgradeLog(final String level, final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jTextAreaUpgradeLog.append(level + message + "\n");
            }
        });
    }

    public void trace(String message) {
        // Trace, debug and info lines carry no prefix; only warnings and errors are marked.
        upgradeLog("", message);
    }

    public void debug(String message) {
        upgradeLog("", message);
    }

    public void info(String message) {
        upgradeLog("", message);
    }

    public void warn(String message) {
        // Marked "WARNING: " in the upgrade log.
        upgradeLog("WARNING: ", message);
    }

    public void error(String message) {
        // Marked "ERROR: " in the upgrade log.
        upgradeLog("ERROR: ", message);
    }

    private void jComboBoxProfileActionPerformed(java.awt.event.ActionEvent evt) {
        // Ignored while the combo is being rebuilt, and when there is no selection (index -1).
        if (updateControlsMode || jComboBoxProfile.getSelectedIndex() < 0) return;
        BoardParams params = BoardParams.getCurParams();
        // The edits are applied while curProfile still names the old profile, so switching from
        // profile 1 to 2 stores the tab edits in profile 1 before profile 2 is loaded.
        applyControls(params);
        params.curProfile = jComboBoxProfile.getSelectedIndex();
        updateControls();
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
        jButtonRead = new javax.swing.JButton();
        jButtonWrite = new javax.swing.JButton();
        jTabbedPane = new javax.swing.JTabbedPane();
        jPanelUpgrade = new javax.swing.JPanel();
        jButtonCheckVersions = new javax.swing.JButton();
        jLabelLatestVersionTitle = new javax.swing.JLabel();
        jLabelLatestVersion = new javax.swing.JLabel();
        jLabelVersions = new javax.swing.JLabel();
        jComboBoxVersions = new javax.swing.JComboBox();
        jScrollPaneDescription = new javax.swing.JScrollPane();
        jTextAreaDescription = new javax.swing.JTextArea();
        jButtonUpgrade = new javax.swing.JButton();
        jButtonFlashFile = new javax.swing.JButton();
        jScrollPaneUpgradeLog = new javax.swing.JScrollPane();
        jTextAreaUpgradeLog = new javax.swing.JTextArea();
        jScrollPaneDebug = new javax.swing.JScrollPane();
        jTextAreaDebug = new javax.swing.JTextArea();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        jMenuItemSaveProfile = new javax.swing.JMenuItem();
        jMenuItemSaveAllProfiles = new javax.swing.JMenuItem();
        jMenuItemLoadProfile = new javax.swing.JMenuItem();
        jSeparatorFile1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemBackupEEPROM = new javax.swing.JMenuItem();
        jMenuItemRestoreEEPROM = new javax.swing.JMenuItem();
        jSeparatorFile2 = new javax.swing.JPopupMenu.Separator();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        jMenuItemRenameProfile = new javax.swing.JMenuItem();
        jMenuItemUseDefaults = new javax.swing.JMenuItem();
        jSeparatorBoard0 = new javax.swing.JPopupMenu.Separator();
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
        jSeparatorBoard3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemAutoPID = new javax.swing.JMenuItem();
        jMenuItemSystemTest = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        jLabelStatus = new javax.swing.JLabel();
        jLabelError = new javax.swing.JLabel();
        jProgressBar = new javax.swing.JProgressBar();
        jButtonProgressCancel = new javax.swing.JButton();

        // Texts, colours and titles below come from this view's resource map.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(CallaLinView.class);
        // Actions are found by the names of this view's @Action methods, so a key must match its
        // method's name; an action's enabled state follows its enabledProperty.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(CallaLinView.class, this);

        mainPanel.setName("mainPanel"); // NOI18N
        // The main panel uses absolute positions, and its preferred size gives the window its
        // starting size.
        mainPanel.setPreferredSize(new java.awt.Dimension(900, 600));
        mainPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelPort.setText(resourceMap.getString("jLabelPort.text")); // NOI18N
        jLabelPort.setName("jLabelPort"); // NOI18N
        mainPanel.add(jLabelPort, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 14, -1, -1));

        // Editable so that a port not found by the scan can be typed in.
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
        // Switching profile runs jComboBoxProfileActionPerformed; it is also fired by model
        // changes, which updateControlsMode screens out.
        jComboBoxProfile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxProfileActionPerformed(evt);
            }
        });
        mainPanel.add(jComboBoxProfile, new org.netbeans.lib.awtextra.AbsoluteConstraints(670, 40, 220, -1));

        jButtonRead.setAction(actionMap.get("readParams")); // NOI18N
        jButtonRead.setName("jButtonRead"); // NOI18N
        mainPanel.add(jButtonRead, new org.netbeans.lib.awtextra.AbsoluteConstraints(690, 10, 95, -1));

        jButtonWrite.setAction(actionMap.get("writeParams")); // NOI18N
        jButtonWrite.setName("jButtonWrite"); // NOI18N
        mainPanel.add(jButtonWrite, new org.netbeans.lib.awtextra.AbsoluteConstraints(795, 10, 95, -1));

        // Only Upgrade and Debug are added here; the constructor puts the five parameter tabs in
        // front of them.
        jTabbedPane.setName("jTabbedPane"); // NOI18N

        jPanelUpgrade.setName("jPanelUpgrade"); // NOI18N
        jPanelUpgrade.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jButtonCheckVersions.setAction(actionMap.get("checkVersions")); // NOI18N
        jButtonCheckVersions.setName("jButtonCheckVersions"); // NOI18N
        jPanelUpgrade.add(jButtonCheckVersions, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 160, -1));

        jLabelLatestVersionTitle.setText(resourceMap.getString("jLabelLatestVersionTitle.text")); // NOI18N
        jLabelLatestVersionTitle.setName("jLabelLatestVersionTitle"); // NOI18N
        jPanelUpgrade.add(jLabelLatestVersionTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 14, -1, -1));

        jLabelLatestVersion.setName("jLabelLatestVersion"); // NOI18N
        jPanelUpgrade.add(jLabelLatestVersion, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 14, 150, -1));

        jLabelVersions.setText(resourceMap.getString("jLabelVersions.text")); // NOI18N
        jLabelVersions.setName("jLabelVersions"); // NOI18N
        jPanelUpgrade.add(jLabelVersions, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, -1, -1));

        jComboBoxVersions.setName("jComboBoxVersions"); // NOI18N
        // Selection changes show the chosen firmware's description.
        jComboBoxVersions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxVersionsActionPerformed(evt);
            }
        });
        jPanelUpgrade.add(jComboBoxVersions, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 46, 350, -1));

        // A read-only description area that wraps at word boundaries.
        jTextAreaDescription.setEditable(false);
        jTextAreaDescription.setLineWrap(true);
        jTextAreaDescription.setWrapStyleWord(true);
        jTextAreaDescription.setName("jTextAreaDescription"); // NOI18N
        jScrollPaneDescription.setViewportView(jTextAreaDescription);
        jScrollPaneDescription.setName("jScrollPaneDescription"); // NOI18N
        jPanelUpgrade.add(jScrollPaneDescription, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 460, 140));

        jButtonUpgrade.setAction(actionMap.get("upgradeFirmware")); // NOI18N
        jButtonUpgrade.setName("jButtonUpgrade"); // NOI18N
        jPanelUpgrade.add(jButtonUpgrade, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 160, -1));

        jButtonFlashFile.setAction(actionMap.get("flashFile")); // NOI18N
        jButtonFlashFile.setName("jButtonFlashFile"); // NOI18N
        jPanelUpgrade.add(jButtonFlashFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 230, 160, -1));

        // Read-only upgrade log, filled by upgradeLog and cleared at each upgrade start.
        jTextAreaUpgradeLog.setEditable(false);
        jTextAreaUpgradeLog.setName("jTextAreaUpgradeLog"); // NOI18N
        jScrollPaneUpgradeLog.setViewportView(jTextAreaUpgradeLog);
        jScrollPaneUpgradeLog.setName("jScrollPaneUpgradeLog"); // NOI18N
        jPanelUpgrade.add(jScrollPaneUpgradeLog, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 10, 370, 450));

        jTabbedPane.addTab(resourceMap.getString("jPanelUpgrade.TabConstraints.tabTitle"), jPanelUpgrade); // NOI18N

        jScrollPaneDebug.setName("jScrollPaneDebug"); // NOI18N

        // Read-only debug area, filled by debugMessage.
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

        jMenuItemSaveProfile.setAction(actionMap.get("saveProfile")); // NOI18N
        jMenuItemSaveProfile.setName("jMenuItemSaveProfile"); // NOI18N
        fileMenu.add(jMenuItemSaveProfile);

        jMenuItemSaveAllProfiles.setAction(actionMap.get("saveAllProfiles")); // NOI18N
        jMenuItemSaveAllProfiles.setName("jMenuItemSaveAllProfiles"); // NOI18N
        fileMenu.add(jMenuItemSaveAllProfiles);

        jMenuItemLoadProfile.setAction(actionMap.get("loadProfile")); // NOI18N
        jMenuItemLoadProfile.setName("jMenuItemLoadProfile"); // NOI18N
        fileMenu.add(jMenuItemLoadProfile);

        jSeparatorFile1.setName("jSeparatorFile1"); // NOI18N
        fileMenu.add(jSeparatorFile1);

        jMenuItemBackupEEPROM.setAction(actionMap.get("backupEEPROM")); // NOI18N
        jMenuItemBackupEEPROM.setName("jMenuItemBackupEEPROM"); // NOI18N
        fileMenu.add(jMenuItemBackupEEPROM);

        jMenuItemRestoreEEPROM.setAction(actionMap.get("restoreEEPROM")); // NOI18N
        jMenuItemRestoreEEPROM.setName("jMenuItemRestoreEEPROM"); // NOI18N
        fileMenu.add(jMenuItemRestoreEEPROM);

        jSeparatorFile2.setName("jSeparatorFile2"); // NOI18N
        fileMenu.add(jSeparatorFile2);

        // "quit" is the application framework's own exit action, reached through the action map's
        // parent chain.
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        boardMenu.setText(resourceMap.getString("boardMenu.text")); // NOI18N
        boardMenu.setName("boardMenu"); // NOI18N

        // Enabled by profileNamesEditable rather than connected.
        jMenuItemRenameProfile.setAction(actionMap.get("renameProfile")); // NOI18N
        jMenuItemRenameProfile.setName("jMenuItemRenameProfile"); // NOI18N
        boardMenu.add(jMenuItemRenameProfile);

        jMenuItemUseDefaults.setAction(actionMap.get("useDefaults")); // NOI18N
        jMenuItemUseDefaults.setName("jMenuItemUseDefaults"); // NOI18N
        boardMenu.add(jMenuItemUseDefaults);

        jSeparatorBoard0.setName("jSeparatorBoard0"); // NOI18N
        boardMenu.add(jSeparatorBoard0);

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

        jSeparatorBoard3.setName("jSeparatorBoard3"); // NOI18N
        boardMenu.add(jSeparatorBoard3);

        jMenuItemAutoPID.setAction(actionMap.get("autoPID")); // NOI18N
        jMenuItemAutoPID.setName("jMenuItemAutoPID"); // NOI18N
        boardMenu.add(jMenuItemAutoPID);

        jMenuItemSystemTest.setAction(actionMap.get("systemTest")); // NOI18N
        jMenuItemSystemTest.setName("jMenuItemSystemTest"); // NOI18N
        boardMenu.add(jMenuItemSystemTest);

        menuBar.add(boardMenu);

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setPreferredSize(new java.awt.Dimension(900, 26));
        statusPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelStatus.setName("jLabelStatus"); // NOI18N
        statusPanel.add(jLabelStatus, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 4, 420, -1));

        // The error label's colour is taken from the resource map.
        jLabelError.setForeground(resourceMap.getColor("jLabelError.foreground")); // NOI18N
        jLabelError.setName("jLabelError"); // NOI18N
        statusPanel.add(jLabelError, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 4, 240, -1));

        // The bar draws its percentage as text.
        jProgressBar.setStringPainted(true);
        jProgressBar.setName("jProgressBar"); // NOI18N
        statusPanel.add(jProgressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(690, 4, 110, -1));

        // Bound to progressCancel; progressStart and progressFinish show and hide it.
        jButtonProgressCancel.setAction(actionMap.get("progressCancel")); // NOI18N
        jButtonProgressCancel.setName("jButtonProgressCancel"); // NOI18N
        statusPanel.add(jButtonProgressCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(805, 1, 85, 22));

        setComponent(mainPanel);
        setMenuBar(menuBar);
        // The three parts are handed to the frame view: content, menus and status bar.
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonConnect;
    private javax.swing.JButton jButtonDisconnect;
    private javax.swing.JButton jButtonCheckVersions;
    private javax.swing.JButton jButtonFlashFile;
    private javax.swing.JButton jButtonUpgrade;
    /**
     * Its model is replaced on each version load.
     */
    private javax.swing.JComboBox jComboBoxVersions;
    private javax.swing.JLabel jLabelLatestVersion;
    private javax.swing.JLabel jLabelLatestVersionTitle;
    private javax.swing.JLabel jLabelVersions;
    private javax.swing.JPanel jPanelUpgrade;
    private javax.swing.JScrollPane jScrollPaneDescription;
    private javax.swing.JScrollPane jScrollPaneUpgradeLog;
    private javax.swing.JTextArea jTextAreaDescription;
    /**
     * Cleared by startUpgrade and appended to only through upgradeLog.
     */
    private javax.swing.JTextArea jTextAreaUpgradeLog;
    private javax.swing.JButton jButtonRead;
    private javax.swing.JButton jButtonWrite;
    private javax.swing.JMenuItem jMenuItemBackupEEPROM;
    private javax.swing.JMenuItem jMenuItemLoadProfile;
    private javax.swing.JMenuItem jMenuItemRenameProfile;
    private javax.swing.JMenuItem jMenuItemRestoreEEPROM;
    private javax.swing.JMenuItem jMenuItemSaveAllProfiles;
    private javax.swing.JMenuItem jMenuItemSaveProfile;
    private javax.swing.JMenuItem jMenuItemUseDefaults;
    private javax.swing.JPopupMenu.Separator jSeparatorBoard0;
    private javax.swing.JPopupMenu.Separator jSeparatorFile1;
    private javax.swing.JPopupMenu.Separator jSeparatorFile2;
    /**
     * Visible only during a cancelable progress and disabled after one click.
     */
    private javax.swing.JButton jButtonProgressCancel;
    private javax.swing.JComboBox jComboBoxPort;
    /**
     * Rebuilt by updateProfileNames; its index always mirrors curProfile once a rebuild finishes
     * within range.
     */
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
    /**
     * Written by updateStatus.
     */
    private javax.swing.JLabel jLabelStatus;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JScrollPane jScrollPaneDebug;
    /**
     * Holds the five inserted parameter tabs followed by Upgrade and Debug.
     */
    private javax.swing.JTabbedPane jTabbedPane;
    /**
     * Receives debugMessage output and keeps its caret at the end.
     */
    private javax.swing.JTextArea jTextAreaDebug;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu boardMenu;
    private javax.swing.JMenuItem jMenuItemBoardState;
    private javax.swing.JMenuItem jMenuItemAutoPID;
    private javax.swing.JMenuItem jMenuItemSystemTest;
    private javax.swing.JPopupMenu.Separator jSeparatorBoard3;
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
