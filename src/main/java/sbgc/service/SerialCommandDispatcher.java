/*
 * Routes each framed command from the board to the handler for its id. Handlers parse board info,
 * parameters, realtime data, debug variables and test results, update the status for
 * confirmations, or reconnect after a reset. Parsing runs on the calling thread, and UI updates
 * are posted to the Swing event thread. After the id-specific step, threads that registered a
 * CommandResponseListener for that id are woken; a confirmation counts for the id it confirms. One
 * shared instance holds the listener registry, and the boolean result tells the serial reader
 * whether dispatch finished without an exception.
 */
package sbgc.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.AutoPIDInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BodeTest;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.serial.command.SerialCommandSignMessageImpl;

import callalin.CallaLinApp;

public class SerialCommandDispatcher implements ICommandListener {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one listener registry.
     */
    private static SerialCommandDispatcher instance = new SerialCommandDispatcher();

    public static SerialCommandDispatcher getInstance() {
        return instance;
    }

    static final Logger logger = Logger.getLogger(SerialCommandDispatcher.class.getName());

    /**
     * Maps a command id to the listeners waiting for it. The copy-on-write lists let
     * serialCommandEvent iterate without locking while other threads add or remove listeners.
     */
    private final ConcurrentHashMap<Integer,
                CopyOnWriteArrayList<CommandResponseListener>> listeners
                = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>>();

    /**
     * Locking the whole map makes the look-up-then-create step atomic, so two threads adding for
     * the same new id cannot each create a list and lose one listener. Adding the same listener
     * twice stores it twice, and it is then fired twice per command.
     */
    public void addResponseListener(CommandResponseListener listener) {
        synchronized (listeners) {
            CopyOnWriteArrayList<CommandResponseListener> commandListeners = null;
            if (listeners.get(listener.getCommandId()) != null) {
                commandListeners = listeners.get(listener.getCommandId());
            } else {
                commandListeners = new CopyOnWriteArrayList<CommandResponseListener>();
                listeners.put(listener.getCommandId(), commandListeners);
            }
            commandListeners.add(listener);
        }
    }

    /**
     * Removes one occurrence of the listener. The list for its id stays in the map even when it
     * becomes empty, so later commands with that id still pass the containsKey test and iterate an
     * empty list.
     */
    public void removeResponseListener(CommandResponseListener listener) {
        synchronized (listeners) {
            if (listeners.get(listener.getCommandId()) != null) {
                CopyOnWriteArrayList<CommandResponseListener> commandListeners
                        = listeners.get(listener.getCommandId());
                commandListeners.remove(listener);
            }
        }
    }

    /**
     * Runs the id-specific handling, then fires listeners, then feeds the debug view. Ids without
     * a case fall to the empty default and still return true. False is returned only when a
     * handler throws, and in that case no listeners fire for this command.
     */
    public boolean serialCommandEvent(final SerialCommand cmd) {
        // Key used for listener look-up. The CMD_CONFIRM branch replaces it with the confirmed id,
        // so a thread waiting for a command it sent is woken by the board's confirmation of it.
        int commandIdForListener = cmd.id;
        try {
            switch (cmd.id) {

                case SerialCommand.CMD_BOARD_INFO_3:
                case SerialCommand.CMD_BOARD_INFO: {
                    BoardInfo info = BoardInfo.getBoardInfo();
                    // CMD_BOARD_INFO is always parsed. CMD_BOARD_INFO_3 is parsed only if the
                    // current board info already reports version 30 or more; otherwise that reply
                    // is ignored.
                    if (cmd.id == SerialCommand.CMD_BOARD_INFO ||
                            (info != null && info.boardVer >= 30)) {
                        info = BoardInfo.parse(cmd);
                        logger.info(info.toString());
                        // For a version-30 board the first reply only triggers a CMD_BOARD_INFO_3
                        // request, and the main view is refreshed once that second reply is
                        // handled; older boards refresh right after the first reply. Example:
                        // boardVer 30 from CMD_BOARD_INFO sends the request, and the later
                        // CMD_BOARD_INFO_3, once parsed, takes the else branch because its id
                        // differs.
                        if (info.boardVer >= 30 && cmd.id == SerialCommand.CMD_BOARD_INFO){
                            SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_BOARD_INFO_3));
                        }else{
                            try{
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        CallaLinApp.mainView.updateBoardInfo();
                                    }
                                });
                            }catch(Exception ignore){}
                        }
                    }
                }
                break;

                // All four parameter-block replies share one handler, which passes them to an
                // active reader thread or parses them into the current parameters.
                case SerialCommand.CMD_READ_PARAMS_3:
                case SerialCommand.CMD_READ_PARAMS_EXT:
                case SerialCommand.CMD_READ_ADJ_VARS_CFG:
                case SerialCommand.CMD_READ_PARAMS:
                    SerialCommandProcessor.onReadParamsCmd(cmd);
                    break;

                case SerialCommand.CMD_REALTIME_DATA_3:
                case SerialCommand.CMD_REALTIME_DATA_4:
                case SerialCommand.CMD_REALTIME_DATA:
                    RealtimeData.parse(cmd);
                    break;

                case SerialCommand.CMD_READ_PROFILE_NAMES:
                    // Profile names arriving before any board info are dropped, since there is no
                    // object to store them in.
                    if (BoardInfo.getBoardInfo() != null) {
                        BoardInfo.getBoardInfo().parseProfileNames(cmd);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                CallaLinApp.mainView.updateProfileNames();
                            }
                        });
                    }
                    break;

                case SerialCommand.CMD_AUTO_PID:
                    // Parsed here on the serial thread; the final local lets the Runnable carry
                    // the result to the event thread.
                    final AutoPIDInfo autoPidInfo = AutoPIDInfo.parse(cmd);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            CallaLinApp.mainView.updateAutoPIDInfo(autoPidInfo);
                        }
                    });
                    break;
                case SerialCommand.CMD_BODE_TEST_START_STOP:
                    BodeTest.parse_stop(cmd);
                    break;

                case SerialCommand.CMD_BODE_TEST_DATA:
                    BodeTest.parse_data(cmd);
                    break;

                case SerialCommand.CMD_ADJ_VARS_STATE:
                    RealtimeData.parseCmdAdjVarsState(cmd);
                    break;

                case SerialCommand.CMD_SIGN_MESSAGE:
                    logger.trace("Parsing sign message result...");
                    SerialCommandSignMessageImpl sign = SerialCommandSignMessageImpl.parse(cmd);
                    logger.trace(sign.toString());
                    break;

                // The payload is read strictly in this order: error word, assert line word, a
                // 32-byte file name, COM error word, then for each axis a type byte, four data
                // bytes and an error word, 59 bytes in all. Every field is read whatever its
                // value, so later offsets stay aligned.
                case SerialCommand.CMD_SYSTEM_STATE:
                    final StringBuffer buf = new StringBuffer(300);

                    int error = cmd.readWordUnsigned();
                    ErrorInfo.setBoardError(error);
                    buf.append("error:" + error + "\n");
                    buf.append("assert_line: " + cmd.readWordUnsigned() + "\n");
                    // NUL bytes become spaces before trimming, so a name that ends early inside
                    // the 32 bytes prints without trailing fill.
                    buf.append("assert_file: " + new String(cmd.readBytes(32), "US-ASCII").replace('\0', ' ').trim() + "\n");
                    buf.append("COM errors: " + cmd.readWordUnsigned() + "\n");

                    for (int axis = 0; axis < 3; axis++) {
                        String name = "Encoder[" + BoardParams.axisName[axis] + "]";
                        int type = cmd.readByte();
                        // A type index past the end of the name table is printed as a number
                        // marked UNKNOWN rather than used as an index.
                        if (type < BoardParams.ENC_TYPE_NAMES.length){
                            buf.append(name + " type: " + BoardParams.ENC_TYPE_NAMES[type] + "\n");
                        }else {
                            buf.append(name + " type: " + type + " - UNKNOWN" + "\n");
                        }
                        int[] data = cmd.readByteArr(4);
                        // Only types 1 and 2 decode the four bytes: byte 0 is the magnitude, byte
                        // 2 the auto-gain and byte 1 holds status bits. The bits are tested in the
                        // order 2, 8, 4, and only the first one set is reported. For example, a
                        // status of 12 has bits 8 and 4 set and prints the field-too-low message.
                        if (type == 2 || type == 1) {
                            buf.append(name + " magnitude: " + data[0] + ", auto-gain: " + data[2] + "\n");
                            buf.append(name + " diagnostic: ");
                            if ((data[1] & 2) > 0) buf.append("CORDIC oferflow!");
                            else if ((data[1] & 8) > 0) buf.append("Magnetic field is too low!");
                            else if ((data[1] & 4) > 0) buf.append("Magnetic field is too high!");
                            else buf.append("no problems");
                            buf.append("\n");
                        }

                        buf.append(name + " errors: " + cmd.readWordUnsigned() + "\n");
                    }
                    // The report is built on the serial thread, and only the finished text is
                    // passed to the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            CallaLinApp.mainView.debugMessage(buf.toString());
                        }
                    });
                    break;

				case SerialCommand.CMD_RESET:
		            // Without stored board info, flag bit 0 counts as clear.
		            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.reset"));
	                // reconnect after the board reset unless the connection is still active and flag bit 0 is clear
	                BoardInfo boardInfo = BoardInfo.getBoardInfo();
	                if ((boardInfo != null && (boardInfo.connectionFlags & BoardInfo.CONNECTION_FLAG_USB) != 0)
			                || !CallaLinApp.mainView.isSerialCommunicationActive()) {
		                // Reconnecting runs on its own thread, so this dispatch returns without
		                // waiting for it.
		                new Thread() {
			                @Override
			                public void run() {
				                ConnectThread.reconnect( 3 * 1000);
			                }
		                }.start();
	                }
				break;

                case SerialCommand.CMD_CONFIRM:
                    // The confirmation payload starts with the id of the command being confirmed.
                    int confirmedId = cmd.readByte();
                    commandIdForListener = confirmedId;
                    logger.debug("Command c (" + confirmedId + ") confirmed.");

                    switch (confirmedId) {
                        case SerialCommand.CMD_WRITE_PARAMS_3:
                        case SerialCommand.CMD_WRITE_PARAMS_EXT:
                        case SerialCommand.CMD_WRITE_ADJ_VARS_CFG:
                        // Parameter write confirmations are passed, together with the confirmation
                        // command, to the writer thread if one has been created.
                        case SerialCommand.CMD_WRITE_PARAMS: {
                            SerialCommandProcessor.onWriteCmdConfirmation(confirmedId, cmd);
                            break;
                        }
                        // EEPROM writes set no status text; the confirmation still reaches any
                        // listeners registered for CMD_EEPROM_WRITE below.
                        case SerialCommand.CMD_EEPROM_WRITE:
                            break;

                        case SerialCommand.CMD_AUTO_PID:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.auto_pid_started"));
                            break;
                        case SerialCommand.CMD_CALIB_ACC:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.acc_calibration"));
                            break;
                        case SerialCommand.CMD_CALIB_EXT_GAIN:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.ext_gain_calibration"));
                            break;
                        case SerialCommand.CMD_CALIB_POLES:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.poles_calibration"));
                            break;
                        case SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4:
                        case SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.encoder_calibration"));
                            break;

                        case SerialCommand.CMD_CALIB_GYRO:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.gyro_calibration"));
                            break;
                        case SerialCommand.CMD_ACTIVATE:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.activation_sent"));
                            break;
                        case SerialCommand.CMD_WRITE_LICENSE: {
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.license_written"));
                        }
                        break;
                        case SerialCommand.CMD_MOTORS_ON:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.motors_on"));
                            break;
                        case SerialCommand.CMD_MOTORS_OFF:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.motors_off"));
                            break;
                        // Any other confirmed id shows the generic command-sent status.
                        default:
                            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.command_sent"));
                    }
                    break;

                case SerialCommand.CMD_DEBUG_VARS_INFO_3:
                    DebugVars.parseInfo(cmd);
                    break;

                case SerialCommand.CMD_DEBUG_VARS_3:
                    DebugVars.parse(cmd);
                    break;
                default:
            }

            // Also notify thread listeners which expect responses to this command:
            Integer key = commandIdForListener;
            // Each listener is fired under its own monitor and then notified, so a thread waiting
            // on that listener object wakes only after onCommandReceived has run. waitForReset
            // checks its flag under the same monitor.
            if (listeners.containsKey(key)) {
                logger.debug("Firing matched listeners...");
                CopyOnWriteArrayList<CommandResponseListener> matchedListeners = listeners.get(key);
                if (matchedListeners != null) {
                    for (CommandResponseListener listener : matchedListeners) {
                        synchronized (listener) {
                            listener.onCommandReceived(cmd);
                            listener.notifyAll();
                        }
                    }
                }
            }

            // Heavy-duty commands are left out of the debug view even in debug mode.
            if (CallaLinApp.debugMode && !cmd.isHeavyDutyCommand()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        CallaLinApp.mainView.debugSerialCommand(cmd);
                    }
                });
            }
            return true;
        } catch (IOException e) {
            logger.warn("Error dispatching command " + cmd.id + ": " + e.toString());
            ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

}
