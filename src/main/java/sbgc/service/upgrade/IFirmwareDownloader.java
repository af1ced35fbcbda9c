/*
 * Declares a call that returns a firmware File or throws on failure.
 */
package sbgc.service.upgrade;

import java.io.File;

public interface IFirmwareDownloader {
	public File download() throws Exception;
}
