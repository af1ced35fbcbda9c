/*
 * Holds the gimbal controller's settings and converts them to and from SerialCommand byte streams.
 * Settings come in two kinds: values shared by the whole board, and a fixed array of BoardProfile
 * objects with one per profile. parse reads one profile plus the shared fields from a read
 * command, and formatWriteCommand writes the same fields in the same order. So a field added,
 * removed or reordered in one method must change the same way in the other. parseAdjVarsReadCmd
 * and formatAdjVarsWriteCmd do the same for the adjustable-variable configs. A static current
 * instance is shared through getCurParams and setCurParams, and clone gives deep copies that
 * compare can check against the edited object.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;

/**
 * XStream writes instances under the element name board-params. Fields marked XStreamOmitField
 * (profiles, curProfile and curIMU) are left out of that XML, so a reloaded object keeps the
 * values its constructor gave them.
 */
@XStreamAlias("board-params")
public class BoardParams implements Cloneable {
    static final Logger logger = Logger.getLogger(BoardParams.class.getName());

    /**
     * Axis indices used for axisName and for every three-element per-axis array in this class and
     * in BoardProfile.
     */
    public static final int ROLL = 0, PITCH = 1, YAW = 2;
    public static final String[] axisName = { "ROLL", "PITCH", "YAW" };

    /**
     * Sets the length of profiles and the upper bound parse checks. The clamp applied to the
     * board's active profile uses the literal 4, which equals this value minus one.
     */
    public static final int NUM_PROFILES_MAX = 5;
    
    /**
     * Command codes are not ordered by profile number: profiles 1 to 3 are codes 1 to 3, while
     * profiles 4 and 5 are codes 14 and 15.
     */
    public static final int CMD_NO         = 0,
                       CMD_PROFILE1        = 1, 
                       CMD_PROFILE2        = 2, 
                       CMD_PROFILE3        = 3,
                       CMD_SWAP_PITCH_ROLL = 4, 
                       CMD_SWAP_YAW_ROLL   = 5, 
                       CMD_CALIB_ACC       = 6, 
                       CMD_RESET           = 7, 
                       CMD_SET_ANGLE       = 8,
                       CMD_CALIB_GYRO      = 9,
                       CMD_MOTOR_TOGGLE    = 10,
                       CMD_MOTOR_ON   	   = 11,
                       CMD_MOTOR_OFF       = 12,
                       CMD_FRAME_UPSIDE_DOWN = 13,
                       CMD_PROFILE4        = 14,
                       CMD_PROFILE5        = 15,
                       CMD_AUTO_PID        = 16,
                       CMD_LOOK_DOWN       = 17,
                       CMD_HOME_POSITION   = 18,
                       CMD_RC_BIND		   = 19;
    
    /**
     * Values parse stores in BoardProfile.rcVirtMode.
     */
    public static final int RC_VIRT_MODE_NORMAL   	 = 0,
						    RC_VIRT_MODE_CPPM    	 = 1,
						    RC_VIRT_MODE_SBUS    	 = 2,
						    RC_VIRT_MODE_SPEKTRUM 	 = 3;

    /**
     * Bit flags combined with a base input number. For example, RC_INPUT_ADC1 = 33 =
     * RC_INPUT_ANALOG_BIT (32) | 1.
     */
    public static final int RC_INPUT_ANALOG_BIT = 32,
    		                RC_INPUT_VIRT_BIT   = 64,
    		                RC_INPUT_API_VIRT_BIT = 128;

    /**
     * The ADC inputs 33 to 35 are the analog bit plus 1 to 3.
     */
    public static final int INPUT_NO          = 0,
    					RC_INPUT_ROLL         = 1, 
                        RC_INPUT_PITCH        = 2, 
                        EXT_FC_INPUT_ROLL     = 3, 
                        EXT_FC_INPUT_PITCH    = 4, 
                        RC_INPUT_YAW          = 5,
                        
                        RC_INPUT_ADC1         = 33, 
                        RC_INPUT_ADC2         = 34, 
                        RC_INPUT_ADC3         = 35;
    
    /**
     * Powers of two, so beeper_modes can hold several at once. For example, CONFIRM | ERROR = 2 |
     * 4 = 6.
     */
    public static final int BEEPER_MODE_CALIBRATE = 1,
    				    BEEPER_MODE_CONFIRM = 2,
    				    BEEPER_MODE_ERROR   = 4,
    				    BEEPER_MODE_ALARM   = 8,
    		            BEEPER_MODE_MOTORS  = 128;
    
    /**
     * Values carried in curIMU, which defaults to IMU_TYPE_MAIN.
     */
    public static final int IMU_TYPE_MAIN  = 1,
    		                IMU_TYPE_FRAME = 2;

    /**
     * The mask and the force bit split one value into a type in the low four bits and a separate
     * 0x10 flag. For example, 0x12 & ENCODER_TYPE_MASK = 2, with ENCODER_FORCE_BIT also set.
     */
    public static final int ENCODER_TYPE_MASK = 0x0F,
    					    ENCODER_FORCE_BIT = 0x10,
    					    ENC_TYPE_AS5048A  = 1,
    					    ENC_TYPE_AS5048B  = 2,
    					    ENC_TYPE_AS5048_PWM = 3,
    					    ENC_TYPE_AMT203   = 4,
    					    ENC_TYPE_MA3_10BIT  = 5,
    					    ENC_TYPE_MA3_12BIT  = 6;
    
    /**
     * Indexed by encoder type, so index 0 is the disabled state. The names stop at
     * ENC_TYPE_AMT203.
     */
    public static final String[] ENC_TYPE_NAMES = { "DISABLED", "AS5048A (SPI)", "AS5048B (I2C)", "AS5048A,B (PWM)", "AMT203 (SPI)" };
    public static final int
		                    FLAG1_REMEBER_LAST_USED_PROFILE = 0x01;

    /**
     * Shared by every caller of getCurParams and starts as a default-constructed instance.
     * setCurParams replaces the reference without copying it, so code that fetched the old object
     * keeps editing the old one.
     */
    private static BoardParams curParams = new BoardParams();

    /**
     * Clamps val into min..max. For example, constrain(7, 0, 4) = 4 and constrain(-1, 0, 4) = 0.
     */
    public static int constrain(int val, int min, int max) {
        return val < min ? min : val > max ? max : val;
    }

    /**
     * Any axis outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public static final String getAxisName(int axis) {
        return axisName[axis];
    }

    public static BoardParams getCurParams() {
        return curParams;
    }
    
    public static void setCurParams(BoardParams params) {
    	curParams = params;
    }
    
    /**
     * Left out of the XML, so the XStream form carries only the shared fields.
     */
    @XStreamOmitField
    public BoardProfile[] profiles;
    
    public int bat_threshold_alarm, bat_threshold_motors, bat_comp_ref;
    public int beeper_modes;
    /**
     * Signed axis codes sent as signed bytes. axisMapToIndex and axisIndexToMap convert them to
     * and from index form.
     */
    public int axisTop = 0, axisRight = 0, frameAxisTop = 0, frameAxisRight = 0, frame_imu_pos = 0;
    public int gyroLPF = 0, gyroSens = 0;
    public boolean i2c_pullups = false;
    public boolean skip_gyro_cal = false;
    /**
     * These array lengths are part of the wire layout. The write loops send exactly length bytes
     * for each array, so changing a length changes the command size.
     */
    public int rcCmd[] = new int[]{0,0,0},
    		   menuCmd[] = new int[]{0,0,0,0,0,0},
               outputMap[] = new int[]{0,0,0},
               followOffset[] = new int[]{0,0,0};
    /**
     * Sent as words, and only in the non-legacy command layouts.
     */
    public int[] rcMemory = new int[]{0,0,0};
    public int general_flags1 = 0;
    //encoders
	public int encoder_type = 0;
	/**
	 * parse replaces the encoder and motor arrays below with new arrays from the command reader
	 * instead of filling them. Any reference held to an earlier array is not updated.
	 */
	public int[] encoder_offset = new int[]{0,0,0};
	public int[] encoder_fld_offset = new int[]{0,0,0};
	public int[] manual_set_time = new int[]{0,0,0};
	public int[] motor_heating_factor = new int[]{0,0,0};
	public int[] motor_cooling_factor = new int[]{0,0,0};
	public int encoder_cfg = 0;
	public int encoder_lpf = 0;
	public int[] encoder_mag_link = new int[]{0,0,0};
	public int[] motor_gear = new int[]{0,0,0};

	/**
	 * The fixed counts of 10 trigger configs and 15 analog configs decide how many entries the
	 * adj-vars commands read and write, in index order.
	 */
	public AdjVarTriggerCfg[] adj_vars_trigger = new AdjVarTriggerCfg[10];
	public AdjVarAnalogCfg[] adj_vars_analog = new AdjVarAnalogCfg[15];
    
    @XStreamOmitField
    public int curProfile = 0;
    @XStreamOmitField
    public int curIMU = IMU_TYPE_MAIN;
    
    /**
     * Fills every profile and adj-var slot so none is null. The per-element loops in parse, clone
     * and the adj-var methods depend on that.
     */
    public BoardParams() {
        profiles = new BoardProfile[NUM_PROFILES_MAX];
        for(int i = 0; i < profiles.length; i++)
            profiles[i] = new BoardProfile();
		for(int i = 0; i < adj_vars_trigger.length; i++)
			adj_vars_trigger[i] = new AdjVarTriggerCfg();
		for(int i = 0; i < adj_vars_analog.length; i++)
			adj_vars_analog[i] = new AdjVarAnalogCfg();
    }

    public BoardProfile getCurProfile() {
        return profiles[curProfile];
    }
    
    /**
     * Reads one of two layouts chosen by cmd.id, and must read fields in exact wire order.
     * CMD_READ_PARAMS_EXT carries the filter settings for the given profile plus the shared
     * encoder and motor settings. Any other id carries the main block. Some fields in that block
     * appear only when the id is not CMD_READ_PARAMS. An out-of-range profile fails before any
     * byte is read. The method ends with checkFinished on the command.
     */
    public void parse(SerialCommand cmd, int profile) throws IOException {
        logger.info("Parsing cmd " + cmd.id + " for profile " + profile + "..");
        if(profile < 0 || profile >= NUM_PROFILES_MAX)
            throw new IOException("Wrong profile " + profile);
        BoardProfile p = profiles[profile];
        // Extended layout: three per-axis notch frequency and width pairs, then per-axis low-pass
        // frequencies as words.
        if(cmd.id == SerialCommand.CMD_READ_PARAMS_EXT) {
	        p.notchFreq1 = cmd.readByte3();
	        p.notchWidth1 = cmd.readByte3();
	        p.notchFreq2 = cmd.readByte3();
	        p.notchWidth2 = cmd.readByte3();
	        p.notchFreq3 = cmd.readByte3();
	        p.notchWidth3 = cmd.readByte3();
	        p.lpfFreq = cmd.readWord3(); 
            // Each axis has one flag byte with bit 0x01 for notch 1, 0x02 for notch 2, 0x04 for
            // notch 3 and 0x08 for low-pass. For example, 0x05 enables notches 1 and 3. The
            // frequency doubling turns a raw 50 into 100, and formatWriteCommand halves it back.
            for(int i = 0; i < 3; i++) {
            	int flags = cmd.readByte();
            	p.notchEnabled1[i] = (flags & 0x01) > 0;
            	p.notchEnabled2[i] = (flags & 0x02) > 0;
            	p.notchEnabled3[i] = (flags & 0x04) > 0;
            	p.lpfEnabled[i] = (flags & 0x08) > 0;
            	//board stores notch frequencies in 0.5Hz units
            	p.notchFreq1[i] *= 2;
            	p.notchFreq2[i] *= 2;
            	p.notchFreq3[i] *= 2;
            }
            encoder_offset = cmd.readWord3();
            encoder_fld_offset = cmd.readWord3();
            manual_set_time = cmd.readByte3();
            motor_heating_factor = cmd.readByte3();
            motor_cooling_factor = cmd.readByte3();
            encoder_type = cmd.readByte();
            encoder_cfg = cmd.readByte();
            encoder_lpf = cmd.readByte();
            encoder_mag_link = cmd.readByte3();
            motor_gear = cmd.readWordUnsigned3();
            cmd.readByteArr(p.reserved_ext); 
        } else {
	        // Main layout. Per-axis PID, power, invert and poles are read interleaved by axis, not
	        // grouped by field.
	        for(int i = 0; i < 3; i++) {
	            p.P[i] = cmd.readByte();
	            p.I[i] = cmd.readByte();
	            p.D[i] = cmd.readByte();
	            p.power[i] = cmd.readByte();
	            p.invert[i] = cmd.readBoolean();
	            p.poles[i] = cmd.readByte();
	        }
	
	        p.angleAccLimit = cmd.readByte();
	        // Exactly two signed gain bytes, not three.
	        for(int i = 0; i < 2; i++)
	            p.extFCGain[i] = cmd.readByteSigned();
	        for(int i = 0; i < 3; i++) {
	            p.rcMinAngle[i] = cmd.readWord();
	            p.rcMaxAngle[i] = cmd.readWord();
	            p.rcMode[i] = cmd.readByte();
	            p.rcLPF[i] = cmd.readByte();
	            p.rcSpeed[i] = cmd.readByte();
	            p.rcFollow[i] = cmd.readByteSigned();
	        }
	        p.gyroTrust = cmd.readByte();
	        p.useModel = cmd.readBoolean();
	        p.pwmFreq = cmd.readByte();
	        p.serialSpeed = cmd.readByte();
	        // The number of trim bytes read is set by the array length in BoardProfile.
	        for(int i=0; i < p.rcTrim.length; i++)
	            p.rcTrim[i] = cmd.readByteSigned();
	        p.rcDeadband = cmd.readByte();
	        p.rcExpoRate = cmd.readByte();
	        p.rcVirtMode = cmd.readByte();
	        cmd.readByteArr(p.rcMap);
	        cmd.readByteArr(p.rcMix);
	        p.followMode = cmd.readByte();
	        p.followDeadband = cmd.readByte();
	        p.followExpoRate = cmd.readByte();
	        // followOffset, axisTop, axisRight and the other shared fields below sit inside this
	        // per-profile block. Parsing any profile therefore overwrites them for all profiles.
	        for(int i = 0; i < 3; i++)
	            followOffset[i] = cmd.readByteSigned();
	        axisTop = cmd.readByteSigned();
	        axisRight = cmd.readByteSigned();
            // The CMD_READ_PARAMS layout leaves out the frame-IMU fields; every other main-block
            // id includes them.
            if(cmd.id != SerialCommand.CMD_READ_PARAMS) {
                frameAxisTop = cmd.readByteSigned();
                frameAxisRight = cmd.readByteSigned();
                frame_imu_pos = cmd.readByte();
            }
	        gyroLPF = cmd.readByte();
	        gyroSens = cmd.readByte();
	        i2c_pullups = cmd.readBoolean();
	        skip_gyro_cal = cmd.readBoolean();
	        cmd.readByteArr(rcCmd);
	        cmd.readByteArr(menuCmd);
	        cmd.readByteArr(outputMap);
	        bat_threshold_alarm = cmd.readWord();
	        bat_threshold_motors = cmd.readWord();
	        bat_comp_ref = cmd.readWord();
	        beeper_modes = cmd.readByte();
	        p.follow_roll_mix_start = cmd.readByte();
	        p.follow_roll_mix_range = cmd.readByte();
	
	        cmd.readByteArr(p.boosterPower);
	        cmd.readByteArr(p.followSpeed);
	
	        p.frameAngleFromMotors = cmd.readBoolean();
            // Everything from rcMemory through curIMU is likewise present only when the id is not
            // CMD_READ_PARAMS.
            if(cmd.id != SerialCommand.CMD_READ_PARAMS) {
                cmd.readWordArr(rcMemory);
                cmd.readByteArr(p.servoOut);
                // The board sends this rate divided by 10. For example, raw 5 is stored as 50, and
                // formatWriteCommand divides by 10 again, so 57 goes out as 5.
                p.servoRate = cmd.readByte() * 10;
                p.adaptivePIDEnabled = cmd.readByte();
                p.adaptivePIDThreshold = cmd.readByte();
                p.adaptivePIDRate = cmd.readByte();
                p.adaptivePIDRecoveryFactor = cmd.readByte();
                cmd.readByteArr(p.followLPF);
                general_flags1 = cmd.readWordUnsigned();
                p.profile_flags1 = cmd.readWordUnsigned();
                cmd.readByteArr(p.reserved);
                curIMU = cmd.readByte();
            }
	        // The board's active profile is clamped so getCurProfile stays in range. For example,
	        // a raw 9 becomes 4.
	        curProfile = constrain(cmd.readByte(), 0, 4);
        }
        cmd.checkFinished();
    }
    
    /**
     * Reads the 10 trigger configs and then the 15 analog configs in that order. This must match
     * formatAdjVarsWriteCmd.
     */
    public void parseAdjVarsReadCmd(SerialCommand cmd) throws IOException {
        logger.info("Parsing adj.vars configuration..");
    	for(int i = 0; i < adj_vars_trigger.length; i++)
    		adj_vars_trigger[i].readCfgCmd(cmd);
    	
    	for(int i = 0; i < adj_vars_analog.length; i++)
    		adj_vars_analog[i].readCfgCmd(cmd);
    }
    
    /**
     * Board version 30 or higher sends the extended layout when extended is true and PARAMS_3
     * otherwise. With no BoardInfo or an older board, the main layout is written with
     * CMD_WRITE_PARAMS and extended is ignored. The profile byte is written before the profile
     * lookup. Any exception, including a bad profile index, is logged and rethrown as IOException.
     */
    public SerialCommand formatWriteCommand(int profile, boolean extended) throws IOException {
        try {
        	int cmd_id;
        	if(BoardInfo.getBoardInfo() != null && BoardInfo.getBoardInfo().boardVer >= 30)
        		cmd_id = extended ? SerialCommand.CMD_WRITE_PARAMS_EXT : SerialCommand.CMD_WRITE_PARAMS_3;
        	else
                cmd_id = SerialCommand.CMD_WRITE_PARAMS;//older boards use command 87
            SerialCommand cmd = new SerialCommand(cmd_id, SerialCommand.MAX_SIZE);
            cmd.writeByte(profile);
            BoardProfile p = profiles[profile];
            if(cmd.id == SerialCommand.CMD_WRITE_PARAMS_EXT) {
            	// Notch frequencies are halved into temporary arrays so the profile keeps its own
            	// values. Integer division drops odd values: 101 goes out as 50 and reads back as
            	// 100.
            	int[] freq1 = new int[3];
            	int[] freq2 = new int[3];
            	int[] freq3 = new int[3];
	            for(int i=0; i < 3; i++) {
	            	freq1[i] = p.notchFreq1[i] / 2;
	            	freq2[i] = p.notchFreq2[i] / 2;
	            	freq3[i] = p.notchFreq3[i] / 2;
	            }
                cmd.writeByteArr(freq1);
                cmd.writeByteArr(p.notchWidth1);
                cmd.writeByteArr(freq2);
                cmd.writeByteArr(p.notchWidth2);
                cmd.writeByteArr(freq3);
                cmd.writeByteArr(p.notchWidth3);
                cmd.writeWordArr(p.lpfFreq);
                // Rebuilds each axis flag byte with the same bit layout parse decodes.
                for(int i=0; i < 3; i++) {
                	int flags = 0;
                	if(p.notchEnabled1[i])
                		flags |= 0x01;
                	if(p.notchEnabled2[i])
                		flags |= 0x02;
                	if(p.notchEnabled3[i])
                		flags |= 0x04;
                	if(p.lpfEnabled[i])
                		flags |= 0x08;
                	cmd.writeByte(flags);
                }
	            cmd.writeWordArr(encoder_offset);
	            cmd.writeWordArr(encoder_fld_offset);
	            cmd.writeByteArr(manual_set_time);
	            cmd.writeByteArr(motor_heating_factor);
	            cmd.writeByteArr(motor_cooling_factor);
	            cmd.writeByte(encoder_type);
	            cmd.writeByte(encoder_cfg);
	            cmd.writeByte(encoder_lpf);
	            cmd.writeByteArr(encoder_mag_link);
	            cmd.writeWordArr(motor_gear);
	            cmd.writeByteArr(p.reserved_ext);
            } else {
		        for(int i=0; i < 3; i++) {
		            cmd.writeByte(p.P[i]);
		            cmd.writeByte(p.I[i]);
		            cmd.writeByte(p.D[i]);
		            cmd.writeByte(p.power[i]);
		            cmd.writeBoolean(p.invert[i]);
		            cmd.writeByte(p.poles[i]);
		        }
		
		        cmd.writeByte(p.angleAccLimit);
		        for(int i=0; i < 2; i++)
		            cmd.writeByteSigned(p.extFCGain[i]);
		        for(int i=0; i < 3; i++) {
		            cmd.writeWord(p.rcMinAngle[i]);
		            cmd.writeWord(p.rcMaxAngle[i]);
		            cmd.writeByte(p.rcMode[i]);
		            cmd.writeByte(p.rcLPF[i]);
		            cmd.writeByte(p.rcSpeed[i]);
		            cmd.writeByteSigned(p.rcFollow[i]);
		        }
		
		        cmd.writeByte(p.gyroTrust);
		        cmd.writeBoolean(p.useModel);
		        cmd.writeByte(p.pwmFreq);
		        cmd.writeByte(p.serialSpeed);
		        for(int i=0; i < p.rcTrim.length; i++)
		            cmd.writeByteSigned(p.rcTrim[i]);
		        cmd.writeByte(p.rcDeadband);
		        cmd.writeByte(p.rcExpoRate);
		        cmd.writeByte(p.rcVirtMode);
		        for(int i=0; i < p.rcMap.length; i++)
		            cmd.writeByte(p.rcMap[i]);
		        for(int i=0; i < p.rcMix.length; i++)
		            cmd.writeByte(p.rcMix[i]);
		        cmd.writeByte(p.followMode);
		        cmd.writeByte(p.followDeadband);
		        cmd.writeByte(p.followExpoRate);
		        for(int i=0; i < 3; i++)
		            cmd.writeByteSigned(followOffset[i]);
		        cmd.writeByteSigned(axisTop);
		        cmd.writeByteSigned(axisRight);
                // The legacy write layout leaves out the frame-IMU fields, matching the
                // CMD_READ_PARAMS read.
                if(cmd.id != SerialCommand.CMD_WRITE_PARAMS) {
                    cmd.writeByteSigned(frameAxisTop);
                    cmd.writeByteSigned(frameAxisRight);
                    cmd.writeByte(frame_imu_pos);
                }
		        cmd.writeByte(gyroLPF);
		        cmd.writeByte(gyroSens);
		        cmd.writeBoolean(i2c_pullups);
		        cmd.writeBoolean(skip_gyro_cal);
		        for(int i=0; i < rcCmd.length; i++)
		            cmd.writeByte(rcCmd[i]);
		        for(int i=0; i < menuCmd.length; i++)
	                cmd.writeByte(menuCmd[i]);
		        for(int i=0; i < outputMap.length; i++)
		            cmd.writeByte(outputMap[i]);
		        
		        cmd.writeWord(bat_threshold_alarm);
		        cmd.writeWord(bat_threshold_motors);
		        cmd.writeWord(bat_comp_ref);
		        cmd.writeByte(beeper_modes);
		        cmd.writeByte(p.follow_roll_mix_start);
		        cmd.writeByte(p.follow_roll_mix_range);
		        for(int i=0; i < 3; i++)
		            cmd.writeByte(p.boosterPower[i]);
		        for(int i=0; i < 3; i++)
		            cmd.writeByte(p.followSpeed[i]);
		        cmd.writeBoolean(p.frameAngleFromMotors);
                // The same id test gates the tail block, so CMD_WRITE_PARAMS_3 sends rcMemory
                // through curIMU and CMD_WRITE_PARAMS does not.
                if(cmd.id != SerialCommand.CMD_WRITE_PARAMS) {
                    cmd.writeWordArr(rcMemory);
                    cmd.writeByteArr(p.servoOut);
                    cmd.writeByte(p.servoRate / 10);
                    cmd.writeByte(p.adaptivePIDEnabled);
                    cmd.writeByte(p.adaptivePIDThreshold);
                    cmd.writeByte(p.adaptivePIDRate);
                    cmd.writeByte(p.adaptivePIDRecoveryFactor);
                    cmd.writeByteArr(p.followLPF);
                    cmd.writeWord(general_flags1);
                    cmd.writeWord(p.profile_flags1);
                    cmd.writeByteArr(p.reserved);
                    cmd.writeByte(curIMU);
                }
		        // Written last in the main layout, just as parse reads it last.
		        cmd.writeByte(curProfile);
            }
            return cmd;
        } catch(Exception e) {
            logger.error("Failed to format command from params: " + e.toString());
            throw new IOException("Failed to format command from params", e);
        }
    }
    
    /**
     * Writes the 10 trigger configs and then the 15 analog configs in the order
     * parseAdjVarsReadCmd reads them. Zero bytes then pad the command to 128 bytes in total.
     */
    public SerialCommand formatAdjVarsWriteCmd() throws IOException {
        logger.info("Formatting adj.vars configuration..");
        SerialCommand cmd = new SerialCommand(SerialCommand.CMD_WRITE_ADJ_VARS_CFG, SerialCommand.MAX_SIZE);
        
        for(int i = 0; i < adj_vars_trigger.length; i++)
			adj_vars_trigger[i].writeCfgCmd(cmd);
		
		for(int i = 0; i < adj_vars_analog.length; i++)
			adj_vars_analog[i].writeCfgCmd(cmd);
		//pad command to 128 bytes
		cmd.writeEmptyArr(128 - cmd.len);
    	return cmd;
    }
    
    /**
     * super.clone copies primitives and references. Each int array and each profile is then
     * replaced so the copy shares none of them. Any new array field must be copied here too, or
     * edits to the copy reach the original. The adj-var arrays are copied with their classes'
     * copyOf.
     */
    @Override
    public BoardParams clone() throws CloneNotSupportedException {
        BoardParams copy = (BoardParams)super.clone();
        copy.profiles = new BoardProfile[profiles.length];
        copy.followOffset = Arrays.copyOf(followOffset, followOffset.length);
        for(int i = 0; i < profiles.length; i++)
            copy.profiles[i] = profiles[i].clone();
        copy.rcCmd = Arrays.copyOf(rcCmd, rcCmd.length);
        copy.menuCmd = Arrays.copyOf(menuCmd, menuCmd.length);
        copy.outputMap = Arrays.copyOf(outputMap, outputMap.length);
        copy.manual_set_time = Arrays.copyOf(manual_set_time, manual_set_time.length);
        copy.motor_heating_factor = Arrays.copyOf(motor_heating_factor, motor_heating_factor.length);
        copy.motor_cooling_factor = Arrays.copyOf(motor_cooling_factor, motor_cooling_factor.length);
        copy.encoder_offset = Arrays.copyOf(encoder_offset, encoder_offset.length);
        copy.encoder_fld_offset = Arrays.copyOf(encoder_fld_offset, encoder_fld_offset.length);
        copy.rcMemory = Arrays.copyOf(rcMemory, rcMemory.length);
        copy.encoder_mag_link = Arrays.copyOf(encoder_mag_link, encoder_mag_link.length);
        copy.motor_gear = Arrays.copyOf(motor_gear, motor_gear.length);
        copy.adj_vars_trigger = AdjVarTriggerCfg.copyOf(adj_vars_trigger);
        copy.adj_vars_analog = AdjVarAnalogCfg.copyOf(adj_vars_analog);
        return copy;
    }
    
    /**
     * Compares one profile plus the shared fields. The &= operator evaluates every comparison
     * without stopping early. Other profiles, curProfile, curIMU and general_flags1 are not
     * compared. The adj-var arrays are compared element by element with their classes' equals.
     */
    public boolean compare(BoardParams p, int profile) {
        boolean res = profiles[profile].equals(p.profiles[profile]);
        res &= axisTop == p.axisTop;
        res &= axisRight == p.axisRight;
        res &= frameAxisTop == p.frameAxisTop;
        res &= frameAxisRight == p.frameAxisRight;
        res &= gyroLPF == p.gyroLPF;
        res &= gyroSens == p.gyroSens;
        res &= i2c_pullups == p.i2c_pullups;
        res &= skip_gyro_cal == p.skip_gyro_cal;
        res &= frame_imu_pos == p.frame_imu_pos;
        res &= Arrays.equals(rcCmd, p.rcCmd);
        res &= Arrays.equals(menuCmd, p.menuCmd);
        res &= Arrays.equals(outputMap, p.outputMap);
        res &= Arrays.equals(followOffset, p.followOffset);
        res &= bat_threshold_alarm == p.bat_threshold_alarm;
        res &= bat_threshold_motors == p.bat_threshold_motors;
        res &= bat_comp_ref == p.bat_comp_ref;
        res &= beeper_modes == p.beeper_modes;
        res &= Arrays.equals(manual_set_time, p.manual_set_time);
        res &= Arrays.equals(motor_heating_factor, p.motor_heating_factor);
        res &= Arrays.equals(motor_cooling_factor, p.motor_cooling_factor);
        res &= Arrays.equals(encoder_offset, p.encoder_offset);
        res &= Arrays.equals(encoder_fld_offset, p.encoder_fld_offset);
        res &= encoder_type == p.encoder_type;
        res &= encoder_cfg == p.encoder_cfg;
        res &= Arrays.equals(rcMemory, p.rcMemory);
        res &= encoder_lpf == p.encoder_lpf;
        res &= Arrays.equals(encoder_mag_link, p.encoder_mag_link);
        res &= Arrays.equals(adj_vars_trigger, p.adj_vars_trigger);
        res &= Arrays.equals(adj_vars_analog, p.adj_vars_analog);
        res &= Arrays.equals(motor_gear, p.motor_gear);
        return res;
    }
    
	/**
	 * A positive value maps to val - 1, capped at 2, so 1, 2 and 3 give 0, 1 and 2. Zero or a
	 * negative value maps to 2 - val, capped at 5, so -1 gives 3 and -3 gives 5, and 0 gives 2.
	 */
	public static int axisMapToIndex(int val) {
		return val > 0 ? Math.min(val - 1, 2) : Math.min(2 - val, 5);
	}
	
	/**
	 * Reverses the mapping above: index 0 to 2 gives 1 to 3, and 3 to 5 gives -1 to -3. For
	 * example, 4 gives -2, and axisMapToIndex(-2) returns 4.
	 */
	public static int axisIndexToMap(int index) {
		return index > 2 ? 2 - index : index + 1;
	}

	/**
	 * True only for AS5048A and AMT203. The whole value is compared, so a type with
	 * ENCODER_FORCE_BIT set, such as 0x11, returns false unless masked with ENCODER_TYPE_MASK
	 * first.
	 */
	public static boolean is_encoder_SPI(int type) {
		return type == ENC_TYPE_AS5048A || type == ENC_TYPE_AMT203;
	}

    /**
     * Ids at or above the profile count are ignored without error. A negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setProfileName(int profileId, String name) {
        if(profileId < profiles.length) {
            profiles[profileId].profileName = name;
        }
    }
}
