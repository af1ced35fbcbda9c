/*
 * Requests a firmware image for one board from the update server and stores it in a firmware
 * subdirectory of the working directory. The request carries the board identifiers, the requested
 * version and version id, a stored signature, the OS name and the wanted format. When registration
 * data was sent, the email and country are added as well. A zero error code means the response
 * carries the image, which is written to a file whose name encodes board version, version text,
 * device id and format, with progress reported at 90, 95 and 100. Every failure, including a
 * server-side error, reaches the caller wrapped with a common prefix.
 */
package sbgc.service.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.utils.FileUtil;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.OSUtil;
import sbgc.utils.Settings;
import sbgc.utils.http.HttpTransportFactory;
import sbgc.utils.http.IHttpTransport;
import sbgc.utils.http.IRequest;
import sbgc.utils.http.IResponse;
import sbgc.utils.http.RequestFactory;

public class FirmwareDownloaderImpl implements IFirmwareDownloader{

	public static final String TMP_DIRECTORY = "firmware";
	public static final String FIRMWARE_TEMPLATE = "yyyyMMddHHmmss";
	private static final Log logger = new Log(Logger.getLogger(FirmwareDownloaderImpl.class.getName()));
	
	private BoardInfo boardInfo = null;
	private int version = 0;
	private int versionId = 0;
	private ILogListener logListener = null;
	private IProgressListener progressListener = null;
	/**
	 * Decides both the bin_format request parameter ("1" or "0") and the saved file extension
	 * (.bin or .hex).
	 */
	private boolean binFormat = false;
	
	public FirmwareDownloaderImpl(BoardInfo boardInfo, int version, int versionId, ILogListener logListener, IProgressListener progressListener, boolean binFormat){
		this.boardInfo = boardInfo;
		this.version = version;
		this.versionId = versionId;
		this.logListener = logListener;
		this.progressListener = progressListener;
		this.binFormat = binFormat;
	}
	
	public File download() throws Exception{
		logger.trace("Downloading firmware...", logListener);
		
		try{
			//Prepare temporary dir
			String workingDirectory = Settings.getWorkingDirectory();
			File tmp = new File(workingDirectory + File.separatorChar + FirmwareDownloaderImpl.TMP_DIRECTORY);
			// mkdirs also creates missing parent directories, so a fresh working directory works
			// too.
			if(!tmp.exists()){
	            logger.warn("Creating temporary directory...", logListener);
	            //noinspection ResultOfMethodCallIgnored
				tmp.mkdirs();
			}

			logger.trace("Prepearing request...");			
			IRequest request = RequestFactory.getRequest();
			request.addParameter("act", "sbgc.get_firmware");
			request.addParameter("device_id", boardInfo.getDeviceId());
			request.addParameter("mcu_id", boardInfo.getMcuId());
			request.addParameter("version", Integer.toString(version));
			request.addParameter("versionId", Integer.toString(versionId));
			request.addParameter("sign", Settings.get("temporary_signature"));
			request.addParameter("os", OSUtil.getOsName());
			request.addParameter("bin_format", this.binFormat ? "1" : "0");
			// Email and country are sent only when registration.data.sent holds the string "1",
			// and each only when it is set.
			if("1".equals(Settings.get("registration.data.sent"))){
				if(Settings.get("registration.data.email") != null){
					request.addParameter("email", Settings.get("registration.data.email"));
				}
				if(Settings.get("registration.data.country") != null){
					request.addParameter("country", Settings.get("registration.data.country"));
				}
			}

			// sending request to the server
			IHttpTransport transport = HttpTransportFactory.getTransport();
			IResponse response = transport.send(request);
			byte []data = null;
			
			// A null error code counts as failure; the null test comes first so the Integer is
			// never unboxed from null.
			if(response.getErrorCode() != null && response.getErrorCode() == 0){//OK
				//Let's get latest firmware
				data = response.getFirmware();
				
				// These percentages are this downloader's own 0 to 100 scale; the listener it was
				// given decides how they show on the overall bar.
				progressListener.onProgressChange(90);
				
				//Construct firmware file name
				File firmware = new File(tmp.getAbsolutePath() + File.separatorChar + "simplebgc" + boardInfo.boardVer + "_v" + new VersionImpl(version).toString().replaceAll("[\\W]", "_")
						+"_" + boardInfo.getDeviceId() + (this.binFormat ? ".bin" : ".hex"));
				
				// The name built above replaces every non-word character of the version text with
				// an underscore; for example, board version 3, version text 2.6b0 and device id X
				// in bin format give simplebgc3_v2_6b0_X.bin.
				progressListener.onProgressChange(95);
				logger.trace("Writing data into file \"" + firmware.getAbsolutePath() + "\"...", logListener);
				FileUtil.save(firmware.getAbsolutePath(), data);
				
				progressListener.onProgressChange(100);
				logger.debug("Firmware is downloaded: " + data.length + " bytes", logListener);
				
				return firmware;
			}
			else{
				// The server message is preferred; without it, code 3 gives "Invalid response
				// code: 3!" and a null code gives "Invalid response!".
				throw new Exception(response.getErrorMessage() != null ? response.getErrorMessage() : "Invalid response" + ((response.getErrorCode() != null) ? (" code: " + response.getErrorCode() + "!"): "!"));
			}			
		}
		catch(Exception e){
			// The server error thrown just above is wrapped again, so its text arrives as "Error
			// downloading firmware: java.lang.Exception: ...".
			throw new Exception("Error downloading firmware: "  + e.toString());
		}
	}

}
