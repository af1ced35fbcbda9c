/*
 * Parses a reply carrying a 32-byte signature into a new instance and keeps it as the most recent
 * result. The signature is exposed as a hex string.
 */
package sbgc.serial.command;

import java.io.IOException;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.utils.HexUtil;
import sbgc.utils.Log;

public class SerialCommandSignMessageImpl {

	private static final Log logger = new Log(Logger.getLogger(SerialCommandSignMessageImpl.class.getName()));
	
	private static final int result_size = 32;
	
	/**
	 * Stays null until the first reply passes checkFinished.
	 */
	private static SerialCommandSignMessageImpl lastSignMessageResult = null;
	
	public static SerialCommandSignMessageImpl getLastSignMessageResult() {
		return lastSignMessageResult;
	}
	
	private int sign[] = new int[result_size];
	
	public SerialCommandSignMessageImpl() {}

	public String getSign() {
		return HexUtil.toHex(sign);
	}
	
	public void setSign(int[] sign) {
		this.sign = sign;
	}

	/**
	 * Reads exactly result_size bytes one at a time. The result is stored as the last one only
	 * after checkFinished succeeds.
	 */
	public static SerialCommandSignMessageImpl parse(SerialCommand cmd) throws IOException {
		SerialCommandSignMessageImpl command = new SerialCommandSignMessageImpl();
		
		int signData[] = new int[result_size];
		for (int j=0; j<result_size; j++) {
			signData[j] = cmd.readByte();
		}
		command.setSign(signData);

		cmd.checkFinished();
		lastSignMessageResult = command;

		return command;
	}
	
	@Override
	public String toString() {
		// Shows only the first five characters of the hex signature.
		return "sign: " + getSign().substring(0,5) + "..";
	}
}
