/*
 * Writes rows of text to a file in the logs folder of the working directory, one row per line,
 * with list rows joined by semicolons. Write, flush and close errors are logged and swallowed;
 * only the constructor throws, when the file cannot be opened.
 */
package sbgc.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class DataLogger {
	static final Logger logger = Logger.getLogger(DataLogger.class.getName());
	BufferedWriter log = null;
	String logFileName = null;
	List<String> header = null;
	File file = null;
	
	public static final String LOG_COL_SEPARATOR = ";";
	
	public DataLogger(String logFileName, boolean append) throws Exception {
		try {
			this.logFileName = logFileName;
			file = new File(Settings.getWorkingDirectory() + File.separatorChar + "logs" + File.separatorChar + logFileName);
			file.getParentFile().mkdirs();
			
			log = new BufferedWriter(new FileWriter(file, append));
		} catch (Exception e) {
			throw new Exception("Can't open log file for writing: " + e.toString());
		}
	}

	public void setHeader(List<String> header) {
		this.header = header;
		// isEmpty checks the file length on disk, so rows still held in the writer's buffer do not
		// count. With append false the file starts truncated, so the header is written.
		if (isEmpty()) logData(header);
	}
	
	public void logData(List<String> data) {
		try {
			int i = data.size();
			for (String s : data) {
				log.write(s);
				// Puts the separator only between items, so a, b, c gives a;b;c and an empty list
				// writes a bare line break.
				if (--i > 0) log.write(LOG_COL_SEPARATOR);
			}
			log.newLine();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

	public void logData(String row) {
		try {
			log.write(row);
			log.newLine();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}
	
	public void flush() {
		try {
			log.flush();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}
	
	public void finish() {
		try {
			log.close();
		} catch (Exception e) {
			logger.error(e.toString());
		}
		log = null;
	}

	public String getLogFileName() {
		return logFileName;
	}
	
	public List<String> getHeader() {
		return header;
	}
	
	public boolean isEmpty() {
		return file.length() == 0;
	}
}
