/*
 * Mutable result that ResponseFactory fills during parsing and callers then read. The getters
 * return the live maps and list, not copies, which is how the parser adds keys and firmware
 * entries in place.
 */
package sbgc.utils.http;

import java.util.ArrayList;
import java.util.HashMap;

import sbgc.common.IFirmwareInfo;

public class ResponseImpl implements IResponse {
	private Integer errorCode = null;
	private String errorMessage = null;
	private HashMap<String, String> resultData = new HashMap<String, String>();
	/**
	 * Maps a numeric key type to its key data.
	 */
	private HashMap<Integer, String> keys = new HashMap<Integer, String>();
	private ArrayList<IFirmwareInfo> firmwares = new ArrayList<IFirmwareInfo>();
	/**
	 * Stays null unless the reply held a firmware leaf inside result.
	 */
	private byte[] firmware = null;
	/**
	 * False unless customer_info held allow_reg with the text "1".
	 */
	private boolean allowReg = false;
	private String email = null;
	private String country = null;
	
    @Override
	public Integer getErrorCode() {
    	return errorCode;
    }
    @Override
	public String getErrorMessage() {
    	return errorMessage;
    }
    @Override
	public HashMap<String, String> getResultData() {
    	return resultData;
    }
    @Override
	public void setErrorCode(Integer errorCode) {
    	this.errorCode = errorCode;
    }
    @Override
	public void setErrorMessage(String errorMessage) {
    	this.errorMessage = errorMessage;
    }
    @Override
	public void addResultData(String name, String value) {
    	resultData.put(name, value);
    }
    @Override
	public HashMap<Integer, String> getKeys() {
    	return keys;
    }
    @Override
	public void addKey(String type, String data) {
    	// The type must be integer text, or new Integer throws NumberFormatException; a repeated
    	// type replaces the earlier data.
    	keys.put(new Integer(type), data);
    }
    @Override
	public ArrayList<IFirmwareInfo> getFirmwareInfo() {
    	return firmwares;
    }
    @Override
	public void setFirmware(byte[] firmware) {
    	this.firmware = firmware;
    }
    @Override
	public byte[] getFirmware() {
    	return firmware;
    }
    @Override
	public void setAllowReg(boolean allowReg) {
	  	this.allowReg = allowReg;
    }
    @Override
	public boolean isAllowReg() {
    	return allowReg;
    }
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
}
