/*
 * Reads the stdout or stderr of the stm32ld process on its own thread, passing finished lines and
 * the stream flag to FirmwareWriterSTM32LdImpl.onOutWrite and turning numbers before '%' into
 * progress. The listener receives raw percentages, and the writer used as listener rescales them.
 */
package sbgc.service.upgrade;

import java.io.InputStream;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

class OutReaderSTM32Ld implements Runnable {
    public static final String ENCODING_FROM = "Cp1252";

    private InputStream in = null;
    private FirmwareWriterSTM32LdImpl firmwareWriter = null;
    private static final Log logger = new Log(Logger.getLogger(OutReaderSTM32Ld.class.getName()));
    private Thread thread = null;
    private IProgressListener progressListener = null;
    private boolean isErrorStream = false;
    /**
     * Increment used when no digits sit right before a '%'.
     */
    private final static double progressChange = 10.0; 

    public OutReaderSTM32Ld(boolean isErrorStream, InputStream in, FirmwareWriterSTM32LdImpl firmwareWriter, IProgressListener progressListener) {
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
                // A CR followed by LF acts as one line end. A CR followed by any other byte clears
                // the buffer, so an overwritten progress line keeps only its newest text; a CR as
                // the last byte ends reading.
                if (b == 13) {	// carriage return 
                	b = in.read();
                	if (b == -1)
                		break;
                	if (b != 10)
                		lc = 0;
                }
                // Line feeds are not stored, and blank lines are skipped.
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
	                	// Counts ASCII digits right before '%', e.g. "Writing 73%" gives 73. A
	                	// leading '%' gives an empty number, which is caught below without logging.
	                	while (lc-digitCount-1 >= 0 && line[lc-digitCount-1] >= 48 && line[lc-digitCount-1] <= 57) {
	                		++digitCount;
	                	}
	                	progress = Integer.parseInt(new String(line, lc-digitCount, digitCount, ENCODING_FROM));
                	} catch (Exception ignore) {
                    	// Parse failures are swallowed here; for example, three '%' with no digits
                    	// give 10, 20 and 30.
                    	progress += progressChange;	// no number before '%'
                	}
                    // Values outside 1..100 are not sent; "100%" reaches the writer as 100, which
                    // it maps to 90.
                    if (progressListener != null && progress > 0 && progress <= 100) {
                        progressListener.onProgressChange((int) progress);
                    }
                }
		                
                // The '%' and other bytes are kept, up to 1024 per line; the rest of a longer line
                // is dropped.
                if (lc < line.length) {
                    line[lc++] = (byte) b;
                }
            }
            if (lc > 0) {
				firmwareWriter.onOutWrite(new String(line, 0, lc, ENCODING_FROM), isErrorStream);
            }
            // Final 100 after the stream ends, skipped if reading throws.
            if (progressListener != null)
                progressListener.onProgressChange(100);
        } catch (Exception e) {
            logger.error("Error reading output: " + e.toString());
        }
    }
}
