package sbgc.service;

import org.apache.log4j.Logger;

public class CommandResponseListener implements Runnable {
	
	static final Logger logger = Logger.getLogger(CommandResponseListener.class.getName());
	
	private int commandId = -1;
	private boolean responseReceived = false;
	private SerialCommand cmd = null;
	private long timeout = 0;
	
	public CommandResponseListener(int commandId) {
		this.commandId = commandId;
	}
	
	public CommandResponseListener(int commandId, long timeout) {
		this.commandId = commandId;
		this.timeout = timeout;
	}

	public int getCommandId() {
		return commandId;
	}
	
	public void onCommandReceived(SerialCommand cmd) {
		logger.trace("Listener onCommandReceived fired...");
		this.responseReceived = true;
		this.cmd = cmd;
	}
	
	public boolean isCommandResponseReceived() {
		return this.responseReceived;
	}
	
	public void setCommandResponseReceived(boolean state) {
		this.responseReceived = state;
	}
	
	public SerialCommand getReceivedCommand() {
		return cmd;
	}
	
	/**
	 * The listener is registered before waiting and removed afterwards; returns null if no
	 * matching command arrives within timeout.
	 */
	public static SerialCommand waitFor(int commandId, long timeout) {
		CommandResponseListener commandResponseListener = new CommandResponseListener(commandId, timeout);
		SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);

		synchronized (commandResponseListener) {
			try {
				// A notify that arrives before this wait begins is lost, and the call then waits
				// out the full timeout.
				commandResponseListener.wait(timeout);
			} catch (InterruptedException ie) { }
		}

		SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);

		return commandResponseListener.cmd;
	}

	/**
	 * Waits for confirmation for thw sent command, in milliseconds.
	 * @param command
	 * @param timeout
	 * @return true if command was confirrmed in specified timeout
	 */
	public static boolean waitFor(SerialCommand command, long timeout) {
		return waitFor(command, command.getId(), timeout);
	}
	
	/**
	 * Waits for confirmation for a specified command with specified id, 
	 * in milliseconds.
	 * 
	 * @param command
	 * @param timeout
	 * @return true if command was confirrmed in specified timeout
	 */
	public static boolean waitFor(SerialCommand command, int waitForCommandId, long timeout) {
		// Unlike waitFor(int, long), this sends the command itself and reports only whether a
		// response was flagged received.
		CommandResponseListener commandResponseListener = new CommandResponseListener(waitForCommandId, timeout);
		SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
	
		Thread waiter = new Thread(commandResponseListener, "waiter");
		waiter.start();
	
		/**
		 * Sleep 300 ms waiting for the waiter to be ready
		 */
		try { Thread.currentThread().sleep(300); } catch (Exception e) {};
	
		// send command
		SerialCommandProcessor.sendCommand(command);
	
		// Joins with 5 s of slack beyond the waiter's own timeout; a timeout of 0 makes the waiter
		// wait indefinitely.
		try { waiter.join(timeout+5000); } catch (Exception e) {};
	
		SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
	
		return commandResponseListener.isCommandResponseReceived();
	}
	
	
	
	public void run() {
		logger.trace("Waiting command result...");
		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException ie) {};
			
			logger.trace("Out from command waiting.");
		}
	}
}
