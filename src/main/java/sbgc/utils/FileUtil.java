/*
 * Gathers static file helpers: byte copying, text and binary saving that replaces the target, text
 * reading, and a backup container format. saveBackupData writes a fixed 50-byte big-endian header
 * (format byte, type byte, firmware and board version shorts, length int, CRC32 long, 32 zero
 * bytes) before the payload. readBackupData checks those fields in the same order. move, save and
 * read wrap failures in a new Exception that carries the cause's message.
 */
package sbgc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;

import callalin.CallaLinApp;

public class FileUtil {

	public final static int BUFFER_SIZE = 1024;
		
	public static final int BACKUP_DATA_EEPROM_IMAGE = 1;
	
	/** 
	 * Copy file contents
	 *
	 * @param source file to move
	 * @param destination destination path name
	 */
	public static void move(String source, String destination) throws Exception {
		// The source is copied, not removed, and an existing destination is overwritten.
		try {
			File sourceFile = new File(source);
			
			if (!sourceFile.exists()) {
				throw new Exception("File \"" + source + "\" doesn't exist!");
			}
		
			byte[] tmp = new byte[BUFFER_SIZE];				
			FileInputStream fis = new FileInputStream(sourceFile);				
			try {					
				FileOutputStream fos = new FileOutputStream(destination);					
				try {
					int read = 0;						
					// Loops until read returns -1 at end of file; a partial last block writes only
					// the bytes actually read.
					while ((read = fis.read(tmp, 0, BUFFER_SIZE)) > 0) {
						fos.write(tmp, 0, read);							
					}						
				} finally {
					fos.close();
				}					
			} finally {					
				fis.close();				
			}
		} catch (Exception e) {
			// The underlying cause's message ends the message.
			throw new Exception(MessageFormat.format("Error moving file from \"{0}\" to \"{1}\": ",
					source, destination) + e.getMessage());
		}
	}
	
	/**
	 * Save file with given content
	 * 
	 * @throws Exception 
	 */
	public static void save(String file, StringBuffer content) throws Exception {
		save(file, content.toString());
	}
	
	/**
	 * Save file with given content
	 * 
	 * @throws Exception 
	 */
	public static void save(String file, String content) throws Exception {
		try {												
			// FileWriter truncates an existing file and encodes with the platform's default
			// charset.
			BufferedWriter out = new BufferedWriter(new FileWriter(
					new File(file)));
			try {									
				out.write(content);				
			} finally {
				out.close();
			}
		} catch (Exception e) {					
			throw new Exception(e.getMessage() + "\n> Error saving file!");
		}
	}
	
	/**
	 * Writes the bytes unchanged, replacing any existing file.
	 */
	public static void save(String file, byte[] content) throws Exception {
		try {												
			FileOutputStream out = new FileOutputStream(
					new File(file));
			try {									
				out.write(content);				
			} finally {
				out.close();
			}
		} catch (Exception e) {					
			throw new Exception(e.getMessage() + "\n> Error saving file!");
		}
	}
	
	public static void save(String file, ByteArrayOutputStream content) throws Exception {
		try {												
			FileOutputStream out = new FileOutputStream(
					new File(file));
			try {									
				content.writeTo(out);				
			} finally {
				out.close();
			}
		} catch (Exception e) {					
			throw new Exception(e.getMessage() + "\n> Error saving file!");
		}
	}
	
	/**
	 * Read file content
	 * 
	 * @param file
	 * @return file content, lines joined with "\n"
	 * @throws Exception 
	 */
	public static StringBuffer read(String file) throws Exception {
		try {		
			StringBuffer content = new StringBuffer();
			
			BufferedReader in = new BufferedReader(new FileReader(
					new File(file)));
			try {
				String line = null;

				while ((line = in.readLine()) != null) {
					// Adds a separator only once content is non-empty, so leading empty lines are
					// dropped, and the final line break is not kept.
					if (content.length() > 0) {
						content.append("\n");
					}
					content.append(line);
				}
			} finally {
				in.close();
			}
			
			return content;
		} catch (Exception e) {
			throw new Exception(e.getMessage() + "\n> Error reading file!");
		}
	}
	
	public static void saveBackupData(int dataType, File f, byte[] data) 
			throws Exception {
		DataOutputStream output = null;
		
		try {
			output = new DataOutputStream(
					new BufferedOutputStream(
					new FileOutputStream(f)));
			
			// The stored dataType lets readBackupData reject a file of another type.
			output.writeByte(1); //format version
			output.writeByte(dataType);
			output.writeShort(BoardInfo.getBoardInfo().frwVer);
			output.writeShort(BoardInfo.getBoardInfo().boardVer);
			output.writeInt(data.length);
			// The checksum covers only the payload, not the header.
			CRC32 crc = new CRC32();
			crc.update(data);
			output.writeLong(crc.getValue());
			//reserve 32 bytes
			for (int i = 0; i < 32; i++) {
				output.writeByte(0);
			}
			output.write(data);
		} catch (Exception e) {
			throw e;
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}
	
	/**
	 * read backup data form binary file
	 * @return byte array containing read eeprom image (or null)
	 * @throws Exception
	 */
	public static byte[] readBackupData(int dataType, File f) throws Exception {
		DataInputStream input = null;
		
		try {
			Exception corruptedException = new Exception("Data is corrupted or wrong file is selected");
			
			input = new DataInputStream(
					new BufferedInputStream(
					new FileInputStream(f)));
			
			// Fields are read in the order saveBackupData wrote them; readByte and readShort
			// return signed values.
			int formatVer = input.readByte();
			if (formatVer == 0 || formatVer > 1) {
				//version 0 or new format.
				throw corruptedException;
			}
			int type = input.readByte();
			int frwVer = input.readShort();
			int boardVer = input.readShort();
			int dataLength = input.readInt();
			// Lengths above one million bytes are refused before the array is allocated.
			if (dataLength > 1000000) {
				throw corruptedException;
			}
			long crcData = input.readLong();
			//skip reserved
			for (int i = 0; i < 32; i++) {
				input.readByte();
			}
			byte[] data = new byte[dataLength];
			input.read(data);
			CRC32 crc = new CRC32();
			crc.update(data);
			
			// A type other than the one requested, or a checksum that differs from the stored one,
			// is reported as corruption.
			if (type != dataType || 
					data.length != dataLength || 
					crcData != crc.getValue()) {
				//corrupted
				throw corruptedException;
			}
			BoardInfo boardInfo = BoardInfo.getBoardInfo();
			// A file written for another firmware or board version is returned only if the user
			// confirms, and declining is the sole case that returns null. When no board info is
			// available, no version check is made.
			if (boardInfo != null && (boardInfo.frwVer != frwVer || boardInfo.boardVer != boardVer)) {
				if (JOptionPane.showConfirmDialog(CallaLinApp.mainView.getFrame(), 
						CallaLinApp.getResourceMap().getString("confirm.restore_EEPROM.firmware_ver_mismatch", 
								new VersionImpl(frwVer).toString()),
						CallaLinApp.getResourceMap().getString("messageDialog.confirm.title"), 
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return null;
				}
			}
			return data;
		} catch(Exception e) {
			throw e;
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}
}
