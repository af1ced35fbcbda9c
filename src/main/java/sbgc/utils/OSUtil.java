package sbgc.utils;

/**
 * Tells the operating system apart by the os.name system property.
 */
public class OSUtil {
	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static boolean isWindows() {
		// The prefix test matches names such as "Windows 10" and "Mac OS X".
		return getOsName().toLowerCase().startsWith("windows");
	}

	public static boolean isMacOS() {
		return getOsName().toLowerCase().startsWith("mac");
	}

	public static boolean isLinux() {
		// Other systems make all three checks return false.
		return getOsName().toLowerCase().startsWith("linux");
	}
}
