/*
 * Builds the option lists that the parameter screens show: each entry pairs a numeric id used for
 * a board setting with a display label, mostly read from the application's resource map. The board
 * version picks which entries appear. Versions at or above BOARD_VER_3 get extra profiles, inputs,
 * virtual-channel modes, channels and a regular YAW output. Every method is static and independent
 * of the others, and each call builds and returns a new list or array.
 */
package sbgc.ui;

import java.util.ArrayList;

import org.jdesktop.application.ResourceMap;

import sbgc.object.BatInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.Sprav;

import callalin.CallaLinApp;
import callalin.CallaLinView;

public class ParamsUIFactory {

    // 0x1E - Board v3
    public static final int BOARD_VER_3 = 30;

    /**
     * Profile entries fill the "cmd.use_profile" template with the profile name at indexes 0–2,
     * plus 3–4 on newer boards. So boardVer 30 yields 20 entries and anything lower yields 18,
     * with the calibration, motor and other commands following in a fixed order.
     */
    public static ArrayList<Sprav> getCmdList(int boardVer) {
	ResourceMap r = CallaLinApp.getResourceMap();

	ArrayList<Sprav> list = new ArrayList<Sprav>();
	list.add(new Sprav(BoardParams.CMD_NO, r.getString("cmd.no_action")));
	list.add(new Sprav(BoardParams.CMD_PROFILE1, r.getString("cmd.use_profile",
		CallaLinView.getProfileName(0))));
	list.add(new Sprav(BoardParams.CMD_PROFILE2, r.getString("cmd.use_profile",
		CallaLinView.getProfileName(1))));
	list.add(new Sprav(BoardParams.CMD_PROFILE3, r.getString("cmd.use_profile",
		CallaLinView.getProfileName(2))));

   	// Only boards at BOARD_VER_3 or above offer the fourth and fifth profiles.
   	if (boardVer >= BOARD_VER_3) {
   	    list.add(new Sprav(BoardParams.CMD_PROFILE4, r.getString("cmd.use_profile",
      		CallaLinView.getProfileName(3))));
      	    list.add(new Sprav(BoardParams.CMD_PROFILE5, r.getString("cmd.use_profile",
      		CallaLinView.getProfileName(4))));
   	}

	list.add(new Sprav(BoardParams.CMD_CALIB_ACC, r.getString("cmd.calibrate_acc")));
	list.add(new Sprav(BoardParams.CMD_CALIB_GYRO, r.getString("cmd.calibrate_gyro")));
	list.add(new Sprav(BoardParams.CMD_SWAP_PITCH_ROLL, r.getString("cmd.swap_roll_pitch")));
	list.add(new Sprav(BoardParams.CMD_SWAP_YAW_ROLL, r.getString("cmd.swap_yaw_roll")));
	list.add(new Sprav(BoardParams.CMD_SET_ANGLE, r.getString("cmd.set_tilt_by_hands")));
	list.add(new Sprav(BoardParams.CMD_RESET, r.getString("cmd.reset")));

	list.add(new Sprav(BoardParams.CMD_MOTOR_TOGGLE, r.getString("cmd.motor_toggle")));
	list.add(new Sprav(BoardParams.CMD_MOTOR_ON, r.getString("cmd.motor_on")));
	list.add(new Sprav(BoardParams.CMD_MOTOR_OFF, r.getString("cmd.motor_off")));

	list.add(new Sprav(BoardParams.CMD_FRAME_UPSIDE_DOWN, r.getString("cmd.frame_upside_down")));
	list.add(new Sprav(BoardParams.CMD_AUTO_PID, r.getString("cmd.auto_pid")));
	list.add(new Sprav(BoardParams.CMD_LOOK_DOWN, r.getString("cmd.look_down")));
	list.add(new Sprav(BoardParams.CMD_HOME_POSITION, r.getString("cmd.home_position")));
	list.add(new Sprav(BoardParams.CMD_RC_BIND, r.getString("cmd.rc_bind")));

	return list;
    }

    /**
     * The list starts with "no input", then physical inputs for the board generation, then virtual
     * RC channels, then API virtual channels. For example, board v3 with firmware 2430 gives 1 + 8
     * + 32 + 32 = 73 entries, v3 with older firmware gives 41, and an older board or a null info
     * gives 1 + 8 + 8 = 17.
     */
    public static ArrayList<Sprav> getRCMapList(BoardInfo info) {
	// Firmware version can be zero if board info is not available

   	int boardVer = 0;
   	int firmwareVer = 0;

   	// A null info keeps both versions at 0, which selects the older-board layout below and leaves
   	// out API channels.
   	if (info != null) {
   	    boardVer = info.getBoardVersion();
   	    firmwareVer = info.getFirmwareVersion();
   	}

   	ResourceMap r = CallaLinApp.getResourceMap();

   	ArrayList<Sprav> list = new ArrayList<Sprav>();
	list.add(new Sprav(BoardParams.INPUT_NO, r.getString("option.noInput")));

   	// Newer boards list three PWM RC inputs, two flight-controller PWM inputs and three ADC
   	// inputs.
   	if (boardVer >= BOARD_VER_3) {
   	    list.add(new Sprav(BoardParams.RC_INPUT_ROLL, "RC_ROLL - PWM"));
   	    list.add(new Sprav(BoardParams.RC_INPUT_PITCH, "RC_PITCH - PWM"));
   	    list.add(new Sprav(BoardParams.RC_INPUT_YAW, "RC_YAW - PWM"));

   	    list.add(new Sprav(BoardParams.EXT_FC_INPUT_ROLL, "FC_ROLL - PWM"));
   	    list.add(new Sprav(BoardParams.EXT_FC_INPUT_PITCH, "FC_PITCH - PWM"));

   	    list.add(new Sprav(BoardParams.RC_INPUT_ADC1, "ADC1 - analog"));
   	    list.add(new Sprav(BoardParams.RC_INPUT_ADC2, "ADC2 - analog"));
   	    list.add(new Sprav(BoardParams.RC_INPUT_ADC3, "ADC3 - analog"));
   	} else {
   	    list.add(new Sprav(BoardParams.RC_INPUT_ROLL, "RC_ROLL - PWM"));
   	    list.add(new Sprav(BoardParams.RC_INPUT_PITCH, "RC_PITCH - PWM"));
   	    list.add(new Sprav(BoardParams.EXT_FC_INPUT_ROLL, "EXT_ROLL - PWM"));
   	    list.add(new Sprav(BoardParams.EXT_FC_INPUT_PITCH, "EXT_PITCH - PWM"));

   	    // On older boards the analog inputs use the literal ids 33–36 rather than BoardParams
   	    // constants.
   	    list.add(new Sprav(33, "RC_ROLL - analog"));
   	    list.add(new Sprav(34, "RC_PITCH - analog"));
   	    list.add(new Sprav(35, "EXT_ROLL - analog"));
   	    list.add(new Sprav(36, "EXT_PITCH - analog"));
   	}

   	// Older boards have 8 virtual RC channels; BOARD_VER_3 and above have 32.
   	int maxChannels = 8;

   	if (boardVer >= BOARD_VER_3) {
   	    maxChannels = 32;
   	}

   	for (int i = 1; i <= maxChannels; i++) {
   	    // Each id combines the RC_INPUT_VIRT_BIT flag with the channel number 1..maxChannels, so
   	    // channel 5 becomes RC_INPUT_VIRT_BIT | 5, labelled RC_VIRT_CH_5.
   	    list.add(new Sprav(BoardParams.RC_INPUT_VIRT_BIT | i, "RC_VIRT_CH_" + i));
   	}

   	// API virtual channels need both a v3-or-later board and firmware 2430 or above. Their ids
   	// combine RC_INPUT_API_VIRT_BIT with 1..32 in the same way as the RC virtual channels.
   	if (boardVer >= BOARD_VER_3 && firmwareVer >= 2430) {
   	    for (int i = 1; i <= 32; i++) {
   		list.add(new Sprav(BoardParams.RC_INPUT_API_VIRT_BIT | i, "API_VIRT_CH_" + i));
   	    }
   	}

   	return list;
    }

    /**
     * Older boards get two modes, normal and Sum-PPM. Boards at BOARD_VER_3 or above add S-Bus and
     * Spektrum, for four modes.
     */
    public static ArrayList<Sprav> getRCVirtModeList(int boardVer) {
	CallaLinApp.getResourceMap();

	ArrayList<Sprav> list = new ArrayList<Sprav>();
	list.add(new Sprav(BoardParams.RC_VIRT_MODE_NORMAL, "Normal (PWM or Analog)"));
	list.add(new Sprav(BoardParams.RC_VIRT_MODE_CPPM, "Sum-PPM"));

   	if (boardVer >= BOARD_VER_3) {
   	    list.add(new Sprav(BoardParams.RC_VIRT_MODE_SBUS, "Futaba s-bus"));
   	    list.add(new Sprav(BoardParams.RC_VIRT_MODE_SPEKTRUM, "Spektrum"));
   	}

   	return list;
    }

    /**
     * Returns four plain labels with no ids: disabled, then ROLL, PITCH and YAW. The YAW label
     * reads as an output only on v3 boards; older boards show the external-board text instead.
     */
    public static String[] getOutputList(int boardVer) {
	ResourceMap r = CallaLinApp.getResourceMap();
	return new String[] {r.getString("option.disabled"),
		"ROLL " + r.getString("option.out"),
		"PITCH " + r.getString("option.out"),
		"YAW " + (boardVer >= BOARD_VER_3 ? r.getString("option.out")
			: r.getString("option.extBoard"))
	};
    }

    /**
     * Returns the same seven entries regardless of board: LiPo with second argument 2, 3 and 4,
     * then LiFe with 2, 3, 4 and 5.
     */
    public static ArrayList<BatInfo> getBatInfoList() {
	ArrayList<BatInfo> list = new ArrayList<BatInfo>();

	list.add(new BatInfo(BatInfo.TYPE_LIPO, 2));
   	list.add(new BatInfo(BatInfo.TYPE_LIPO, 3));
   	list.add(new BatInfo(BatInfo.TYPE_LIPO, 4));
   	list.add(new BatInfo(BatInfo.TYPE_LIFE, 2));
   	list.add(new BatInfo(BatInfo.TYPE_LIFE, 3));
   	list.add(new BatInfo(BatInfo.TYPE_LIFE, 4));
   	list.add(new BatInfo(BatInfo.TYPE_LIFE, 5));
   	return list;
    }

    /**
     * Id 0 means disabled and is always first. Only boards at BOARD_VER_3 or above add
     * VIRT_CH_1..VIRT_CH_32, with ids 1..32; older boards get the disabled entry alone.
     */
    public static ArrayList<Sprav> getRCOutList(int boardVer) {
	ResourceMap r = CallaLinApp.getResourceMap();

	ArrayList<Sprav> list = new ArrayList<Sprav>();
	list.add(new Sprav(0, r.getString("option.disabled")));

   	if (boardVer >= BOARD_VER_3) {
   	    for (int i = 1; i <= 32; i++) {
   		list.add(new Sprav(i, "VIRT_CH_" + i));
   	    }
   	}

   	return list;
    }

    /**
     * Ids run without gaps from 0 to 36, giving 37 entries. The list is the same whatever info is
     * passed.
     */
    public static ArrayList<Sprav> getAdjVarsList(BoardInfo info) {
	ArrayList<Sprav> list = new ArrayList<Sprav>();
	list.add(new Sprav(0, "P_ROLL"));
	list.add(new Sprav(1, "P_PITCH"));
	list.add(new Sprav(2, "P_YAW"));
	list.add(new Sprav(3, "I_ROLL"));
	list.add(new Sprav(4, "I_PITCH"));
	list.add(new Sprav(5, "I_YAW"));
	list.add(new Sprav(6, "D_ROLL"));
	list.add(new Sprav(7, "D_PITCH"));
	list.add(new Sprav(8, "D_YAW"));

	list.add(new Sprav(9, "POWER_ROLL"));
	list.add(new Sprav(10, "POWER_PITCH"));
	list.add(new Sprav(11, "POWER_YAW"));
	list.add(new Sprav(12, "ACC_LIMITER"));

	list.add(new Sprav(13, "FOLLOW_SPEED_ROLL"));
	list.add(new Sprav(14, "FOLLOW_SPEED_PITCH"));
	list.add(new Sprav(15, "FOLLOW_SPEED_YAW"));
	list.add(new Sprav(16, "FOLLOW_LPF_ROLL"));
	list.add(new Sprav(17, "FOLLOW_LPF_PITCH"));
	list.add(new Sprav(18, "FOLLOW_LPF_YAW"));

	list.add(new Sprav(19, "RC_SPEED_ROLL"));
	list.add(new Sprav(20, "RC_SPEED_PITCH"));
	list.add(new Sprav(21, "RC_SPEED_YAW"));
	list.add(new Sprav(22, "RC_LPF_ROLL"));
	list.add(new Sprav(23, "RC_LPF_PITCH"));
	list.add(new Sprav(24, "RC_LPF_YAW"));
	list.add(new Sprav(25, "RC_TRIM_ROLL"));
	list.add(new Sprav(26, "RC_TRIM_PITCH"));
	list.add(new Sprav(27, "RC_TRIM_YAW"));
	list.add(new Sprav(28, "RC_DEADBAND"));
	list.add(new Sprav(29, "RC_EXPO_RATE"));

	list.add(new Sprav(30, "FOLLOW_MODE"));

	list.add(new Sprav(31, "RC_FOLLOW_YAW"));

	list.add(new Sprav(32, "FOLLOW_DEADBAND"));
	list.add(new Sprav(33, "FOLLOW_EXPO_RATE"));

	list.add(new Sprav(34, "FOLLOW_ROLL_MIX_START"));
	list.add(new Sprav(35, "FOLLOW_ROLL_MIX_RANGE"));

	list.add(new Sprav(36, "GYRO_TRUST"));

	return list;
    }

}
