/*
 * Flashes a firmware file over a serial port by running an external stm32ld program, chosen per
 * operating system, and watching its output. write checks the port, then exec_cmd builds the
 * argument array, starts the process and two OutReaderSTM32Ld threads, one for stdout and one for
 * stderr. The readers call back into onOutWrite and onProgressChange, which share lastErrorText
 * and waitCnt with the polling loop under this object's lock. Any output resets waitCnt, so the
 * process is abandoned only after about WAIT_TIMEOUT seconds of silence, and a non-zero or missing
 * exit code becomes an exception.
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

/**
 * Writes firmware file to specified serial port using stm32ld ("{appRoot}/bin/stm32ld*"). 
 */
public class FirmwareWriterSTM32LdImpl implements IFirmwareWriter, IProgressListener {
	private static final Log logger = new Log(Logger.getLogger(FirmwareWriterSTM32LdImpl.class.getName()));

	/**
	 * Placeholders are the working directory, tool name, port and absolute firmware path; each
	 * space-separated token is formatted on its own.
	 */
	public final static String FLASH_TOOL_COMMAND_FLASH = "{0}/bin/{1} {2} 115200 {3} 1";
	public final static int WAIT_TIMEOUT = 20;

    private final ILogListener logListener;
    private final IProgressListener progressListener;
    private final ResourceMap resourceMap;

    /**
     * Holds the last line read from stderr and becomes the error message when the exit code is not
     * zero.
     */
    private String lastErrorText = null;
    /**
     * Counts polls since the last output; both callbacks reset it, and exec_cmd raises it once per
     * second.
     */
    private int waitCnt = 0;

	public FirmwareWriterSTM32LdImpl(ILogListener logListener, IProgressListener progressListener, ResourceMap resourceMap) {
        this.logListener = logListener;
        this.progressListener = progressListener;
        this.resourceMap = resourceMap;
    }

    /**
     * The reader threads call this once per line; each stderr line replaces lastErrorText, so the
     * last one wins.
     */
    public synchronized void onOutWrite(String message, boolean isError) {
        logger.trace(message, logListener);
        if (isError) {
            lastErrorText = message;
        }
        waitCnt = 0;
    }

    /**
     * Maps the tool's 0..100 into 10..90 for the outer listener, after clamping values above 100:
     * 50 gives 10 + 4000 / 100 = 50, and 100 gives 90.
     */
    public synchronized boolean onProgressChange(int percent) {
        if (percent > 100)
            percent = 100;
        if (progressListener != null)
            progressListener.onProgressChange(10 + percent * 80 / 100); // from 10 to 90
        waitCnt = 0;
        return true;
    }

    public void write(String port, File fileToWrite) throws Exception {
        if (port != null && !port.isEmpty()) {
            logger.trace("Writing firmware...", logListener);
            try {
            	exec_cmd(FLASH_TOOL_COMMAND_FLASH, port, fileToWrite);
            } catch (Exception e) {
                // Wraps any Exception from exec_cmd, including a missing file and a non-zero exit,
                // under one prefix.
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
        String toolName;
        if (OSUtil.isWindows()) {
        	toolName = "stm32ld_win.exe";
        } else if (OSUtil.isMacOS()) {
        	toolName = "stm32ld_mac";
        } else if (OSUtil.isLinux()) {
        	toolName = "stm32ld_linux";
        } else {
            toolName = "stm32ld";
        }

    	String[] cmdFmtParams = new String[] {Settings.getWorkingDirectory(), toolName, serialPort, fileToWrite.getAbsolutePath()};
    	
        // Splitting before formatting keeps a directory or file path that contains spaces as a
        // single argument; for example, "{3}" becomes the whole absolute path.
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
            // Only the stdout reader reports progress; the stderr reader gets null, so a '%' there
            // moves nothing.
            OutReaderSTM32Ld stdOutR = new OutReaderSTM32Ld(false, stdOut, this, this);
            stdOutR.start();
            OutReaderSTM32Ld errOutR = new OutReaderSTM32Ld(true, errOut, this, null);
            errOutR.start();

            int procResult = -1;
            waitCnt = 0;
            // exitValue throws while the process is still running. After more than 20 polls with
            // no output, the loop ends with procResult still at -1.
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

            // Waiting for the readers lets them pass their last lines, so lastErrorText is final
            // before the exit code is checked.
            stdOutR.join();
            errOutR.join();
            progressListener.onProgressChange(100);

            // A timed-out run with a stored stderr line reports "[-1] ..." rather than "Timeout!".
            if (procResult != 0) {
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
