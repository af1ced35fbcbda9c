/*
 * Moves SerialCommand frames between the program and a board over a serial port. sendCommand
 * writes outgoing frames under the port's lock. SerialReader frames incoming bytes, checks them
 * against header and data checksums and passes them to the command listener; a successful dispatch
 * refreshes the time behind isOnline. Data is only dispatched once setSerialPort has installed the
 * reader and setCommandListener has been called. Longer jobs pause realtime data and either hand
 * off to the parameter reader and writer threads or exchange EEPROM blocks one request and
 * response at a time.
 */
package sbgc.service;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.Log;

import callalin.CallaLinApp;

public class SerialCommandProcessor {
    /**
     * Receives every frame that passes both checksums. While it is null, valid frames are dropped
     * and the online time is not refreshed.
     */
    static ICommandListener commandListener = null;

    public static void setCommandListener(ICommandListener l) {
        commandListener = l;
    }

    static SerialPort serialPort = null;

    /**
     * Installs a fresh SerialReader as the port's only event listener, with a 500 ms receive
     * timeout. If any step throws, the field is reset to null, so sendCommand drops commands
     * instead of writing to a partly set-up port. Passing null likewise stops all sending.
     */
    public static void setSerialPort(SerialPort s) {
        serialPort = s;
        if (serialPort != null) {
            synchronized (serialPort) {
                try {
                    serialPort.enableReceiveTimeout(500);
                    serialPort.removeEventListener();
                    serialPort.addEventListener(new SerialReader(serialPort.getInputStream()));
                    serialPort.notifyOnDataAvailable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    serialPort = null;
                }
            }
        }
    }

    public static void sendCommand(SerialCommand cmd) {
        // Read once into a local so a concurrent setSerialPort cannot change the port between the
        // null check and the write. Locking the port keeps frames sent from different threads from
        // interleaving. With no port the command is silently dropped, and a write failure is
        // recorded as ERR_SERIAL_DATA_CORRUPTED.
        SerialPort port = serialPort;
        if (port != null) {
            synchronized (port) {
                try {
                    logger.info("Send command: " + cmd.toString());
                    port.getOutputStream().write(cmd.getBytes());
                    port.getOutputStream().flush();
                } catch (Exception e) {
                    ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                }
            }
        }
    }

    static final Logger logger = Logger.getLogger(SerialCommandProcessor.class.getName());

    private static volatile Date lastPing = new Date();
    private static final int ONLINE_TIME_MS = 1000;

    /**
     * True when the last successfully dispatched command is less than 1000 ms old. For example, a
     * ping 1200 ms ago makes the board count as offline.
     */
    public static boolean isOnline() {
        synchronized (lastPing) {
            return new Date().getTime() - lastPing.getTime() < ONLINE_TIME_MS;
        }
    }

    /**
     * Parses the byte stream as frames: START_BYTE, id, payload size, a header checksum over id
     * and size, the payload, and a data checksum. A 3-byte payload therefore takes 8 bytes on the
     * wire. Each event works through all bytes then available.
     */
    public static class SerialReader implements SerialPortEventListener {
        InputStream in;
        boolean isActive;
        private boolean threadIsNamed = false;

        public SerialReader(InputStream in) {
            this.in = in;
            isActive = true;
        }

        public void serialEvent(SerialPortEvent event) {
            if(!threadIsNamed) Thread.currentThread().setName("SerialPort");
            try {
                // A byte other than START_BYTE outside a frame is logged, counted as corruption
                // and skipped, so reading resynchronises at the next start byte.
                while (in.available() > 0) {
                    int c = in.read();
                    if (c == SerialCommand.START_BYTE) {
                        // read header
                        Checksum cs = new Checksum();
                        int  i, data, id, size = 0;
                        id = in.read();
                        cs.update(id);
                        size = in.read();
                        cs.update(size);
                        int hcs = in.read();
                        if (cs.check(hcs)) {
                            SerialCommand cmd = new SerialCommand(id, size);
                            // The i++ < size test runs the body exactly size times. Reading stops
                            // early if read returns -1, which leaves the command shorter than its
                            // declared size.
                            for (i = 0; i++ < size && (data = in.read()) > -1; ) cmd.writeByte(data);
                            // The byte after the payload must equal the checksum of the payload
                            // written into cmd; a mismatch drops the whole frame.
                            if (cmd.getChecksum() == in.read()) {
                                if(!cmd.isHeavyDutyCommand()) {
	                                logger.debug("CMD received: " + (char) cmd.id + " [" + cmd.id + "," + cmd.len + "]");
                                }
                                ErrorInfo.clearError(32);
                                if (commandListener != null) {
                                    // The frame was filled with writeByte, so startReading is
                                    // called before the dispatcher reads its fields.
                                    cmd.startReading();
                                    // A false result, which the dispatcher returns only after an
                                    // exception, is reported as an unknown command and does not
                                    // refresh the online time.
                                    if (commandListener.serialCommandEvent(cmd)) {
                                        ErrorInfo.clearError(256);
                                        // lastPing is volatile, so isOnline sees the new Date
                                        // whichever object it synchronizes on.
                                        lastPing = new Date();
                                    } else {
                                        logger.warn("Unknown command '" + (char) cmd.id + "'");
                                        ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
                                    }
                                }
                            } else {
                                logger.info("wrong data checksum! " + cmd.toString());
                                ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                            }
                        } else {
                            logger.info("wrong header checksum! " + (id + "+" + size + " should be " + cs.get()));
                            ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                        }
                    } else {
                        logger.info("Unknown start byte: " + c);
                        ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                    }
                }
            } catch (IOException e) {
                logger.warn("IO Exception: " + e.toString());
                ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * At most one reader and one writer thread are started at a time. Each field keeps the last
     * thread started, even after that thread ends.
     */
    static ParamsWriterThread writeParamsThread = null;
    static ParamsReaderThread readParamsThread = null;

    public static boolean isReadParamsThreadActive(){
        return readParamsThread != null && readParamsThread.isAlive();
    }

    public static boolean isWriteParamsThreadActive(){
        return writeParamsThread != null && writeParamsThread.isAlive();
    }

    /**
     * A request made while a reader thread is still alive is ignored.
     */
    public static void readAllParams(int profileId) {
        if (!isReadParamsThreadActive()) {
            logger.info("Reading all params for profile " + profileId + " from the board..");
            readParamsThread = new ParamsReaderThread(profileId, logger);
            readParamsThread.start();
        }
    }

    /**
     * While the reader thread is alive, it receives every parameter reply. Otherwise the first
     * payload byte is taken as the profile id, the rest is parsed into the current parameters, and
     * the main view is refreshed on the event thread.
     */
    public static void onReadParamsCmd(SerialCommand cmd) throws Exception {
        if (isReadParamsThreadActive()) {
            readParamsThread.onReadParamsCmd(cmd);
        } else {
            int profile_id = cmd.readByte();
            BoardParams.getCurParams().parse(cmd, profile_id);
            logger.info("Profile " + profile_id + " successfuly parsed");
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CallaLinApp.mainView.updateBoardParams();
                }
            });
        }
    }

    /**
     * Debug variables are cleared first, so boards below version 30, or with no board info, end up
     * with none. The info reply is handled by the dispatcher through DebugVars.parseInfo.
     */
    public static void requestDebugVarsInfo(){
        DebugVars.setVars(null);
        BoardInfo boardInfo = BoardInfo.getBoardInfo();
        if(boardInfo != null && boardInfo.boardVer >= 30){
            logger.info("Requesting debug variables info..");
            sendCommand(new SerialCommand(SerialCommand.CMD_DEBUG_VARS_INFO_3));
        }
    }

    /**
     * Runs on its own thread: pauses realtime data, sends CMD_USE_DEFAULTS with the profile byte
     * and waits for the reset. The earlier pause state is restored and the progress closed in
     * finally. Parameters are then re-read with profile -1, even if the wait failed.
     */
    public static void useDefaults(final int profile) {
        new Thread(new Runnable() {
            public void run() {
                boolean rtState = RealtimeDataThread.pause(true);
                try {
                    CallaLinApp.mainView.progressStart("Resetting system to factory defaults settings...", true);

                    SerialCommand cmd = new SerialCommand(SerialCommand.CMD_USE_DEFAULTS, 1);
                    cmd.writeByte(profile);
                    sendCommand(cmd);

                    waitForReset(CallaLinApp.mainView);

                }catch (Exception e) {
                    logger.error(e.toString());
                }finally {
                    RealtimeDataThread.pause(rtState);
                    CallaLinApp.mainView.progressFinish();
                }
                readAllParams(-1);
            }
        }).start();
    }

    /**
     * Waits up to 10 s in 100 ms steps, reporting i*100/10000 percent. When the listener reports a
     * received response, i jumps to 5000, which leaves 50 steps (about 5 s) and moves the progress
     * to 50%; a later response jumps back to 5000 again. A progress listener returning false ends
     * the wait early. Exceptions, including interruption, are swallowed, and the listener is
     * always unregistered.
     */
    public static void waitForReset(IProgressListener progressListener) {
        CommandResponseListener commandResponseListener = new CommandResponseListener(SerialCommand.CMD_RESET);
        SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);

        try {
            int delay = 10 * 1000;

            for (int i = 0; i < delay; i += 100) {
                // check if we received message and skip next
                synchronized (commandResponseListener){
                    if(commandResponseListener.isCommandResponseReceived()){
                        i = delay/2;
                        commandResponseListener.setCommandResponseReceived(false);
                    }
                }

                Thread.sleep(100);
                if(progressListener != null && !progressListener.onProgressChange(i * 100 / delay))break;
            }
        } catch (Exception ignore) {
        }finally {
            SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
        }
    }

    /**
     * Null parameters are ignored, and so is a request made while a writer thread is alive.
     */
    public static void writeAllParams(BoardParams params, int profileId) {
        if (params != null) {
            if (writeParamsThread == null || !writeParamsThread.isAlive()) {
                logger.info("Writing all params for profile " + profileId + " to the board..");
                writeParamsThread = new ParamsWriterThread(params, profileId, logger);
                writeParamsThread.start();
            }
        }
    }

    /**
     * Forwards to the writer thread whenever one has been created, whether or not it is still
     * running.
     */
    public static void onWriteCmdConfirmation(int cmd_id, SerialCommand cmd) {
        if (writeParamsThread != null) writeParamsThread.onWriteCmdConfirmation(cmd_id, cmd);
    }

    static int confirmedCmdId;

    /**
     * Interrupts the writer thread if one was ever created, and the reader thread only while it is
     * alive.
     */
    public static void stopSerialCommunication() {
        if (writeParamsThread != null) writeParamsThread.interrupt();
        if (isReadParamsThreadActive()) readParamsThread.interrupt();
    }

    /**
     * Turns the motors off, then requests 192 bytes at a time. Each reply starts with the address
     * as a double word, and the rest is data. addr advances by the bytes actually received, so
     * shorter replies are handled. Example: with eeprom_size 512 and full replies, requests go to
     * 0, 192 and 384, and the third reply must carry at most 128 bytes or the overflow check
     * throws. A null result from waitFor, a wrong address or a cancel from the progress listener
     * throws, and the realtime pause state is restored first.
     */
    public static byte[] readEEPROM(IProgressListener progressListener) throws Exception {
        BoardInfo boardInfo = BoardInfo.getBoardInfo();
        if (boardInfo != null && boardInfo.eeprom_size > 0) {
            logger.info("Reading EPROM "+boardInfo.eeprom_size+" bytes from the board..");
            byte[] buf = new byte[boardInfo.eeprom_size];

            boolean rtState = RealtimeDataThread.pause(true);
            try {
                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_MOTORS_OFF, 0);
                sendCommand(cmd);

                int part_size = 192;
                for (int addr = 0; addr < boardInfo.eeprom_size; ) {
                    cmd = new SerialCommand(SerialCommand.CMD_EEPROM_READ, 6);
                    cmd.writeDWord(addr);
                    cmd.writeWord(part_size);
                    sendCommand(cmd);
                    SerialCommand resp = CommandResponseListener.waitFor(cmd.id, 1 * 1000);
                    if (resp != null) {
                        if (addr == (int) resp.readDWordUnsigned()) {
                            int size = resp.len - 4;
                            if (addr + size <= buf.length) {
                                resp.read(buf, addr, size);
                                addr += size;
                                if(progressListener != null && !progressListener.onProgressChange(addr * 100 / buf.length)){
                                    throw new InterruptedException("Operation is cancelled by user!");
                                }
                            } else {
                                throw new Exception("Wrong data received: addr=" + addr + ", size=" + size);
                            }
                        } else {
                            throw new Exception("Wrong data received while reading from addr=" + addr);
                        }
                    } else {
                        throw new Exception("No response on CMD_EEPROM_READ command");
                    }
                }
            }catch(Exception e){
                logger.error(e + Log.formatStackTrace(e));
                throw e;
            }finally {
                RealtimeDataThread.pause(rtState);
            }
            return buf;
        } else {
            throw new Exception("BoardInfo is not received, or EEPROM reading is not supported!");
        }
    }

    /**
     * The data must be exactly the EEPROM size. After the motors are turned off, blocks of 192
     * bytes are sent, each after its double-word address, and the last block is shortened to what
     * remains. Each block needs a reply that starts with the same address. Example: 512 bytes go
     * out as blocks at 0, 192 and 384, the last one of 128 bytes, reporting 0%, 37% and 75%.
     * Progress is reported before addr advances, so it stays below 100%.
     */
    public static void writeEEPROM(byte[] data, IProgressListener progressListener) throws Exception {
        BoardInfo boardInfo = BoardInfo.getBoardInfo();
        if (boardInfo != null && boardInfo.eeprom_size > 0) {
            if (data.length != boardInfo.eeprom_size)
                throw new Exception("Data length (" + data.length + ") does no match the board's EEPROM size (" + boardInfo.eeprom_size + ")");

            boolean rtState = RealtimeDataThread.pause(true);
            try {
            SerialCommand cmd = new SerialCommand(SerialCommand.CMD_MOTORS_OFF, 0);
            sendCommand(cmd);

            int part_size = 192;
            for (int addr = 0; addr < data.length; addr += part_size) {
                cmd = new SerialCommand(SerialCommand.CMD_EEPROM_WRITE, 4);
                cmd.writeDWord(addr);
                if (addr + part_size > data.length) part_size = data.length - addr;
                cmd.write(data, addr, part_size);
                sendCommand(cmd);
                SerialCommand resp = CommandResponseListener.waitFor(cmd.id, 1 * 1000);
                if (resp != null) {
                    if (addr == (int) resp.readDWordUnsigned()) {
                        if(progressListener != null && !progressListener.onProgressChange(addr * 100 / data.length))
                            throw new InterruptedException("Operation is cancelled by user!");
                    } else {
                        throw new Exception("Wrong confirmation received while writing to addr=" + addr);
                    }
                } else {
                    throw new Exception("No response on CMD_EEPROM_WRITE command");
                }
            }
            }catch(Exception e){
                logger.error(e + Log.formatStackTrace(e));
                throw e;
            }finally {
                RealtimeDataThread.pause(rtState);
            }
        } else {
            throw new Exception("BoardInfo is not received, or EEPROM writing is not supported!");
        }
    }
}
