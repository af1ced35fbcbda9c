/*
 * Asks a server which firmware versions suit the connected board, on a background thread, and
 * reports the answer to registered listeners. check() starts that thread unless a check is already
 * running, using a static flag under a static lock, so at most one check runs across all
 * instances; await() blocks until the thread ends. run() builds the request from board info and
 * the locale, sends it, sorts the returned firmware list, and stores the session, check date and
 * registration data in Settings before notifying listeners. A failure is caught and its text kept
 * for hasError() and getError(); listeners get onEndCheck() whether the check succeeded or not.
 */
package sbgc.service.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.utils.DateUtil;
import sbgc.utils.Log;
import sbgc.utils.Settings;
import sbgc.utils.http.HttpTransportFactory;
import sbgc.utils.http.IHttpTransport;
import sbgc.utils.http.IRequest;
import sbgc.utils.http.IResponse;
import sbgc.utils.http.RequestFactory;

public class VersionCheckerImpl implements IVersionChecker, Runnable {
	public final static String FIRMWARE = "firmware";
	public final static String GUI = "gui";

	private static final Log logger = new Log(Logger.getLogger(VersionCheckerImpl.class.getName()));
	/**
	 * Список слушателей.
	 */
	private ArrayList<IVersionCheckerListener> listeners = new ArrayList<IVersionCheckerListener>();
	/**
	 * Объект-блокиратор.
	 */
	private static final Object blocker = new Object();
	/**
	 * Признак текущей проверки.
	 */
	private static boolean checking = false;
	/**
	 * Текст ошибки при проверке версий.
	 */
	private String error = null;
	/**
	 * Указатель на поток выполнения.
	 */
	private Thread checkingThread = null;

	/**
	 * True when a run has stored a failure message in error.
	 */
	public boolean hasError() {
		return error != null;
	}

	public String getError() {
		return error;
	}

	/**
	 * Duplicates are skipped through contains(), which compares listeners with equals().
	 */
	public void addListener(IVersionCheckerListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Запуск отдельного потока для проверки доступных версий.
	 */
	public boolean check() {
		logger.trace("Version checking...");

		// Testing and setting the flag inside one lock stops two callers from both starting a
		// thread.
		synchronized (blocker) {
			if (checking) {	// Проверка уже выполняется
				logger.trace("Version checking is already started.");
				return false;
			} else
				logger.trace("Starting thread...");

			checking = true;
			try {
				checkingThread = new Thread(this, "VersionChecker");
				checkingThread.start();
			} catch (Exception e) {
				// Clearing the flag when the thread cannot be created or started keeps later
				// checks from being refused.
				checking = false;
			}
			return true;
		}
	}

	/**
	 * Ожидание завершения проверки версий прошивки
	 */
	public void await() {
		logger.trace("Waiting for thread execution...");
		// checkingThread stays null until check() has started a thread, so await() returns at once
		// in that case.
		if (checkingThread != null)
			try {
				checkingThread.join();
				logger.trace("Out of waiting.");
			} catch (InterruptedException e) {
				logger.warn("Awaiting interrupted: " + e.toString());
			}
	}

	/**
	 * Получение информации с сервера
	 */
	public void run() {
		// Setting the flag here as well means run() blocks check() even when it is called directly
		// rather than through check().
		synchronized (blocker) {
			checking = true;
		}

		try {
			for (IVersionCheckerListener listener : listeners)
				listener.onStartCheck();

			logger.trace("Starting version checking...");
			IRequest request = RequestFactory.getRequest();
			request.addParameter("act", "sbgc.firmware_info");

			// By this point listeners have already had onStartCheck(), so this exception goes to
			// the catch block and onEndCheck() still follows.
			if (BoardInfo.getBoardInfo() == null)
				throw new Exception("BoardInfo is null. May be card is disconnected?");

			request.addParameter("board_ver", Integer.toString(BoardInfo.getBoardInfo().getBoardVersion()));
			request.addParameter("firmware_ver", Integer.toString(BoardInfo.getBoardInfo().frwVerOrig));
			request.addParameter("device_id", BoardInfo.getBoardInfo().getDeviceId());
			request.addParameter("lang", Settings.getLocale().getLanguage());
			IHttpTransport transport = HttpTransportFactory.getTransport();

			IResponse response = transport.send(request);

			ArrayList<IFirmwareInfo> firmwares = null;
			String temporarySession = null;

			// getErrorCode() returns an object that may be null, so it is tested before the
			// comparison to avoid unboxing null. If the server returns code 3 with no message, the
			// stored error reads "Invalid response code: 3!".
			if (response.getErrorCode() != null &&
				response.getErrorCode() == 0) {	// Ok
				// Парсинг полученных данных
				temporarySession = (String) response.getResultData().get("session");
				firmwares = response.getFirmwareInfo();

				// The list is sorted with FirmwareInfoComparator because the element at index 0 is
				// reported below as the latest firmware.
				Collections.sort(firmwares, new FirmwareInfoComparator());

				Settings.set("last.version.check.date", DateUtil.format(new Date(), "yyyy.MM.dd"));
				Settings.set("temporary_session", temporarySession);
				if (response.isAllowReg())
					Settings.set("registration.data.sent", "1");
				else
					Settings.set("registration.data.sent", "0");
				// Запись email и страны в настройки, если удалось получить с сервера и если в настройках эти значения отсутствуют
				if (response.getEmail() != null && Settings.get("registration.data.email") == null) {
					logger.trace("Email: " + response.getEmail());
					Settings.set("registration.data.email", response.getEmail());
				}
				if (response.getCountry() != null && Settings.get("registration.data.country") == null) {
					logger.trace("Country: " + response.getCountry());
					Settings.set("registration.data.country", response.getCountry());
				}
				// One save persists every setting written above.
				Settings.save();

				logger.debug("Versions: ");
				for (IFirmwareInfo finfo : firmwares)
					logger.debug("\t" + finfo.getVersion() + (finfo.getRegDate() != null ? "/" + DateUtil.format(finfo.getRegDate(), "dd.MM.yyyy") : ""));

				// An empty list sends no version callbacks, but listeners still get onEndCheck().
				if (firmwares.size() > 0) {
					IVersion latestFirmware = VersionFactory.getVersion(firmwares.get(0).getVersion());

					for (IVersionCheckerListener listener : listeners) {
						listener.onLatestFirmwareVersion(latestFirmware);
						listener.onVersionsLoaded(firmwares);
					}
				}
			} else
				throw new Exception(response.getErrorMessage() != null ? response.getErrorMessage() : "Invalid response" + (response.getErrorCode() != null ? " code: " + response.getErrorCode() + "!" : "!"));
		} catch (Exception e) {
			logger.error("Error checking version: " + e.toString());
			// The error text falls back to toString() when the exception has no message, as with a
			// bare NullPointerException.
			if (e.getMessage() != null)
				error = e.getMessage();
			else
				error = e.toString();
		} finally {
			// The flag is cleared before onEndCheck() runs, so a listener may call check() from
			// that callback and start a new check.
			synchronized (blocker) {
				checking = false;
			}
			for (IVersionCheckerListener listener : listeners)
				listener.onEndCheck();
		}
	}
}
