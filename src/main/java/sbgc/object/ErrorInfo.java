/*
 * Keeps the current error state as a static bit mask plus an optional text and turns it into
 * display strings. Each change posts a refresh of the main view to the Swing event thread rather
 * than touching the view from the caller's thread.
 */
package sbgc.object;

import javax.swing.SwingUtilities;

import callalin.CallaLinApp;

public class ErrorInfo {
	
    public static final int ERR_NO_SENSOR = 1;
	public static final int ERR_CALIB_ACC = 2;
	public static final int ERR_SET_POWER = 4;
	public static final int ERR_CALIB_POLES = 8;
	
	public static final int ERR_PROTECTION = 16;
	public static final int ERR_SERIAL_DATA_CORRUPTED = 32;
	public static final int ERR_LOW_BAT1 = 64;
	public static final int ERR_LOW_BAT2 = 128;
	
	public static final int ERR_GUI_VERSION = 256;
	public static final int ERR_MISS_STEPS = 512;
	public static final int ERR_SYTEM_ERROR = 1024;
	
	public static final int ERR_MISSED_DATA = 1 << 16;
	
	private static int curError = 0;
	private static String curErrorText = null;
	
	public static String getCurErrors() {
		if (curError == 0 && curErrorText == null) return "";
		
		StringBuffer res = new StringBuffer();
		// Only bits 0 to 14 are looked up, each by resource key error<code>.title; e.g. bit 3
		// gives error8.title.
		for (int i=0; i<15; i++) {
			int code = 1 << i;
			if ((code & curError) != 0) {
				String title = CallaLinApp.getResourceMap(ErrorInfo.class).getString("error"+code+".title");
				if (title == null) title = "UNKNOWN ERROR: " + code;
				if (res.length() > 0) res.append("; ");
				res.append(title);
			}
		}
		//add text description error
		if (curErrorText != null) {
			if (res.length() > 0) res.append("; ");
			res.append(curErrorText);
		}
		
		return res.toString();
	}
	
	public static String getCurErrorsDescr() {
		String descr = null;
		if (curError != 0) {
			// Each set bit overwrites descr, so the highest set bit wins: curError 5 returns
			// error4.descr.
			for (int i=0; i<15; i++) {
				int code = 1 << i;
				if ((code & curError) != 0) {
					descr = CallaLinApp.getResourceMap(ErrorInfo.class).getString("error"+code+".descr");
				}
			}
		}
		return (descr != null) ? descr : "";
	}
	
	/**
	 * Sets the new firmware part of the current error
	 * @param error - new firmware error code
	 */
	public static void setBoardError(int error) {
		// Keeps bits 8 to 15 and replaces the rest: curError 0x10101 with error 2 gives 0x0100 | 2
		// = 0x102, so bits 16 and above, such as ERR_MISSED_DATA, are cleared too.
		int newCodes = (curError & 0xFF00) | error;
		if ((curError ^ newCodes) != 0) {
			curError = newCodes;
			updateError();
		}
	}
	
	public static void addError(int error) {
		// Adds only when none of the given bits is already set: with curError 1, addError(3)
		// changes nothing.
		if ((curError & error) == 0) {
			curError |= error;
			updateError();
		}
	}
	
	public static void clearError(int error) {
		if ((curError & error) != 0) {
			curError &= ~error;
			updateError();
		}
	}
	
	public static boolean checkError(int error) {
		return (error & curError) != 0;
	}
	
	public static void updateStatus(final String text) {
		try{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CallaLinApp.mainView.updateStatus(text);
				}
			});
		} catch (Exception ignore) {
		}
	} 
	
	public static void updateError() {
		try{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CallaLinApp.mainView.updateError();
				}
			});
		} catch (Exception ignore) {
		}
	}
	
	public static boolean isError() {
		return curError != 0;
	}

	public static void setErrorText(String text) {
		// Always refreshes, even when the text is unchanged; null removes the text part.
		curErrorText = text;
		updateError();
	}
	
}
