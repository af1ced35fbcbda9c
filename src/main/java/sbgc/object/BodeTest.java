/*
 * Runs a test on the board and logs its input and output samples to a CSV file, with all state
 * held in static fields. start opens the log, resets the counters and sends the start command.
 * parse_data then appends one row per received sample, fills gaps from lost packets by
 * interpolation and advances the progress bar. parse_stop checks the board's sample count, closes
 * the log and clears dataLogger, which is what isActive reports.
 */
package sbgc.object;

import java.text.DecimalFormat;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.DataLogger;

import callalin.CallaLinApp;

public class BodeTest {
	
	static final Logger logger = Logger.getLogger(BodeTest.class.getName());

	static DataLogger dataLogger = null;
	static long data_cnt = 0;
	static int prev_cnt = 0;
	static int missed_cnt = 0;
	static float prev_in;
	static float prev_out;
	
	public static final int SAMPLING_FREQ = 1250;
	public static final long TEST_DURATION_CNT = 50000L;
	
	/**
	 * Scientific notation with up to five fraction digits, e.g. 1234.5 becomes 1.2345E3.
	 */
	private static final DecimalFormat floatFormatter = new DecimalFormat("0.#####E0");
	private static int next_progress = 0;
	
	public static boolean isActive() {
		return dataLogger != null;
	}
	
	public static void start(int axis, int stimulus, int gain, int system) throws Exception {
		
		// system must index this table, 0 to 6; a larger value throws before any log file is
		// opened or counter reset.
		final String[] SYSTEM_MAPPING = {"", "controller_plant_open", "controller_plant_closed", "controller_open", "controller_closed", "plant_open", "overall_system"};
		String system_name = SYSTEM_MAPPING[system];
		
		try {
			if (dataLogger != null) dataLogger.finish();
			
			dataLogger = new DataLogger("bode_test_log.csv", false);
		} catch (Exception e) {
			throw new Exception("Can't open log file for writing: "+e.toString());
		}
		
		data_cnt = 0;
		prev_cnt = 0;
		prev_in = 0;
		prev_out = 0;
		missed_cnt = 0;
		
		try {
			SerialCommand cmd = new SerialCommand(SerialCommand.CMD_BODE_TEST_START_STOP);
			cmd.writeByte(axis);
			cmd.writeByte(stimulus);
			cmd.writeWord(gain);
			cmd.writeByte(system);
			cmd.writeDWord(TEST_DURATION_CNT);
			SerialCommandProcessor.sendCommand(cmd);
			
			ErrorInfo.updateStatus("System test started.");
			CallaLinApp.mainView.progressStart("Running system test..", false);
			next_progress = 5;
			
		} catch (Exception e) {
			throw new Exception("Failed to send CMD_BODE_TEST_START_STOP command: "+e.toString());
		}
	}
	
	public static void stop() {
		try {
			SerialCommand cmd = new SerialCommand(SerialCommand.CMD_BODE_TEST_START_STOP);
			// Nine zero bytes, the same length as the start payload: byte, byte, word, byte and
			// dword are 1+1+2+1+4; dataLogger stays open until parse_stop.
			cmd.writeEmptyArr(9);
			SerialCommandProcessor.sendCommand(cmd);
			CallaLinApp.mainView.progressFinish();
		} catch (Exception e) {
		}
	}
	
	public static void parse_data(SerialCommand cmd) {
		try {
			int cnt = cmd.readByte();
			float in = cmd.readFloat();
			float out = cmd.readFloat();
			cmd.checkFinished();
			
			// The packet counter is one byte, so masking handles wrap-around: prev 254 and cnt 1
			// give (1 - 254) & 0xFF = 3, i.e. two lost packets; a delta of 0 or 1 logs the sample
			// once.
			int delta = (cnt - prev_cnt) & 0xFF;
			if (delta > 1) {
				//some packets missed
				missed_cnt += delta - 1;
				ErrorInfo.setErrorText("Missed data: "+missed_cnt);
				
				// Writes delta rows linearly spaced from the previous to the current sample, the
				// last equal to the current values, so the log keeps one row per expected sample.
				for (int i=1; i<=delta; i++) {
					float interp_in = prev_in + (in - prev_in)*i/delta;
					float interp_out = prev_out + (out - prev_out)*i/delta;
					logData(interp_in, interp_out);
				}
				data_cnt += delta;

			} else {
				logData(in, out);
				data_cnt++;
			}
			
			prev_in = in;
			prev_out = out;
			prev_cnt = cnt;
			
			// Percent of TEST_DURATION_CNT; e.g. 2500 samples give 5, and the UI is updated only
			// once this reaches next_progress.
			final int progress = (int)(data_cnt*100/TEST_DURATION_CNT);
			if (progress >= next_progress) {
				try {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							CallaLinApp.mainView.onProgressChange(progress);
						}
					});
				} catch (Exception e) {
				}
				next_progress = progress+5; //update every 5 percent
			}
			
		} catch (Exception e) {
			logger.error("Error parsing CMD_BODE_TEST_DATA: "+e.toString());
		}
	}
	
	static void logData(float in, float out) {
		if (dataLogger != null) {
			dataLogger.logData(floatFormatter.format(in)+";"+floatFormatter.format(out));
		}
	}
	
	public static void parse_stop(SerialCommand cmd) {
		try {
			if (dataLogger != null) {
				long cnt = cmd.readDWordUnsigned();
				// The board's total is compared with the rows logged here, interpolated ones
				// included.
				if (cnt == data_cnt) {
					ErrorInfo.setErrorText(null);
				} else {
					ErrorInfo.setErrorText("Missed data during test: "+(cnt - data_cnt));
					logger.debug("cnt: "+cnt+", data_cnt: "+data_cnt);
				}
				dataLogger.finish();
				ErrorInfo.updateStatus("Test result successfuly stored to "+dataLogger.getLogFileName());
				// Clearing dataLogger makes isActive false and later logData calls no-ops.
				dataLogger = null;
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						CallaLinApp.mainView.progressFinish();
					}
				});
			}
		} catch (Exception e) {
		}
	}
	
}
