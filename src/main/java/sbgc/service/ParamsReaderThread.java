/*
 * Background reader that requests each selected profile and waits up to 3 s for every reply.
 * Replies arrive through onReadParamsCmd and are parsed into a clone of the current parameters.
 * After the profiles, the adjustable-variable configuration is read. The clone replaces the
 * current parameters only when no error was collected; otherwise an error dialog is shown.
 * Realtime polling is paused during the read, and its earlier pause state is restored at the end.
 */
package sbgc.service;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.utils.Log;

import callalin.CallaLinApp;

class ParamsReaderThread extends Thread {

	private final Logger logger;
	private final int profileId;
	private float progress;
	private float progress_step;
	
	private SerialCommand read_cmd;
	
	public ParamsReaderThread(int profileId, Logger logger) {
		this.profileId = profileId;
		this.logger = logger;
	}
				
	/**
	 * Called from another thread. If the reply comes before wait starts, the notify is lost, but
	 * read_cmd is already set, so the check after the 3 s wait still accepts it.
	 */
	public void onReadParamsCmd(SerialCommand cmd) {
		read_cmd = cmd;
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
		// pause returns the previous state, which is restored at the end of run.
		boolean rt_pause_state = RealtimeDataThread.pause(true);
		
		int read_cmd_ids[];
		
		BoardInfo.getBoardInfo();
		if (BoardInfo.hasExtendedParams())
			read_cmd_ids = new int[] {SerialCommand.CMD_READ_PARAMS, SerialCommand.CMD_READ_PARAMS_EXT};
		else 
			read_cmd_ids = new int[] {SerialCommand.CMD_READ_PARAMS};

		BoardParams params = null;
		
		try {
			params = BoardParams.getCurParams().clone();
			CallaLinApp.mainView.progressStart("Reading system configuration..", false);		

			progress = 0;
			// Uses one step per profile per read command, plus one for adj. vars. For example, 3
			// profiles with two commands give 100/7, about 14.3 percent per step.
			progress_step = 100f / ((profileId == -1 ? params.profiles.length : 1) * read_cmd_ids.length + 1);
			
			for (int id = 0; id < params.profiles.length; id++) {

				if (profileId == -1 || id == profileId) {
					for (int cmd_id : read_cmd_ids) {
						// Cleared so a reply to an earlier request is not taken as this one's.
						read_cmd = null;
						logger.info("Requesting profile " + id + " from the board..");
						SerialCommand cmd = new SerialCommand(cmd_id, 1);
						cmd.writeByte(id);
						SerialCommandProcessor.sendCommand(cmd);

						synchronized (this) { wait(3000); }

						// a request with id 82 may be answered with id 21
						if (read_cmd != null && 
								(cmd.id == read_cmd.id
								|| (cmd.id == SerialCommand.CMD_READ_PARAMS && read_cmd.id == SerialCommand.CMD_READ_PARAMS_3))) {
							// The first byte of the reply is its profile id. A mismatch is
							// recorded as an error and that reply is not parsed.
							int profile_id = read_cmd.readByte();
							if (profile_id == id) {
								params.parse(read_cmd, profile_id);
								logger.info("Profile " + profile_id + " successfuly parsed");
							} else {
								errors.add("-Received profile (" + profile_id + ") does not match the requested one (" + id + ")");
							}
						} else {
							errors.add("-Error reading params for profile " + id);
						}
					
						progressStep();
					}
				}
			}
			
			//adj.vars read:
			if (BoardInfo.hasAdjVars()) {
				logger.info("Requesting adj.vars from the board..");
				SerialCommand cmd = new SerialCommand(SerialCommand.CMD_READ_ADJ_VARS_CFG);
				SerialCommandProcessor.sendCommand(cmd);

				synchronized (this) { wait(3000); }

				if (read_cmd != null && read_cmd.id == cmd.id) { 
						params.parseAdjVarsReadCmd(read_cmd);
						logger.info("Adj.vars parsed");
				} else {
					errors.add("-Error reading adj. variables");
				}
			}
			
			progressStep();
			
			// Forces 100 because the float steps may not add up exactly.
			CallaLinApp.mainView.onProgressChange(100);
			
		} catch (InterruptedException ignore) {
		} catch (Exception e) {
			logger.error("unexpected exception!", e);
			errors.add("-Unexpected error: " + e.toString());
		}
		
		
		// When errors were collected, the current parameters stay unchanged.
		if (errors.isEmpty()) {
			
			BoardParams.setCurParams(params);
			
			SwingUtilities.invokeLater(new Runnable() {				
				@Override
				public void run() {
					CallaLinApp.mainView.updateBoardParams();
					CallaLinApp.mainView.updateStatus(CallaLinApp.getResourceMap().getString("status.params_loaded"));
				}
			});

		} else {
			final String err = Log.join(errors, "\n");
			logger.error(err);
			
			SwingUtilities.invokeLater(new Runnable() {				
				@Override
				public void run() {
					CallaLinApp.mainView.showErrorMessage("Something goes wrong when reading parameters: \n" + err, 
							"Error reading parameters");
				}
			});
			
		}
		
		// Runs on both the success and the error path.
		CallaLinApp.mainView.progressFinish();
		RealtimeDataThread.pause(rt_pause_state);
		
	}
	
}
