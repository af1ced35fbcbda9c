/*
 * Shared string constants for building requests, so callers spell keys and values the same way.
 * Nothing here ties a value to a key or checks what is sent.
 */
package sbgc.utils.http;

public class Param {
	public static final String ACTION = "act";
	
	public static final String SBGC_FIRMWARE_INFO = "sbgc.firmware_info";
	public static final String SBGC_GET_FIRMWARE = "sbgc.get_firmware";
	public static final String SBGC_SET_FIRMWARE = "sbgc.set_firmware";
	
	/**
	 * EMAIL and COUNTRY match the email and country element names that ResponseFactory reads
	 * inside customer_info.
	 */
	public static final String EMAIL = "email";
	public static final String COUNTRY = "country";
	public static final String PASSWORD = "password";
	public static final String SESSION = "session";
	
	public static final String DEVICE_ID = "device_id";
	public static final String BOARD_VER = "board_ver";
	public static final String FIRMWARE_VER = "firmware_ver";
	public static final String LANG = "lang";
	public static final String SIGN = "sign";
	public static final String MCU_ID = "mcu_id";
	public static final String BOARD_ID = "board_id";
	public static final String BOARD_VERSION = "board_version";
	public static final String BOARD_FEATURES = "board_features";
	/**
	 * VERSION and VERSION_ID match the version and versionId element names that ResponseFactory
	 * reads inside firmware_info.
	 */
	public static final String VERSION = "version";
	public static final String VERSION_ID = "versionId";
	public static final String OS = "os";
	public static final String BIN_FORMAT = "bin_format";
}
