package sbgc.utils;

/**
 * Converts bytes to lower-case hex text, two digits per byte, and back.
 */
public class HexUtil {
	public static String toHex(byte[] data) {
		// Two characters per byte, so the builder never grows.
		StringBuilder res = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// (byte) -1 prints as "ff".
			res.append(String.format("%02x", b & 0xFF));
		}
		return res.toString();
	}

	/**
	 * Each int is taken as one byte: only its low 8 bits are printed.
	 */
	public static String toHex(int[] data) {
		StringBuilder res = new StringBuilder(data.length * 2);
		for (int b : data) {
			// 0x1ff and -1 both print as "ff", since only the low 8 bits remain.
			res.append(String.format("%02x", b & 0xFF));
		}
		return res.toString();
	}

	/**
	 * Reads two hex digits per byte, in either case; throws NumberFormatException on other text or
	 * an odd length.
	 */
	public static byte[] fromHex(String hex) {
		// A null string throws NullPointerException here; an empty one gives an empty array.
		if (hex.length() % 2 != 0)
			throw new NumberFormatException("Odd length of hex string: " + hex.length());
		byte[] res = new byte[hex.length() / 2];
		for (int i = 0; i < res.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not a hex digit pair: " + hex.substring(i * 2, i * 2 + 2));
			// The first digit is the high half: "a5" gives 0xa5. Values from 0x80 up are stored as
			// negative bytes.
			res[i] = (byte) (hi << 4 | lo);
		}
		return res;
	}
}
