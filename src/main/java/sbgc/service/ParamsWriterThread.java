/*
 * Background writer that sends the adjustable-variable configuration first, then the main and, if
 * supported, extended parameters of each selected profile. After each send it waits up to 3 s for
 * onWriteCmdConfirmation to report the same command id. Missing confirmations are collected as
 * errors. The result appears as a status message or as an error dialog. Realtime polling is paused
 * during the write and restored afterwards.
 */
package sbgc.service;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;
import sbgc.utils.Log;

import callalin.CallaLinApp;

class ParamsWriterThread extends Thread {
	
	private final Logger logger;
	private final int profileId;
	private final BoardParams params;
	private int confirmedCmdId;
	private float progress;
	private float progress_step;

	public ParamsWriterThread(BoardParams params, int profileId, Logger logger) {
		this.params = params;
		this.profileId = profileId;
		this.logger = logger;
	}
				
	/**
	 * Records which command the board confirmed. run compares it with the id it just sent.
	 */
	public void onWriteCmdConfirmation(int cmd_id, SerialCommand cmd) {
		confirmedCmdId = cmd_id;
		synchronized (this) {
			notify();
		}
	}
	
	private void progressStep() {
		progress += progress_step;
		CallaLinApp.mainView.onProgressChange((int)progress);
	}

	@Override
	public void run() {

		ArrayList<String> errors = new ArrayList<String>();
		confirmedCmdId = 0;
		boolean rt_pause_state = RealtimeDataThread.pause(true);

		BoardInfo.getBoardInfo();
		
		CallaLinApp.mainView.progressStart("Writing system configuration..", false);		
		
		try {		

			progress = 0;
			// Counts two steps per profile plus one, so a single profile gives 100/3, about 33.3
			// percent per step. Both steps run even when there are no extended parameters.
			progress_step = 100f / (2 * (profileId == -1 ? params.profiles.length : 1)  + 1);

			//adj.vars write:
			if (BoardInfo.hasAdjVars()) {
				SerialCommand cmd = params.formatAdjVarsWriteCmd();
					
				SerialCommandProcessor.sendCommand(cmd);

				synchronized (this) { wait(3000); }

				if (confirmedCmdId == cmd.id) {
					logger.debug("Extended parameters writing is confirmed");
				} else {
					errors.add("-No confirmation on writing configuration of adjustable variables");
				}
			}
			progressStep();
			
			for (int id = 0; id < params.profiles.length; id++) {

				if (profileId == -1 || id == profileId) {
					SerialCommand cmd = params.formatWriteCommand(id, false);
						
					// Reset so the previous confirmation does not count for this command.
					confirmedCmdId = 0;
					SerialCommandProcessor.sendCommand(cmd);

					synchronized (this) { wait(3000); }

					if (confirmedCmdId == cmd.id) {
						logger.debug("Main parameters writing is confirmed");
					} else {
						errors.add("-No confirmation on writing main parameters");
					}
					
					progressStep();
					
					if (BoardInfo.hasExtendedParams()) {
						cmd = params.formatWriteCommand(id, true);
						
						confirmedCmdId = 0;
						SerialCommandProcessor.sendCommand(cmd);
		
						synchronized (this) { wait(3000); }
		
						if (confirmedCmdId == cmd.id) {
							logger.debug("Extended parameters writing is confirmed");
						} else {
							errors.add("-No confirmation on writing extended parameters");
						}
					}
					
					progressStep();
				}
			}
			
			CallaLinApp.mainView.onProgressChange(100);
			
		} catch (InterruptedException ignore) {
		} catch (Exception e) {
			logger.error("unexpected exception!", e);
			errors.add("-Unexpected error: " + e.toString());
		}
		
		
		// On success only the status is updated; on failure the error dialog is queued on the
		// event thread.
		if (errors.isEmpty()) {
			ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.profile_written"));
		} else {
			final String err = Log.join(errors, "\n");
			logger.error(err);
			
			SwingUtilities.invokeLater(new Runnable() {				
				@Override
				public void run() {
					CallaLinApp.mainView.showErrorMessage("Something goes wrong when writing parameters: \n" + err, 
							"Error writing parameters");
				}
			});
			
		}
		
		CallaLinApp.mainView.progressFinish();
		RealtimeDataThread.pause(rt_pause_state);
	}
}
