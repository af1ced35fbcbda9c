/*
 * Flashes firmware over a serial port by running STMFlashLoader.exe from the working directory,
 * with a fixed set of chip and address arguments, and reading its output. write checks the port
 * and calls exec_cmd once for the flash command; the unlock and lock commands are null, so those
 * steps are skipped. exec_cmd turns the port name into a number, starts the process and two
 * OutReaderSTMFlashLoader threads, and polls the exit code once a second. The readers call
 * onOutWrite, which stores matching lines in lastErrorText and resets waitCnt, so the wait ends
 * only after about WAIT_TIMEOUT seconds without output.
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

/**
 * Writes firmware file to specified serial port using STMFlashLoader ("{appRoot}/bin/STMFlashLoader.exe"). 
 */
public class FirmwareWriterSTMFlashLoaderImpl implements IFirmwareWriter {
	private static final Log logger = new Log(Logger.getLogger(FirmwareWriterSTMFlashLoaderImpl.class.getName()));


	public final static String FLASH_TOOL_COMMAND_UNLOCK = null;
	public final static String FLASH_TOOL_COMMAND_FLASH = "{0}/bin/STMFlashLoader.exe -c --pn {1} --br 115200 -i STM32F303_256K -e --all -d --fn {2} -r --a 8000000";
	public final static String FLASH_TOOL_COMMAND_LOCK = null;
	public final static int WAIT_TIMEOUT = 20;

    private final ILogListener logListener;
    private final IProgressListener progressListener;
    private final ResourceMap resourceMap;

    private String lastErrorText = null;
    private int waitCnt = 0;

	public FirmwareWriterSTMFlashLoaderImpl(ILogListener logListener, IProgressListener progressListener, ResourceMap resourceMap) {
        this.logListener = logListener;
        this.progressListener = progressListener;
        this.resourceMap = resourceMap;
    }

    /**
     * Prints the character to standard output and counts as activity for the timeout.
     */
    public void onOutWrite(char c) {
        System.out.println(c);
        waitCnt = 0;
    }

    /**
     * Any line that contains "avrdude:", in any letter case, becomes lastErrorText, and the last
     * match wins. Every line is logged and resets the silence counter.
     */
    public void onOutWrite(String mess) {
        synchronized (this) {
            if (mess != null && mess.toLowerCase().indexOf("avrdude:") > -1)	// error
                lastErrorText = mess;
            logger.trace(mess, logListener);
        }
        waitCnt = 0;
    }

    public void write(String port, File fileToWrite) throws Exception {
        if (port != null && !port.isEmpty()) {
            logger.trace("Writing firmware...", logListener);
            try {
                if (FLASH_TOOL_COMMAND_UNLOCK != null)	// unlock
                    exec_cmd(FLASH_TOOL_COMMAND_UNLOCK, port, fileToWrite);
                // flash
                exec_cmd(FLASH_TOOL_COMMAND_FLASH, port, fileToWrite);
                if (FLASH_TOOL_COMMAND_LOCK != null)	// lock
                    exec_cmd(FLASH_TOOL_COMMAND_LOCK, port, fileToWrite);
            } catch (Exception e) {
                throw new Exception("Error writing firmware: " + e.getMessage());
            }
        } else {
            throw new Exception(resourceMap.getString("error.port_is_not_selected"));
        }
    }

    private void exec_cmd(String cmdFormat, String serialPort, File fileToWrite) throws Exception {
        if (!fileToWrite.exists()) {
            throw new Exception(MessageFormat.format("Firmware file \"{0}\" isn't found!", fileToWrite.getAbsolutePath()));
        }

        final Runtime rt = Runtime.getRuntime();

        // prepare the command
        String portNumber = serialPort;
        // Turns a port name such as "COM5" into "5" for the --pn argument; names without "com"
        // pass through unchanged.
        if (portNumber.toLowerCase().indexOf("com") > -1) {
        	portNumber = portNumber.substring(3);
        }
    	String[] cmdFmtParams = new String[] {Settings.getWorkingDirectory(), portNumber, fileToWrite.getAbsolutePath()};
    	
        // Tokens are formatted one at a time, so a firmware path with spaces stays a single
        // argument to the tool.
        String[] cmd = cmdFormat.split("\\s");
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = MessageFormat.format(cmd[i], (Object[]) cmdFmtParams);
        }

        // run the process
        Process pr = rt.exec(cmd);
        progressListener.onProgressChange(10);
        
        InputStream stdOut = pr.getInputStream();
        InputStream errOut = pr.getErrorStream();

        try {
            // Percent added per '@', from the file size in 5600-byte units with integer division.
            // For example, a 56000-byte file gives 100 / 10 = 10; a file under 5600 bytes counts
            // as one unit.
            double progressCoef = 100 / Math.max(1, fileToWrite.length() / 5600);
            // The stdout reader's percent passes through ProgressListenerImpl into 10..90: 50
            // stays 50, and the reader's final 100 becomes 90. The stderr reader gets no progress
            // listener.
            OutReaderSTMFlashLoader stdOutR = new OutReaderSTMFlashLoader("stdout", stdOut, this, new ProgressListenerImpl(10, 80, progressListener), progressCoef); // from 10 to 90
            stdOutR.start();
            OutReaderSTMFlashLoader errOutR = new OutReaderSTMFlashLoader("stderr", errOut, this, null, progressCoef);
            errOutR.start();

            int procResult = -1;
            waitCnt = 0;
            // Each throw from exitValue counts one poll; more than 20 polls in a row without
            // output leave procResult at -1.
            while (true) {
                try {
                    procResult = pr.exitValue();
                    break;
                } catch (Exception ie) {
                    synchronized (this) {
                        if (++waitCnt > WAIT_TIMEOUT) {
                            break;
                        }
                    }
                }
                Thread.sleep(1000);
            }
            pr.destroy();
            logger.trace("Process finished.", logListener);

            // The joins let both readers finish passing their output, so lastErrorText holds its
            // final value for the check below.
            stdOutR.join();
            errOutR.join();
            // Goes straight to the outer listener as 100, above the 90 reached through the
            // readers.
            progressListener.onProgressChange(100);

            if (procResult != 0) {
                // A stored error line takes priority over both the timeout message and the
                // exit-code message.
                if (lastErrorText != null)
                    throw new Exception("[" + procResult + "] " + lastErrorText);
                else if (procResult == -1)
                    throw new Exception("Timeout!");
                else
                    throw new Exception("Flash tool execution failed (" + procResult + ")!");
            }
        } finally {
            stdOut.close();
            errOut.close();
        }
    }
}
