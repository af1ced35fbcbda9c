/*
 * Collects all bytes waiting on a serial port at each data event into a string that getCode
 * returns. If reading fails, the listener removes itself from the port that sent the event and
 * logs the error.
 */
package sbgc.service;

import gnu.io.RXTXPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

public class SerialPortListener implements SerialPortEventListener {
    private static final Log logger = new Log(Logger.getLogger(SerialPortListener.class.getName()));
    private String code;
    private InputStream in;
    private byte[] buffer = new byte[1024];

    public SerialPortListener(InputStream in) {
        this.in = in;
    }

    public void serialEvent(SerialPortEvent event) {
        System.out.println("SerialPortEvent");
        // Reset first, so getCode returns null while a read is in progress or after it has failed.
        code = null;
        try {
            byte[] readBuffer = new byte[20];
            // Each read of up to 20 bytes is appended with its own length, so the code holds every
            // pending byte and nothing else.
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int n;
            while (in.available() > 0 && (n = in.read(readBuffer)) > 0) {
                received.write(readBuffer, 0, n);
            }
            // Decoded with the platform's default charset.
            code = received.toString();
            System.out.println("CODE "+code);
        } catch (Exception e) {
            try {
                 RXTXPort serialPort = (RXTXPort) event.getSource();
                 serialPort.removeEventListener();
             } catch (Throwable ex) {
                 logger.error(ex.toString());
             }
            logger.error(e.toString());
        }
    }

    public String getCode() {
        return code;
    }

}
