/*
 * Describes one debug variable reported by the board: name, type, flags, axis, array size, latest
 * value and display color. DebugVars unpacks its type byte as type in bits 0 to 3, axis in bits 4
 * to 5 and flags in bits 6 to 7.
 */
package sbgc.object;

import java.awt.Color;

public class DebugVar {
	public static final int VAR_TYPE_MASK = 0x0F;
	public static final int VAR_TYPE_UINT8 = 1;
	public static final int VAR_TYPE_INT8 = 2;
	public static final int VAR_TYPE_UINT16 = 3;
	public static final int VAR_TYPE_INT16 = 4;
	public static final int VAR_TYPE_UINT32 = 5;
	public static final int VAR_TYPE_INT32 = 6;
	public static final int VAR_TYPE_FLOAT = 7;
	
	public static final int VAR_FLAG_AXIS_MASK = 0x30;
	public static final int VAR_FLAG_MASK = 0xC0;
	public static final int VAR_FLAG_ANGLE14 = 0x40; //value angle in 14bit resolution
	
	public String name;
	public int type;
	public int flags;
	/**
	 * -1 means no axis; parsed values are -1 to 2.
	 */
	public int axis = -1;
	public int arr_size;
	public int value;
	public int id;
	public Color color = new Color(0,0,0);
	
	public boolean testFlag(int flag) {
		// True if any bit of flag is set.
		return (flags & flag) > 0;
	}
}
