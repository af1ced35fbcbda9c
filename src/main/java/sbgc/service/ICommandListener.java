package sbgc.service;

/**
 * Receives each command read from the serial port; returns false when it could not handle it.
 */
public interface ICommandListener {
	public boolean serialCommandEvent(SerialCommand cmd);
}
