/*
 * Reads one output stream of a DFU flashing tool on its own thread, turning it into lines for
 * FirmwareWriterDFUUtilImpl.onOutWrite and turning '%' markers into progress. The isErrorStream
 * flag names the thread and is passed to the writer with each line.
 */
package sbgc.service.upgrade;

import java.io.InputStream;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

class OutReaderDFUUtil implements Runnable {
    public static final String ENCODING_FROM = "Cp1252";

    private InputStream in = null;
    private FirmwareWriterDFUUtilImpl firmwareWriter = null;
    private static final Log logger = new Log(Logger.getLogger(OutReaderDFUUtil.class.getName()));
    private Thread thread = null;
    private IProgressListener progressListener = null;
    private boolean isErrorStream = false;
    /**
     * Step added when no number sits right before a '%'.
     */
    private final static double progressChange = 10.0; 

    public OutReaderDFUUtil(boolean isErrorStream, InputStream in, FirmwareWriterDFUUtilImpl firmwareWriter, IProgressListener progressListener) {
        this.in = in;
        this.firmwareWriter = firmwareWriter;
        this.progressListener = progressListener;
        this.isErrorStream = isErrorStream;
    }

    public void start() {
        thread = new Thread(this, "Firmware Upgrade (" + (isErrorStream ? "stderr" : "stdout") + ")");
        thread.start();
    }

    public void join() {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ie) {
                logger.error("Waiting is interrupted!");
            }
        }
    }

    @Override
    public void run() {
        int b = -1;
        try {
            byte[] line = new byte[1024];
            int lc = 0;
            double progress = 0.0;
            while ((b = in.read()) > -1) {
                // CR LF counts as one line break. A CR followed by anything else restarts the line
                // buffer, so a redrawn status line replaces its earlier text, and that next byte
                // is then handled normally; a CR at end of stream ends reading.
                if (b == 13) {	// carriage return 
                	b = in.read();
                	if (b == -1)
                		break;
                	if (b != 10)
                		lc = 0;
                }
                // The LF itself is never stored, and empty lines are not sent.
                if (b == 10) {	// new line
                	if (lc > 0) {
						firmwareWriter.onOutWrite(new String(line, 0, lc, ENCODING_FROM), isErrorStream);
						lc = 0;
                	}
                	continue;
                } else if (b == 37) {	// % symbol
                	try {
	                	// progress
                		int digitCount = 0;
	                	// Walks back over ASCII digits before '%', e.g. "Download 45%" yields 45.
	                	// With '%' at line start the number is empty and the catch applies.
	                	while (lc-digitCount-1 >= 0 && line[lc-digitCount-1] >= 48 && line[lc-digitCount-1] <= 57) {
	                		++digitCount;
	                	}
	                	progress = Integer.parseInt(new String(line, lc-digitCount, digitCount, ENCODING_FROM));
                	} catch (Exception e) {
                    	logger.debug(e.toString());
                    	// Also used when a non-digit such as a space comes before '%'; three bare
                    	// '%' in a row give 10, 20 and 30.
                    	progress += progressChange;	// no number before '%'
                	}
                    // Only 1..100 is sent, so "0%" and "150%" report nothing; after "150%", a bare
                    // '%' gives 160, which is still not sent.
                    if (progressListener != null && progress > 0 && progress <= 100) {
                        progressListener.onProgressChange((int) progress);
                    }
                }
		                
                // The '%' is stored as well; bytes past 1024 are dropped until the next line
                // break.
                if (lc < line.length) {
                    line[lc++] = (byte) b;
                }
            }
            if (lc > 0) {
				firmwareWriter.onOutWrite(new String(line, 0, lc, ENCODING_FROM), isErrorStream);
            }
            // Sent once the stream ends; skipped if a read throws.
            if (progressListener != null)
                progressListener.onProgressChange(100);
        } catch (Exception e) {
            logger.error("Error reading output: " + e.toString());
        }
    }
}
