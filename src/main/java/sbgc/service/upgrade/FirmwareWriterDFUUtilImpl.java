/*
 * Flashes a .bin image over USB with a platform-specific dfu-util binary from the working
 * directory's bin folder. It writes to alternate setting 0 at address 0x08000000 and leaves DFU
 * mode afterwards. The object itself is passed to both reader threads as output sink and progress
 * listener, and maps progress it receives into 10 to 90 percent of the caller's bar. exec_cmd
 * polls the process once a second and stops waiting after more than WAIT_TIMEOUT polls without a
 * callback, since each callback resets the idle counter.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.OSUtil;
import sbgc.utils.Settings;

public class FirmwareWriterDFUUtilImpl implements IFirmwareWriter, IProgressListener{

	private static final Log logger = new Log(Logger.getLogger(FirmwareWriterDFUUtilImpl.class.getName()));
	private final ILogListener logListener;
	private final IProgressListener progressListener;
	private final ResourceMap resourceMap;
	private String lastErrorText = null;

	public static final String FLASH_TOOL_COMMAND_FLASH = "{0}/bin/{1} -a 0 -s 0x08000000:leave -D {2}";
	/**
	 * Counts one-second polls; 20 means waiting stops on the 21st idle poll, about 21 seconds with
	 * no output or progress.
	 */
	public static final int WAIT_TIMEOUT = 20;//seconds without output

	/**
	 * Reset by the callbacks and increased by the polling loop, both under this object's lock.
	 */
	private int waitCnt = 0;
	
	public FirmwareWriterDFUUtilImpl(ILogListener logListener, IProgressListener progressListener, ResourceMap resourceMap){
		this.logListener = logListener;
		this.progressListener = progressListener;
		this.resourceMap = resourceMap;
	}

	public synchronized void onOutWrite(String str, boolean isError){
		logger.trace(str, logListener);
		if(isError){
			this.lastErrorText = str;
		}
		waitCnt = 0;
	}

	/**
	 * Only values above 100 are clamped; for example, 50 becomes 10 + 80*50/100 = 50 and 100
	 * becomes 90.
	 */
	@Override
	public synchronized boolean onProgressChange(int percent) {
		if(percent > 100){
			percent = 100;
		}
		
		if(progressListener != null){
			progressListener.onProgressChange(10 + 80 * percent / 100);//10..90%
		}
		
		waitCnt = 0;
		
		return true;
	}
	
	@Override
	public void write(String port, File firmware) throws Exception {
		logger.trace("Writing firmware...", logListener);
		
		try{
			exec_cmd(FirmwareWriterDFUUtilImpl.FLASH_TOOL_COMMAND_FLASH, port, firmware);
		}
		catch(Exception e){
			throw new Exception("Error writing firmware: " + e.getMessage());
		}
	}

	private void exec_cmd(String commandTemplate, String serialPort, File firmware) throws Exception{
		if(!firmware.exists()){
			throw new Exception(MessageFormat.format("Firmware file \"{0}\" isn't found!", firmware.getAbsolutePath()));
		}
		
		Process process = null;

		//Run external process
		Runtime runtime = Runtime.getRuntime();
		
		String bin;
		// Any other OS falls back to the plain name dfu-util.
		if(OSUtil.isWindows()){
			bin = "dfu-util-windows.exe";
		}
		else if(OSUtil.isMacOS()){
			bin = "dfu-util-mac";
		}
		else if(OSUtil.isLinux()){
			bin = "dfu-util-linux";
		}
		else{
			bin = "dfu-util";
		}
		
		// Only three values fill the template ({0} working directory, {1} binary, {2} image path),
		// so the serialPort argument plays no part in the command.
		String []args = new String[]{Settings.getWorkingDirectory() , bin, firmware.getAbsolutePath()};
		String []parsedCommand = commandTemplate.split("\\s");
		for(int i = 0; i < parsedCommand.length; i++){
			parsedCommand[i] = MessageFormat.format(parsedCommand[i], (Object[])args);
		}
		process = runtime.exec(parsedCommand);
		progressListener.onProgressChange(10);
		
		//Read result
		InputStream stdout = process.getInputStream();
		InputStream stderr = process.getErrorStream();
		try{
			OutReaderDFUUtil outReader = new OutReaderDFUUtil(false, stdout, this, this);
			outReader.start();

			OutReaderDFUUtil errReader = new OutReaderDFUUtil(true, stderr, this, this);
			errReader.start();

			int exitValue = -1;
			waitCnt = 0;
			while(true){
				try{
					// exitValue throws while the process is still running, and that exception is
					// what keeps the loop polling.
					exitValue = process.exitValue();
					break;
				}
				catch(Exception e){
					synchronized(this){
						waitCnt++;
						// With no callbacks, the loop breaks before any exit code is read, so
						// exitValue stays -1.
						if(waitCnt > FirmwareWriterDFUUtilImpl.WAIT_TIMEOUT){//timeout
							break;
						}
					}
					Thread.sleep(1000);
				}
			}
			process.destroy();
			logger.trace("Process finished.", logListener);

			outReader.join();
			errReader.join();
			
			progressListener.onProgressChange(100);
			
			//check execution result
			if(exitValue != 0){
				// A stderr line takes precedence over the timeout message, so a timed-out run that
				// printed an error reports "[-1] " plus that line.
				if(lastErrorText != null){
					throw new Exception("[" + exitValue + "] " + lastErrorText);
				}
				else if(exitValue == -1){
					throw new Exception("Timeout!");
				}
				else{
					throw new Exception("Flash tool execution failed (" + exitValue + ")!");
				}
			}
		}
		finally{
			stdout.close();
			stderr.close();
		}
	}
}
