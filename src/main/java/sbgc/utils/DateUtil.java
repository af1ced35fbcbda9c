package sbgc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with a SimpleDateFormat pattern in the default time zone.
 */
public class DateUtil {
	public static String format(Date date, String pattern) {
		// SimpleDateFormat is not thread-safe, so each call makes its own; a bad pattern throws
		// IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parse(String text, String pattern) throws ParseException {
		// Text after the part that matches the pattern is ignored.
		return new SimpleDateFormat(pattern).parse(text);
	}
}
