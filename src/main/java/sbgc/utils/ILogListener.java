package sbgc.utils;

/**
 * Receives the messages that Log also writes to log4j, one method per level.
 */
public interface ILogListener {
	/**
	 * The text is all an implementation gets: no level object and no throwable.
	 */
	public void trace(String message);
	public void debug(String message);
	public void info(String message);
	public void warn(String message);
	public void error(String message);
}
