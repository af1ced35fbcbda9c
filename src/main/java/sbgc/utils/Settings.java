/*
 * Keeps application settings in one static Properties object shared by all callers, loaded from
 * and saved to conf/bgc.properties under the process's current directory. get, is and set work
 * only on the in-memory copy, so values from the file appear only after load has run and changes
 * persist only when save is called. Opening the file in either direction creates the conf folder
 * if it is missing.
 */
package sbgc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Settings {
	/**
	 * The constants below are property keys, except those starting with DEFAULT_, which hold
	 * default values.
	 */
	public static final String LAST_USED_PROFILES_DIRECTORY = "last_used_profiles_directory";
	public static final String LAST_USED_FIRMWARE_DIRECTORY = "last_used_firmware_directory";
	public static final String CONF_DIRECTORY = "conf";
	public static final String PROFILES_DIRECTORY = "profiles";
	public static final String PROPERTIES_FILE = "bgc.properties";
	public static final String LATEST_VERSION_AUTOCHECK = "latest.versions.autocheck";
	public static final String LAST_VERSION_CHECK_DATE = "last.version.check.date";
	public static final String LAST_USED_PORT = "last.used.port";
	public static final String LATEST_VERSION_GUI = "latest.version.gui";
	public static final String LATEST_VERSION_FIRMWARE = "latest.version.firmware";
	public static final String LATEST_SERIAL_BAUD = "latest.serial.baud";
	public static final String IGNORED_FIRMWARE_VERSION = "ignored.firmware.version";
	
	public static final String REGISTRATION_DATA_SENT = "registration.data.sent";
	public static final String REGISTRATION_DATA_NAME = "registration.data.name";
	public static final String REGISTRATION_DATA_EMAIL = "registration.data.email";
	public static final String REGISTRATION_DATA_COUNTRY = "registration.data.country";
	
	public static final String BGC_SERVER_HOST = "bgc_server_host";
	public static final String BGC_SERVER_PORT = "bgc_server_port";
	public static final String BGC_SERVER_PATH = "bgc_server_path";
	public static final String BGC_SERVER_TIMEOUT = "bgc_server_timeout";

	public final static String DEFAULT_BGC_SERVER_HOST = "www.gimbal-vendor.example";
	public final static String DEFAULT_BGC_SERVER_PORT = "443"; 
	public final static String DEFAULT_BGC_SERVER_PATH = "/cgi-bin/main.cgi";
	public final static String DEFAULT_BGC_SERVER_TIMEOUT = "30";

	public static final String TEMPORARY_SESSION = "temporary_session";
	public static final String TEMPORARY_SIGNATURE = "temporary_signature";
	
	public static final String REALTIME_DATA_PAUSED = "realtime.data.paused";
	public static final String REQUEST_DEBUG_VARS = "realtime.debug_vars";
	public static final String LOG_RT_DATA = "realtime.log_to_file";
	public static final String LOG_RT_DATA_REWRITE = "realtime.log_rewrite";
	
	private static final Log logger = new Log(Logger.getLogger(Settings.class.getName()));
	
	private final static Properties properties = new Properties();
	
	public static void load() {
		logger.trace("Loading application settings...");
		
		String propertiesFileName = null;
		try {
			propertiesFileName = getPropertiesFileName();
			// When the file is missing, an error is logged and the properties stay as they were.
			try (FileInputStream in = new FileInputStream(propertiesFileName)) {
				// Properties.load adds to the existing entries, overwriting keys present in the
				// file and keeping all others.
				properties.load(in);
			}

			logger.debug("Settings were loaded.");
		} catch (IOException e) {
			logger.error("Error loading properties file ("+propertiesFileName+"): " + e.toString());
		}
	}
	
	public static void save() {
		// Locking on the class serialises concurrent saves; load, get and set take no lock.
		synchronized (Settings.class) {
			
			logger.trace("Saving application settings...");
			
			String propertiesFileName = null;
			try {
				propertiesFileName = getPropertiesFileName();
				try (FileOutputStream out = new FileOutputStream(propertiesFileName)) {
					// Properties.store rewrites the whole file, putting an empty comment line and
					// a date line before the entries.
					properties.store(out, "");
				}

			} catch (IOException e) {
				logger.error("Error saving properties file ("+propertiesFileName+"): " + e.toString());
			}
		}
	}
	
	public static String getWorkingDirectory() throws IOException {
		// Resolves . to an absolute canonical path, so the result depends on the directory the
		// process runs in.
		return new File(".").getCanonicalPath();
	}

	protected static String getPropertiesFileName() throws IOException {
		String workingDirectoryPath = getWorkingDirectory();
		
		File confDirectory = new File(workingDirectoryPath + File.separatorChar + CONF_DIRECTORY);
		
		// Because the folder is created here, even a load leaves a conf folder behind.
		if (!confDirectory.exists()) {
			logger.debug("Creating conf directory...");
			confDirectory.mkdirs();
		}
		return confDirectory.getPath() + File.separatorChar + PROPERTIES_FILE;
	}
	
	public static boolean is(String name) {
		String value = get(name);
		// Only 1 or true, in any letter case, count as true; a missing key, yes or 0 all give
		// false.
		return value != null 
				&& ("1".equals(value)
					|| "true".equalsIgnoreCase(value));
	}
	
	public static String get(String name) {
		return get(name, null);
	}
	
	public static String get(String name, String defaultValue) {
		String value = properties.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public static void set(String name, String value) {
		// Properties rejects a null value with a NullPointerException, and the change stays in
		// memory until save.
		properties.setProperty(name, value);
	}
	
	public static Locale getLocale() {
		// Missing keys fall back to en and EN.
		String language = Settings.get("locale.language", "en");
		String country = Settings.get("locale.country", "EN");
		return new Locale(language, country);
	}
}
