/*
 * Runs a whole firmware upgrade on its own thread. start launches run, which either downloads the
 * image from the server or uses a given local file. It then flashes the image with a writer chosen
 * from board version, connection flags, file extension and OS. After a downloaded image is
 * written, the server is told which version is now installed. Download and write get progress
 * listeners built with the arguments (0, 50) and (50, 50). The outcome is passed to
 * onFirmwareUpgradeEnd: null on success, the exception otherwise.
 */
package sbgc.service.upgrade;

import java.io.File;

import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

import sbgc.object.BoardInfo;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.OSUtil;
import sbgc.utils.Settings;
import sbgc.utils.http.HttpTransportFactory;
import sbgc.utils.http.IHttpTransport;
import sbgc.utils.http.IRequest;
import sbgc.utils.http.IResponse;
import sbgc.utils.http.RequestFactory;

public class FirmwareUpgraderImpl implements IFirmwareUpgrader, Runnable {

	private static final Log logger = new Log(Logger.getLogger(FirmwareUpgraderImpl.class.getName()));
	
	private int version = 0;
	private int versionId = 0;
	private Thread thread = null;
	private IFirmwareUpgradeListener listener = null;
	private ILogListener logListener = null;
	private IStatusListener statusListener = null;
	private String port = null;
	private File localFirmwareFile = null;
	private BoardInfo boardInfo = null;
    private final ResourceMap resourceMap;
	
	public FirmwareUpgraderImpl(BoardInfo boardInfo, int version, int versionId, String port, IFirmwareUpgradeListener listener, ILogListener logListener, IStatusListener statusListener, File localFirmwareFile, ResourceMap resourceMap){
		this.version = version;
		this.versionId = versionId;
		this.boardInfo = boardInfo;
		this.port = port;
		this.listener = listener;
		this.logListener = logListener;
		this.statusListener = statusListener;
		this.localFirmwareFile = localFirmwareFile;
		this.resourceMap = resourceMap;
	}
	
	/**
	 * Each call starts a new thread; the field keeps only the latest one.
	 */
	public void start(){
		thread = new Thread(this, "Firmware Upgrader");
		thread.start();
	}
	
	public File downloadFirmware() throws Exception{
        // Downloads always ask for bin format, so a downloaded image always ends in .bin and
        // reaches the .bin branches of writeFirmware.
        boolean binFormat = true;
    
        IFirmwareDownloader downloader = new FirmwareDownloaderImpl(boardInfo, this.version, this.versionId, logListener, new ProgressListenerImpl(0, 50, listener), binFormat);
		return downloader.download();
	}
	
	public void writeFirmware(File firmware) throws Exception{
		IProgressListener progressListener = new ProgressListenerImpl(50, 50, listener);
		IFirmwareWriter writer = null;
		
		// Boards below version 30 use avrdude whatever the file type. Otherwise a USB connection
		// accepts only .bin, through DFU. A serial connection accepts .hex only on Windows, or
		// .bin on any OS. For example, boardVer 30 with the USB flag and a .hex file throws
		// "Unsupported file format".
		if(boardInfo.boardVer < 30){
			writer = new FirmwareWriterAvrdudeImpl(logListener, progressListener, resourceMap);
		}
		else if((boardInfo.connectionFlags & BoardInfo.CONNECTION_FLAG_USB) != 0){// Flashing bin file via USB (DFU)
			if(firmware.getName().endsWith(".bin")){
				writer = new FirmwareWriterDFUUtilImpl(logListener, progressListener, resourceMap);
			}
			else{
				throw new Exception("Unsupported file format: " + firmware.getName());
			}
		}
		else{
			if(firmware.getName().endsWith(".hex")){
				if(OSUtil.isWindows()){
					writer = new FirmwareWriterSTMFlashLoaderImpl(logListener, progressListener, resourceMap);
				}
				else{
					throw new Exception("*.hex file can be flashed only under Windows OS. Select *.bin file to flash under " + OSUtil.getOsName());
				}				
			}
			else if(firmware.getName().endsWith(".bin")){//Flashing bin file
				writer = new FirmwareWriterSTM32LdImpl(logListener, progressListener, resourceMap);
			}
			else{
				throw new Exception("Unsupported file format: " + firmware.getName());
			}

		}
		
		// writer is set here, because every branch that leaves it null throws first.
		writer.write(port, firmware);
	}
	
	public void run(){
		File firmware = null;
		try{
			// A local file skips the download step and also the server confirmation below.
			if(localFirmwareFile == null){//Download firmware
				statusListener.onStatusChange("Downloading firmware...");
				firmware = downloadFirmware();
			}
			else{
				firmware = localFirmwareFile;
			}

			statusListener.onStatusChange("Writing firmware...");
			writeFirmware(firmware);

			// A failure in setFirmware after a successful write still ends in onFirmwareUpgradeEnd
			// with that exception, though the board is already flashed.
			if(localFirmwareFile == null){//Firmware is downloaded
				setFirmware(this.version);
			}
			
			listener.onFirmwareUpgradeEnd(null);
		}
		catch(Exception e){
			if(listener != null){
				listener.onFirmwareUpgradeEnd(e);
			}
		}
	}

    /**
     * Uses the same response check as the download: the version comes from the argument, while
     * versionId comes from the field.
     */
    public void setFirmware(int version) throws Exception{
		try{
			logger.trace("Prepearing request...");			
			IRequest request = RequestFactory.getRequest();
			request.addParameter("act", "sbgc.set_firmware");
			request.addParameter("device_id", boardInfo.getDeviceId());
			request.addParameter("mcu_id", boardInfo.getMcuId());
			request.addParameter("version", Integer.toString(version));
			request.addParameter("versionId", Integer.toString(versionId));
			request.addParameter("sign", Settings.get("temporary_signature"));
			
			// sending request to the server
			IHttpTransport transport = HttpTransportFactory.getTransport();
			IResponse response = transport.send(request);
			
			if(response.getErrorCode() != null && response.getErrorCode() == 0){
				//OK
			}
			else{
				throw new Exception(response.getErrorMessage() != null ? response.getErrorMessage() : "Invalid response" + ((response.getErrorCode() != null) ? (" code: " + response.getErrorCode() + "!"): "!"));
			}			
		}
		catch(Exception e){
			// Every failure, including a non-zero server code, is rethrown with this prefix and
			// the inner exception's toString.
			throw new Exception("Can't confirm firmware upgrade: " + e.toString());
		}
	}

}
