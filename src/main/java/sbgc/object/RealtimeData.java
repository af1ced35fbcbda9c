/*
 * Decodes realtime telemetry replies from the board into one of two alternating RealtimeData
 * instances, then makes that instance current. After the swap it queues a UI refresh on the Swing
 * event thread and logs the data. parse reads every field in the fixed order of the reply and uses
 * the command id to decide which optional blocks are present. Readers get the latest decoded
 * record through getRealtimeData. A second parser passes the live state of adjustable variables to
 * its UI panel.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Date;

import javax.swing.SwingUtilities;

import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;

import callalin.CallaLinApp;

public class RealtimeData {
	
	// two buffers: one is published, the other one is filled by parse()
	private static RealtimeData dataA = new RealtimeData(),
								dataB = new RealtimeData(),
								curRealtimeData = dataA;
	
	public static RealtimeData getRealtimeData() {
		return curRealtimeData;
	}

	public Date regDate = new Date();
	public int acc[] = new int[3];  //not needed for now
	public int gyro[] = new int[3]; //not needed for now
	public int debug[] = new int[4];
	/**
	 * Each RC channel starts at RC_DATA_UNDEF, which marks it as having no value until a reply
	 * fills it.
	 */
	public int rcData[] = new int[] {RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF}; //RC_ROLL, RC_PITCH, RC_YAW, RC_CMD, EXT_FC_ROLL, EXT_FC_PITCH
	public float angle[] = new float[3];
	public float frameIMUAngle[] = new float[3]; //only for extended IMU
	public float rc_angle[] = new float[3];
	public int cycleTime;
	public int i2cErrorCount;
	public int errorCode;
	public int comErrCnt;
	public int bat_val;
	public boolean isPowered;
	public int curProfile;
	public int curIMU = BoardParams.IMU_TYPE_MAIN;
	//ext values:
	public int    power[] = new int[3];
	public int    balanceError[] = new int[3];
	public float  frameAngle[] = new float[3];
	public boolean encoderEnabled[] = new boolean[] {false, false, false};
	
	public static final int RC_CHANNEL_ROLL = 0;
	public static final int RC_CHANNEL_PITCH = 1;
	public static final int RC_CHANNEL_YAW = 2;
	public static final int RC_CHANNEL_CMD = 3;
	public static final int RC_CHANNEL_FC_ROLL = 4;
	public static final int RC_CHANNEL_FC_PITCH = 5;

	
	public static final String RC_DATA_NAMES[] = {"RC_ROLL", "RC_PITCH", "RC_YAW", "RC_CMD", "EXT_FC_ROLL", "EXT_FC_PITCH"};
	
	public static final int RC_DATA_UNDEF = -8500;
	
	/**
	 * Converts a 14-bit angle to degrees as 360/16384, so a raw 4096 becomes 90 degrees; the RAD
	 * scale below is 2π/16384.
	 */
	public static final float ANGLE14_DEGREE_SCALE = 0.021972656F;
	public static final float ANGLE14_RAD_SCALE = 0.0003834952F;
	public static final int BALANCE_ERROR_MAX = 512;
	
	public static void parse(SerialCommand cmd) throws IOException {

		// Fills the instance that getRealtimeData is not returning, so the published record is not
		// written while this reply is decoded.
		RealtimeData next = (dataA == curRealtimeData) ? dataB : dataA;
		
		synchronized(next) {
			int id;
			next.regDate = new Date();
			// The base realtime id is replaced by 0 before the >= comparisons below, which use the
			// id to decide the optional blocks.
			id = (cmd.id == SerialCommand.CMD_REALTIME_DATA) ? 0 : cmd.id;
			for (int i=0; i < 3; i++) {
				next.acc[i] = cmd.readWord();
				next.gyro[i] = cmd.readWord(); //! not a directly measured sensor's value
			}
			int tmpErrCode = 0;
			// In debug mode the debug words replace the error counters, so tmpErrCode stays 0.
			if (BoardInfo.isDebugMode()) {
				cmd.readWordArr(next.debug);
			} else {
				next.comErrCnt = cmd.readWordUnsigned(); //! undocumented part
				tmpErrCode = cmd.readWordUnsigned();
				cmd.skipBytes(4); //! undocumented part
			}
			cmd.readWordArr(next.rcData);
			
			for (int i=0; i < 3; i++) {
				next.angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
			}

			// Older layouts skip this block, so frameIMUAngle keeps whatever this buffer held from
			// an earlier reply.
			if (id >= SerialCommand.CMD_REALTIME_DATA_3) {
				for (int i=0; i < 3; i++) {
					next.frameIMUAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}				
			}
			
			for (int i=0; i < 3; i++) {
				next.rc_angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
			}
			
			next.cycleTime = cmd.readWord();     //cycle time in us
			next.i2cErrorCount = cmd.readWordUnsigned();
			// Combines the error byte with the error word read earlier; in debug mode only the
			// byte counts.
			next.errorCode = cmd.readByte() | tmpErrCode;
			next.bat_val = cmd.readWord();       //Battery value [0..4095] -> [0..3.3V] (non-zero only on board with battery monitoring)
			next.isPowered = cmd.readByte() > 0; //True if motors enabled
			//! This is not correct value, but you don't need it actually
			if (id >= SerialCommand.CMD_REALTIME_DATA_3) {
				next.curIMU = cmd.readByte();
			}
			next.curProfile = cmd.readByte();
			
			for (int i=0; i < 3; i++) {
				next.power[i] = cmd.readByte(); //<0..255> [0..100%]
			}
			
			if (id >= SerialCommand.CMD_REALTIME_DATA_4) {
				for (int i=0; i < 3; i++) {
					next.frameAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE; 
				}
				
				int enc_bits = cmd.readByte();
				for (int i=0; i < 3; i++) {
					// Bit i of the byte enables axis i, so 0b101 enables axes 0 and 2.
					next.encoderEnabled[i] = (enc_bits & (1<<i)) != 0;
				}
				
				cmd.readWordArr(next.balanceError);				
				
				cmd.skipBytes(48);
			}
		}
		
		// If the reply length check throws, the swap and UI update below are skipped and the
		// previous record stays current.
		cmd.checkFinished();
		ErrorInfo.setBoardError(next.errorCode);
		curRealtimeData = next;
		try {
			SwingUtilities.invokeLater(new Runnable() {				
				public void run() {
					CallaLinApp.mainView.updateRealtimeData();				
				}
			});
		} catch (Exception ignore) {}
		RealtimeDataThread.logData();
	}
	
	/**
	 * Reads the trigger and analog values into finals, because the event-thread Runnable captures
	 * them for the adjustable-variables panel.
	 */
	public static void parseCmdAdjVarsState(SerialCommand cmd) throws IOException {
		final int triggerSignal = cmd.readWord();
		final int triggerAction = cmd.readByte();
		final int analogSignal = cmd.readWord();
		final long analogVal = cmd.readDWord();
		try {
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					CallaLinApp.mainView.panelAdjVars.updateRealtimeState(triggerSignal, triggerAction, analogSignal, analogVal);				
				}
			});
		} catch (Exception ignore) {}
	}
	
	
}
