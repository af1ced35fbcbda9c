/*
 * Wraps a log4j Logger. Each listener overload logs first and then forwards the same message to
 * the listener if one is given, so a null listener is allowed. The static helpers join strings and
 * flatten stack traces for messages.
 */
package sbgc.utils;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class Log {
	private Logger logger = null;

	public Log(Logger logger) {
		this.logger = logger;
	}
	
	public void trace(String message, ILogListener listener) {
		trace(message);
		if (listener != null) {
			listener.trace(message);
		}
	}
	
	public void trace(String message) {
		logger.trace(message);
	}

	public void trace(String message, Object data[]) {
		// Formats with MessageFormat, so {0} is replaced by data[0]: x={0} with 5 gives x=5.
		trace(MessageFormat.format(message, data));
	}
	
	public void debug(String message, ILogListener listener) {
		debug(message);
		if (listener != null) {
			listener.debug(message);
		}
	}
	
	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message, ILogListener listener) {
		info(message);
		if (listener != null) {
			listener.info(message);
		}
	}
	
	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message, ILogListener listener) {
		warn(message);
		if (listener != null) {
			listener.warn(message);
		}
	}
	
	public void warn(String message) {
		logger.warn(message);
	}

	public void error(String message, ILogListener listener) {
		error(message);
		if (listener != null) {
			listener.error(message);
		}
	}
	
	public void error(String message) {
		logger.error(message);
	}
	
	public static String join(List<String> arr, String glue) {
		StringBuffer res = new StringBuffer();
		// Adds no glue after the last item, so a and b joined with a comma give a,b, and an empty
		// list gives an empty string.
		for (int i = 0; i < arr.size(); i++) {
			res.append(arr.get(i));
			if (i < arr.size() - 1) {
				res.append(glue);
			}
		}
		return res.toString();
	}

	public static String formatStackTrace(Throwable e) {
		StringBuffer res = new StringBuffer();
		// Each frame starts on a new line with ..at; the exception's message is not included.
		for (StackTraceElement st : e.getStackTrace()) {
			res.append("\n..at ");
			res.append(st.toString());
		}
		return res.toString();
	}
}
