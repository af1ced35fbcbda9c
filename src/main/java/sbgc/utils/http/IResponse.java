package sbgc.utils.http;

import java.util.ArrayList;
import java.util.HashMap;

import sbgc.common.IFirmwareInfo;

/**
 * A parsed server reply: error code and message, result data, keys, firmware list and image, and
 * the customer info.
 */
public interface IResponse {
	/**
	 * An Integer, not an int, so the code can be left unset.
	 */
	public Integer getErrorCode();
	public String getErrorMessage();
	public HashMap<String, String> getResultData();
	public void setErrorCode(Integer errorCode);
	public void setErrorMessage(String errorMessage);
	public void addResultData(String name, String value);
	/**
	 * Keys are looked up by Integer, though addKey takes the type as text.
	 */
	public HashMap<Integer, String> getKeys();
	public void addKey(String type, String data);
	public ArrayList<IFirmwareInfo> getFirmwareInfo();
	/**
	 * The firmware image is handled as raw bytes, apart from the firmware info list.
	 */
	public void setFirmware(byte[] firmware);
	public byte[] getFirmware();
	public void setAllowReg(boolean allowReg);
	public boolean isAllowReg();
	public String getEmail();
	public String getCountry();
}
