/*
 * Runs a single background polling loop that keeps asking the controller for realtime data at a
 * user-set frame rate, and can write each received sample to a CSV log. start() reads the rate
 * from the main view and spawns the worker, stop() interrupts it, and pause() parks it on the
 * worker thread's own monitor between cycles. Static flags set by the monitoring and
 * adjustable-variable panels, plus whether dataLogger exists, decide which extra commands each
 * cycle sends. Logging state lives in dataLogger and is guarded by the class lock and the logger's
 * own lock; logData builds rows whose columns match the header written by startLogging.
 */
package sbgc.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.utils.DataLogger;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

public class RealtimeDataThread {

    final static Logger logger = Logger.getLogger(RealtimeDataThread.class.getName());

    /**
     * Polls per second. The loop turns it into a cycle length of 1000 / frameRate milliseconds, so
     * it must be non-zero.
     */
    private static Integer frameRate;

    /**
     * Current worker, or null before the first start; replaced on each start, and also the monitor
     * the worker waits on while paused.
     */
    private static Thread thread = null;
    private static volatile boolean paused = false;
    /**
     * Non-null only while logging is active; besides receiving rows, its presence makes each cycle
     * also request debug variables.
     */
    private static DataLogger dataLogger = null;
    /**
     * Uses a 24-hour clock and three-digit milliseconds. It is only used inside logData under the
     * class lock, since SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static boolean isMonitoringVisible = false;
    private static boolean isAdjVarsVisible = false;

    /**
     * Interrupts any previous worker first, so the old loop exits at its next sleep, wait or loop
     * check instead of polling alongside the new one.
     */
    public static void start() {
        if (thread != null)
            thread.interrupt();

        logger.info("Starting realtime data thread..");
        frameRate = new Integer(CallaLinApp.mainView.getRTFrameRate());

        thread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("RealtimeData");

                if (Settings.is(Settings.REQUEST_DEBUG_VARS))
                    SerialCommandProcessor.requestDebugVarsInfo();
                if (Settings.is(Settings.LOG_RT_DATA))
                    startLogging();

                // Built once and reused every cycle because they carry no payload; the realtime
                // request uses the _4 id when the firmware passes the 2410 check, otherwise the _3
                // id.
                SerialCommand
                        cmd_realtime_data = new SerialCommand(SerialCommand.CMD_REALTIME_DATA),
                        cmd_realtime_data_3 = new SerialCommand(BoardInfo.checkMinFirmwareVer(2410) 
                        ? SerialCommand.CMD_REALTIME_DATA_4 : SerialCommand.CMD_REALTIME_DATA_3),
                        cmd_debug_vars_3 = new SerialCommand(SerialCommand.CMD_DEBUG_VARS_3);

                while (!isInterrupted()) {
                    int delay;
                    synchronized (frameRate) {
                        // Integer division: 25 fps gives 40 ms per cycle, 3 fps gives 333 ms, and
                        // rates above 1000 give 0, so the loop runs without sleeping.
                        delay = 1000 / frameRate;
                    }

                    try {
                        // Newer boards split each cycle into two half-delays (40 ms becomes 20 +
                        // 20): realtime request, then optional debug and adjustable-variable
                        // requests. Older boards send only the legacy request and sleep the whole
                        // delay.
                        if (BoardInfo.checkMinBoardVer(30)) {
                            SerialCommandProcessor.sendCommand(cmd_realtime_data_3);
                            Thread.sleep(delay / 2);

                            // Debug variables are fetched only when the monitor panel or the CSV
                            // logger uses them and their descriptions are already known.
                            if ((isMonitoringVisible || dataLogger != null) && DebugVars.hasInfo())
                                SerialCommandProcessor.sendCommand(cmd_debug_vars_3);

                            if (isAdjVarsVisible) {
                                // Payload is 8 bytes: current trigger slot, current analog slot,
                                // then six zero bytes. It is built anew each cycle because the
                                // slots can change.
                                SerialCommand cmd = new SerialCommand(SerialCommand.CMD_ADJ_VARS_STATE);
                                cmd.writeByte(CallaLinApp.mainView.panelAdjVars.trigger_cur_slot);
                                cmd.writeByte(CallaLinApp.mainView.panelAdjVars.analog_cur_slot);
                                cmd.writeEmptyArr(6);
                                SerialCommandProcessor.sendCommand(cmd);
                            }

                            Thread.sleep(delay / 2);
                        } else {
                            SerialCommandProcessor.sendCommand(cmd_realtime_data);
                            Thread.sleep(delay);
                        }

                        // Here this is the worker thread itself, the same object pause() notifies;
                        // the while loop re-checks the flag after any wakeup.
                        synchronized (this) {
                            while (paused)
                                wait();
                        }
                    } catch (InterruptedException ignore) {
                        // Interruption during sleep or wait ends the loop, while a send error is
                        // only logged and polling continues with the next cycle.
                        break;
                    } catch (IOException e) {
                        logger.error(e.toString());
                    }
                }

                // Closes the log however the loop ended.
                stopLogging();

                logger.info("thread finished.");
            }
        };
        thread.start();
    }

    public static void stop() {
        logger.info("Finishing realtime data thread..");

        if (thread != null)
            thread.interrupt();
    }

    public static void setFrameRate(int rate) {
        synchronized (frameRate) {
            frameRate = new Integer(rate);
        }
    }

    /**
     * Sets the flag and returns the previous value. Only unpausing needs a notify; pausing takes
     * effect when the worker reaches its wait check at the end of a cycle.
     */
    public static boolean pause(boolean state) {
        boolean old_state = paused;
        paused = state;

        if (thread != null && !paused)
            synchronized (thread) {
                thread.notify();
            }

        return old_state;
    }

    /**
     * Finishes and drops the logger under both locks, so logData cannot write a row while it is
     * being closed.
     */
    public static synchronized void stopLogging() {
        if (dataLogger != null)
            synchronized (dataLogger) {
                dataLogger.finish();
                dataLogger = null;
            }
    }

    /**
     * Does nothing if a logger already exists. The rewrite setting defaults to "true" and
     * DataLogger receives its inverse; any failure is only logged.
     */
    public static synchronized void startLogging() {
        if (dataLogger == null) {
            boolean rewrite = Settings.get(Settings.LOG_RT_DATA_REWRITE, "true").equals("true");

            try {
                dataLogger = new DataLogger("realtime_data_log.csv", !rewrite);

                synchronized (dataLogger) {
                    // 32 columns: time, six values per axis for roll, pitch and yaw, six RC and
                    // external inputs, battery, then six debug variables. logData must add values
                    // in exactly this order.
                    dataLogger.setHeader(Arrays.asList("TIME",
                            "ACC[ROLL]", "GYRO[ROLL]", "ANGLE[ROLL]", "TARGET_ANGLE[ROLL]", "FRAME_ANGLE[ROLL]", "POWER[ROLL]",
                            "ACC[PITCH]", "GYRO[PITCH]", "ANGLE[PITCH]", "TARGET_ANGLE[PITCH]", "FRAME_ANGLE[PITCH]", "POWER[PITCH]",
                            "ACC[YAW]", "GYRO[YAW]", "ANGLE[YAW]", "TARGET_ANGLE[YAW]", "FRAME_ANGLE[YAW]", "POWER[YAW]",
                            "RC_ROLL", "RC_PITCH", "RC_YAW", "RC_CMD", "EXT_FC_ROLL", "EXT_FC_PITCH", "BAT_VOLTAGE",
                                    "RMS_ERR[ROLL]", "FREQ[ROLL]", "RMS_ERR[PITCH]", "FREQ[PITCH]", "RMS_ERR[YAW]", "FREQ[YAW]"));
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Appends the variable's value, or an empty cell when it is unknown, so the later columns stay
     * aligned with the header.
     */
    static void _addDebugVar(ArrayList<String> row, String name) {
        DebugVar v = DebugVars.get(name);
        if (v != null)
            row.add(Integer.toString(v.value));
        else
            row.add("");
    }

    /**
     * Writes one row from the latest RealtimeData snapshot and does nothing when logging is off;
     * logTimeFormat is used only here.
     */
    public static synchronized void logData() {
        if (dataLogger != null)
            synchronized (dataLogger) {
                RealtimeData d = RealtimeData.getRealtimeData();
                ArrayList<String> row = new ArrayList<String>(dataLogger.getHeader().size());
                row.add(logTimeFormat.format(new Date()));

                for (int i = 0; i < 3; i++) {
                    row.add(Integer.toString(d.acc[i]));
                    row.add(Integer.toString(d.gyro[i]));
                    row.add(Float.toString(d.angle[i]));
                    row.add(Float.toString(d.rc_angle[i]));
                    row.add(Float.toString(d.frameAngle[i]));
                    row.add(Integer.toString(d.power[i]));
                }

                for (int i = 0; i < 6; i++) {
                    // Values of -8500 or below are written as empty cells, keeping the six input
                    // columns in place.
                    if (d.rcData[i] > -8500)
                        row.add(Integer.toString(d.rcData[i]));
                    else
                        row.add("");
                }

                row.add(Integer.toString(d.bat_val));
                _addDebugVar(row, "RMS_ERR_R");
                _addDebugVar(row, "FREQ_R");
                _addDebugVar(row, "RMS_ERR_P");
                _addDebugVar(row, "FREQ_P");
                _addDebugVar(row, "RMS_ERR_Y");
                _addDebugVar(row, "FREQ_Y");

                dataLogger.logData(row);
            }
    }

    public static void setAdjVarsVisible(boolean state) {
        isAdjVarsVisible = state;
    }

    public static void setMonitoringVisible(boolean state) {
        isMonitoringVisible = state;
    }
}
