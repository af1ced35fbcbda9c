/*
 * Flashes an Intel hex image with the bundled avrdude tool from the working directory's bin
 * folder, using fixed settings: atmega328p, arduino programmer, 115200 baud. write fills the
 * command template, starts the process and hands stdout and stderr to two reader threads; only the
 * stderr reader gets a progress listener. onOutWrite keeps the last line containing "avrdude:", so
 * a non-zero exit code can be reported with avrdude's own text.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;

public class FirmwareWriterAvrdudeImpl implements IFirmwareWriter{

	/**
	 * Placeholders: {0} and {1} are the working directory, {2} the port and {3} the image path;
	 * the trailing :i tells avrdude the file is Intel hex.
	 */
	public static final String AVRDUDE_COMMAND = "{0}/bin/avrdude -C{1}/bin/avrdude.conf -patmega328p -carduino -P{2} -b115200 -D -V -Uflash:w:{3}:i";
	private static final Log logger = new Log(Logger.getLogger(FirmwareWriterAvrdudeImpl.class.getName()));
	
	private final ILogListener logListener;
	private final IProgressListener progressListener;
	private final ResourceMap resourceMap;
	private String lastAvrdudeErrorText = null;
	
	public FirmwareWriterAvrdudeImpl(ILogListener logListener, IProgressListener progressListener, ResourceMap resourceMap){
		this.logListener = logListener;
		this.progressListener = progressListener;
		this.resourceMap = resourceMap;
	}
	
    public void onOutWrite(char c) {
        System.out.println(c);
    }

    public void onOutWrite(String str){
		// Locked on this object so calls from several threads do not interleave the error-text
		// update with its log line.
		synchronized(this){
			// Matching ignores case, and each later matching line replaces the earlier one.
			if(str != null && str.toLowerCase().indexOf("avrdude:") > -1){
				lastAvrdudeErrorText = str;
			}
			logger.trace(str, logListener);
		}
	}

	public void write(String port, File firmware) throws Exception{
		if(port == null || port.isEmpty()){
			throw new Exception(resourceMap.getString("error.port_is_not_selected"));
		}
		
		logger.trace("Writing firmware...", logListener);
		Process process = null;
		
		try{
			//Run external process
			Runtime runtime = Runtime.getRuntime();
			String []args = new String[]{Settings.getWorkingDirectory() , Settings.getWorkingDirectory(), port, firmware.getAbsolutePath()};
			// The template is split on whitespace before substitution, so a working directory or
			// image path containing spaces stays one argument.
			String []parsedCommand = FirmwareWriterAvrdudeImpl.AVRDUDE_COMMAND.split("\\s");
			for(int i = 0; i < parsedCommand.length; i++){
				parsedCommand[i] = MessageFormat.format(parsedCommand[i], (Object[])args);
			}
			process = runtime.exec(parsedCommand);
			progressListener.onProgressChange(10);
			
			//Read result
			InputStream stdout = process.getInputStream();
			InputStream stderr = process.getErrorStream();
			try{
				OutReaderAvrdude outReader = new OutReaderAvrdude("stdout", stdout, this, null);
				outReader.start();

				OutReaderAvrdude errReader = new OutReaderAvrdude("stderr", stderr, this, new ProgressListenerImpl(10, 80, progressListener));
				errReader.start();

				// Waits for exit first, then joins both readers so all output, including the error
				// text, is in before the exit code is checked.
				int exitValue = process.waitFor();
				logger.trace("Process finished.", logListener);

				outReader.join();
				errReader.join();
				
				// Progress reaches 100 even when the exit code then causes a failure.
				progressListener.onProgressChange(100);
				
				//check execution result
				if(exitValue != 0){
					if(lastAvrdudeErrorText != null){
						throw new Exception("[" + exitValue + "] " + lastAvrdudeErrorText);
					}
					else{
						throw new Exception("Invalid avrdude exit code (" + exitValue + ")!");
					}
				}
			}
			finally{
				stdout.close();
				stderr.close();
			}			
		}
		catch(Exception e){
			// Only the message is kept, giving for example "Error writing firmware: [1] avrdude:
			// ...".
			throw new Exception("Error writing firmware: " + e.getMessage());
		}
	}
	

}
