/*
 * Background connection thread that probes each baud rate with two parity settings. For each
 * setting it sends an empty command and a board-info request until board info appears. It then
 * saves the working baud index, and on newer boards it waits briefly for the device id. Next it
 * marks the UI connected. When the firmware version is known, it reads all parameters, starts
 * realtime polling and warns about a major-version mismatch. Static helpers keep one worker, start
 * and stop it, and reconnect the port.
 */
package sbgc.service;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

public class ConnectThread extends Thread {

	
	static final Logger logger = Logger.getLogger(ConnectThread.class.getName());
	
	
	/**
	 * Holds the single worker; initConnection interrupts the previous one before replacing it.
	 */
	private static ConnectThread worker = null;
	
	private ConnectThread() {}

	@Override
	public void run() {
		Thread.currentThread().setName("ConnectThread");
		
		logger.info("Starting board connection..");
		
		// Cleared so the probing loop waits for a fresh board-info reply.
		BoardInfo.setBoardInfo(null);
		
		// Probing starts from the last baud index that worked. After a full pass, lastBaudIndex is
		// reset to 0, so with index 2 the order is 2..n-1, then 0..n-1 repeatedly.
		int lastBaudIndex = Integer.parseInt(Settings.get(Settings.LATEST_SERIAL_BAUD, "0"));
		
		SerialCommand cmdEmpty = new SerialCommand(0);
		SerialCommand cmdBoardInfo = new SerialCommand(SerialCommand.CMD_BOARD_INFO);
		
		labBaudLoop:
		while (BoardInfo.getBoardInfo() == null) {					
			for (int baudIndex = lastBaudIndex; baudIndex < SerialPortService.SERIAL_BAUD_RATES.length; baudIndex++) {
				if (BoardInfo.getBoardInfo() != null) break labBaudLoop;
				
				SerialPortService.setBaudIndex(baudIndex);
				
				for (int j=0; j < 2; j++) {
					if (BoardInfo.getBoardInfo() != null) break labBaudLoop;
					
					// no parity first, then even parity
					SerialPortService.setParity(j == 0 ? 0 : 2);
					
					SerialCommandProcessor.sendCommand(cmdEmpty);
					SerialCommandProcessor.sendCommand(cmdBoardInfo);
					
					try {
						// Gives the board 300 ms to answer. An interrupt ends the thread here
						// without saving settings, which is how stopConnection stops it.
						Thread.sleep(300);
					} catch (InterruptedException ignore) {
						return;
					}							
				}
			}
			
			lastBaudIndex = 0;
			
		}
	
		Settings.set(Settings.LATEST_SERIAL_BAUD, Integer.toString(SerialPortService.getBaudIndex()));
		Settings.save();

		BoardInfo info = BoardInfo.getBoardInfo();
		
		if (info != null) {
				
			// Requests the profile names, then polls for deviceId up to 30 times at 100 ms, about
			// 3 seconds.
			if (info.boardVer >= 30) {
				SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_READ_PROFILE_NAMES));
				int i=0;
				while (i<30 && info.deviceId == null) {
					try {
						Thread.sleep(100);
						++i;
					} catch (InterruptedException ignore) {
						return;
					}
				}
			}
			
			VersionImpl frwVer = new VersionImpl(info.frwVer);
			
			CallaLinApp.mainView.setConnected(true);
	
			// Проверяем версию прошивки только в том случае, если
			// гимбал прошит (version=0 в том случае, если прошивка не может
			// быть определена)
			if (frwVer.getFullVer() != 0) {
				// Читаем профайлы гимбала
				SerialCommandProcessor.readAllParams(-1);
	
				RealtimeDataThread.start();
				
				// Если версия клиента и версия прошивки не совпадают по "мажорному"
				// номеру версии, выводим сообщение об ошибке.
				if (CallaLinApp.version.getFullVer() / 100 != frwVer.getFullVer() / 100) {
					// The major version is getFullVer()/100 by integer division, so 245 and 250
					// match while 199 and 200 do not.
					JOptionPane.showMessageDialog(null, 
							CallaLinApp.mainView.getResourceMap().getString("error.version_mismatch", frwVer.toString(), CallaLinApp.version.toString()), 
							CallaLinApp.mainView.getResourceMap().getString("messageDialog.error.title"), JOptionPane.WARNING_MESSAGE);
				}
					
			}
			
		}
		
		
	}
	
	public static void initConnection() {
		stopConnection();
		
		worker = new ConnectThread();
		worker.start();
	}
	
	/**
	 * Records whether communication was active before stopping it. It then closes the port and
	 * waits for the UI disconnect on the event thread. Only if it was active and a port name is
	 * known does it wait delay ms and connect again. Any exception is only logged.
	 */
	public static void reconnect(final int delay) {
		logger.info("Reconnecting to the board..");
		
		final boolean needReconnect = CallaLinApp.mainView.isSerialCommunicationActive();
		
		CallaLinApp.mainView.stopSerialCommunication();
		
		try {
			SerialPortService.disconnect();
			
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					CallaLinApp.mainView.disconnect();
				}
			});
			
			final String portName = SerialPortService.getLatestPortName();
			
			if (needReconnect && portName != null) {
				Thread.sleep(delay);
	
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						CallaLinApp.mainView.connect(portName, true);
					}
				});
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}
	
	/**
	 * Only interrupts the worker. The worker ends only if it is sleeping or later reaches a sleep.
	 */
	public static void stopConnection() {
		if (worker != null) {
			synchronized(worker) {
				worker.interrupt();
			}
		}
	}
	
	public static Thread getThread() {
		return worker;
	}
}
