/*
 * Writers take a serial port name and a firmware file and throw on failure.
 */
package sbgc.service.upgrade;

import java.io.File;

public interface IFirmwareWriter {
    void write(String port, File fileToWrite) throws Exception;
}
