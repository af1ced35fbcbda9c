/*
 * Holds one profile's settings as public fields, mostly three-element arrays, which XStream reads
 * and writes under the alias profile. clone gives a copy whose array fields are new arrays, so
 * editing the copy leaves the original unchanged. equals compares the settings value by value, so
 * two separately built profiles with the same settings match.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Arrays;

@XStreamAlias("profile")
public class BoardProfile implements Cloneable {
	
	/**
	 * RC_MODE_MASK takes the low three bits and RC_INVERSE_MASK bit 3 of one value; e.g. 9 & 7 = 1
	 * is RC_MODE_SPEED, and 9 & 8 = 8 means the inverse bit is set.
	 */
	public static final int RC_MODE_MASK = 7;
	public static final int RC_INVERSE_MASK = 8;
	public static final int RC_MODE_ANGLE = 0;
	public static final int RC_MODE_SPEED = 1;
	
	/**
	 * Values for pwmFreq, matching its inline note.
	 */
	public static final int PWM_FREQ_LOW = 0;
	public static final int PWM_FREQ_HIGH = 1;
	
	public static final int FOLLOW_MODE_DISABLED = 0;
	public static final int FOLLOW_MODE_FC = 1;
	public static final int FOLLOW_MODE_PITCH = 2;
	
	/**
	 * Single-bit flags with values 1, 2 and 4 that can be ORed together; e.g. 1 | 4 = 5 has the
	 * first and third set.
	 */
	public static final int FLAG1_ADC1_AUTO_DETECTION = 1 << 0;
	public static final int FLAG1_ADC2_AUTO_DETECTION = 1 << 1;
	public static final int FLAG1_ADC3_AUTO_DETECTION = 1 << 2;
	
	/**
	 * Omitted by XStream, so the name is neither written to nor restored from the XML; equals
	 * ignores it as well.
	 */
	@XStreamOmitField public String profileName = null;
	
	public int[] P = {0,0,0};
	public int[] I = {0,0,0};
	public int[] D = {0,0,0};
	
	public int angleAccLimit = 0;
	
	public int[] power = {0,0,0};
	public int[] boosterPower = {0,0,0};
	public boolean[] invert = {false,false,false};
	
	public int[] poles = {0,0,0};
	
	/**
	 * extFCGain and rcMix have two elements, rcMap six and servoOut four; clone keeps each length
	 * because it copies with the array's own length.
	 */
	public int[] extFCGain = {0,0};
	
	public int[] rcMinAngle = {0,0,0};
	public int[] rcMaxAngle = {0,0,0};
	public int[] rcMode = {0,0,0};
	public int[] rcLPF = {0,0,0};
	public int[] rcSpeed = {0,0,0};
	public int[] rcFollow = {0,0,0};
	public boolean[] rcInverse = {false, false, false};
	
	public int gyroTrust = 0;
	public boolean useModel = false;
	public int pwmFreq = 0; // 0 - low, 1 - high
	public int serialSpeed = 0;
	
	public int[] rcTrim = {0,0,0};
	/**
	 * rcDeadband and followDeadband start at 10 and 50, the only non-zero scalar defaults.
	 */
	public int rcDeadband = 10;
	public int rcExpoRate = 0;
	public int rcVirtMode = 0;
	
	public int[] rcMap = {0,0,0,0,0,0};
	public int[] rcMix = {0,0};
	
	public int followMode = 0;
	public int followDeadband = 50;
	public int followExpoRate = 0;
	public int follow_roll_mix_start = 0;
	public int follow_roll_mix_range = 0;
	public int[] followSpeed = {0,0,0};
	public int[] followLPF = {0,0,0};
	
	public boolean frameAngleFromMotors = false;
	
	public int[] notchFreq1 = {0,0,0};
	public int[] notchFreq2 = {0,0,0};
	public int[] notchFreq3 = {0,0,0};
	public int[] notchWidth1 = {0,0,0};
	public int[] notchWidth2 = {0,0,0};
	public int[] notchWidth3 = {0,0,0};
	public boolean[] notchEnabled1 = {false,false,false};
	public boolean[] notchEnabled2 = {false,false,false};
	public boolean[] notchEnabled3 = {false,false,false};
	
	public int[] lpfFreq = {0,0,0};
	public boolean[] lpfEnabled = {false,false,false};
	
	public int adaptivePIDEnabled = 0;
	public int adaptivePIDThreshold = 0;
	public int adaptivePIDRate = 0;
	public int adaptivePIDRecoveryFactor = 0;
	
	public int[] servoOut = {0,0,0,0};
	public int servoRate = 0;
	
	public int profile_flags1 = 0;
	
	/**
	 * The reserved arrays are zero-filled and deep-copied by clone but left out of equals, so
	 * profiles that differ only there still compare equal.
	 */
	public int[] reserved = new int[3];
	public int[] reserved_ext = new int[43];
	
	/**
	 * super.clone copies scalars and shares references, so each array field is replaced by
	 * Arrays.copyOf of the same length. Every array field is listed, while profileName stays
	 * shared. A null array here would make Arrays.copyOf throw NullPointerException.
	 */
	public BoardProfile clone() throws CloneNotSupportedException {
		BoardProfile copy = (BoardProfile) super.clone();
		copy.P = Arrays.copyOf(P, P.length);
		copy.I = Arrays.copyOf(I, I.length);
		copy.D = Arrays.copyOf(D, D.length);
		copy.power= Arrays.copyOf(power, power.length);
		copy.boosterPower= Arrays.copyOf(boosterPower, boosterPower.length);
		copy.invert = Arrays.copyOf(invert, invert.length);
		copy.poles = Arrays.copyOf(poles, poles.length);
		copy.extFCGain = Arrays.copyOf(extFCGain, extFCGain.length);
		copy.rcMinAngle = Arrays.copyOf(rcMinAngle, rcMinAngle.length);
		copy.rcMaxAngle = Arrays.copyOf(rcMaxAngle, rcMaxAngle.length);
		copy.rcMode = Arrays.copyOf(rcMode, rcMode.length);
		copy.rcLPF = Arrays.copyOf(rcLPF, rcLPF.length);
		copy.rcSpeed = Arrays.copyOf(rcSpeed, rcSpeed.length);
		copy.rcFollow = Arrays.copyOf(rcFollow, rcFollow.length);
		copy.rcTrim = Arrays.copyOf(rcTrim, rcTrim.length);
		copy.rcMap = Arrays.copyOf(rcMap, rcMap.length);
		copy.rcMix = Arrays.copyOf(rcMix, rcMix.length);
		copy.followSpeed = Arrays.copyOf(followSpeed, followSpeed.length);
		copy.notchFreq1 = Arrays.copyOf(notchFreq1, notchFreq1.length);
		copy.notchFreq2 = Arrays.copyOf(notchFreq2, notchFreq2.length);
		copy.notchFreq3 = Arrays.copyOf(notchFreq3, notchFreq3.length);
		copy.notchWidth1 = Arrays.copyOf(notchWidth1, notchWidth1.length);
		copy.notchWidth2 = Arrays.copyOf(notchWidth2, notchWidth2.length);
		copy.notchWidth3 = Arrays.copyOf(notchWidth3, notchWidth3.length);
		copy.notchEnabled1 = Arrays.copyOf(notchEnabled1, notchEnabled1.length);
		copy.notchEnabled2 = Arrays.copyOf(notchEnabled2, notchEnabled2.length);
		copy.notchEnabled3 = Arrays.copyOf(notchEnabled3, notchEnabled3.length);
		copy.lpfFreq = Arrays.copyOf(lpfFreq, lpfFreq.length);
		copy.lpfEnabled = Arrays.copyOf(lpfEnabled, lpfEnabled.length);
		copy.servoOut = Arrays.copyOf(servoOut, servoOut.length);
		copy.rcInverse = Arrays.copyOf(rcInverse, rcInverse.length);
		copy.followLPF = Arrays.copyOf(followLPF, followLPF.length);
		copy.reserved = Arrays.copyOf(reserved, reserved.length);
		copy.reserved_ext = Arrays.copyOf(reserved_ext, reserved_ext.length);
		return copy;
	}
	
	/**
	 * super.equals is Object identity, a shortcut for the same instance. The instanceof test also
	 * rejects null. Arrays.equals matches by length and element, and two null arrays count as
	 * equal.
	 */
	public boolean equals(Object other) {
		if (super.equals(other)) return true;
		
		if (other != null && other instanceof BoardProfile) {
			BoardProfile p = (BoardProfile)other;
			
			// Compares every setting field except profileName, reserved and reserved_ext; a new
			// field must be added here to take part in equality, and to clone as well if it is an
			// array.
			return 
			Arrays.equals(P, p.P) &&
			Arrays.equals(I, p.I) &&
			Arrays.equals(D, p.D) &&
			angleAccLimit == p.angleAccLimit &&
			Arrays.equals(power, p.power) &&
			Arrays.equals(boosterPower, p.boosterPower) &&
			Arrays.equals(invert, p.invert) &&
			Arrays.equals(poles, p.poles) &&
			Arrays.equals(extFCGain, p.extFCGain) &&
			Arrays.equals(rcMinAngle, p.rcMinAngle) &&
			Arrays.equals(rcMaxAngle, p.rcMaxAngle) &&
			Arrays.equals(rcMode, p.rcMode) &&
			Arrays.equals(rcLPF, p.rcLPF) &&
			Arrays.equals(rcSpeed, p.rcSpeed) &&
			Arrays.equals(rcFollow, p.rcFollow) &&
			Arrays.equals(rcTrim, p.rcTrim) &&
			rcDeadband == p.rcDeadband &&
			gyroTrust == p.gyroTrust &&
			useModel == p.useModel &&
			pwmFreq == p.pwmFreq &&
			serialSpeed == p.serialSpeed &&
			rcExpoRate == p.rcExpoRate &&
			rcVirtMode == p.rcVirtMode &&
			Arrays.equals(rcMap, p.rcMap) &&
			Arrays.equals(rcMix, p.rcMix) &&
			followMode == p.followMode &&
			followExpoRate == p.followExpoRate &&
			followDeadband == p.followDeadband &&
			follow_roll_mix_start == p.follow_roll_mix_start &&
			follow_roll_mix_range == p.follow_roll_mix_range &&
			Arrays.equals(followSpeed, p.followSpeed) &&
			frameAngleFromMotors == p.frameAngleFromMotors &&
			Arrays.equals(notchFreq1, p.notchFreq1) && 
			Arrays.equals(notchFreq2, p.notchFreq2) && 
			Arrays.equals(notchFreq3, p.notchFreq3) && 
			Arrays.equals(notchWidth1, p.notchWidth1) && 
			Arrays.equals(notchWidth2, p.notchWidth2) && 
			Arrays.equals(notchWidth3, p.notchWidth3) && 
			Arrays.equals(notchEnabled1, p.notchEnabled1) && 
			Arrays.equals(notchEnabled2, p.notchEnabled2) && 
			Arrays.equals(notchEnabled3, p.notchEnabled3) && 
			Arrays.equals(lpfFreq, p.lpfFreq) && 
			Arrays.equals(lpfEnabled, p.lpfEnabled) &&
			adaptivePIDEnabled == p.adaptivePIDEnabled &&
			adaptivePIDThreshold == p.adaptivePIDThreshold &&
			adaptivePIDRate == p.adaptivePIDRate &&
			adaptivePIDRecoveryFactor == p.adaptivePIDRecoveryFactor &&
			Arrays.equals(servoOut, p.servoOut) &&
			servoRate == p.servoRate &&
			Arrays.equals(rcInverse, p.rcInverse) && 
			Arrays.equals(followLPF, p.followLPF) &&
			profile_flags1 == p.profile_flags1;
		}
		else return false;
	}
	
}
