/*
 * Holds one process-wide serial port in static fields. connect opens a named port through RXTX,
 * applies the current baud rate and parity, and marks the port open; disconnect removes the event
 * listener, closes the port and clears the reference. The setters re-apply settings to an open
 * port only when a value actually changes. The baud rate is kept as an index into
 * SERIAL_BAUD_RATES, so callers can step through the table with incBaudIndex. getPortList lists
 * the serial ports available for selection.
 */
package sbgc.service;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import sbgc.object.Sprav;
import sbgc.utils.Log;

import callalin.CallaLinApp;

public class SerialPortService{

	static final Log logger = new Log(Logger.getLogger(SerialPortService.class.getName()));
	
	// Singleton stuff
	static SerialPort serialPort = null;
	static boolean loaded = false;
	static boolean portOpened = false;
	private static String latestPortName = null;
	
	// Serial connection params
	public static int [] SERIAL_BAUD_RATES = {115200, 57600, 38400, 19200, 9600, 256000};
	/**
	 * Index into SERIAL_BAUD_RATES, tried in table order: index 0 is 115200 and index 5 is 256000.
	 */
	private static int baudIndex = 0;
	/**
	 * Passed unchanged as the parity argument of setSerialPortParams, so it must hold one of
	 * SerialPort's parity constants; 0 is SerialPort.PARITY_NONE.
	 */
	private static int parity = 0;

	/**
	 * Init serial port communication module
	 * @throws Exception
	 */
	public static void initSerialPortService() throws Exception{
		if(loaded) return;
	}

	/**
	 * Open serial port
	 * @param portName
	 * @throws Exception
	 */
	public static void connect(String portName) throws Exception{
		CommPortIdentifier portIdentifier = null;
		try{
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		}
		catch(Exception e){
			// An unknown port name makes getPortIdentifier throw, and that error is replaced by a
			// localized message naming the port.
			throw new Exception(CallaLinApp.getResourceMap().getString("error.cant_open_port", portName));
		}
		
		if(portIdentifier.isCurrentlyOwned()){
			throw new Exception(CallaLinApp.getResourceMap().getString("error.port_occupied", portName));
		}
		else{// port is available
			// Waits up to 2000 ms to take ownership, recording the listener class name as the
			// owner.
			RXTXPort commPort = portIdentifier.open(SerialPortListener.class.getName(), 2000);
			
			if(commPort instanceof SerialPort){
				serialPort = commPort;
				
				// A configuration failure inside updateSerialPortParams is only logged, so the
				// port is still marked open and its name remembered.
				updateSerialPortParams();

				portOpened = true;
				latestPortName = portName;
				logger.info("Opened " + portName);
			}
			else{
				throw new Exception("This port type not supported: " + portName);
			}
		}
	}
	
	/**
	 * Update serial port parameters
	 */
	public static void updateSerialPortParams(){
		// Copies the static reference so the null check and the lock act on the same object even
		// if disconnect clears serialPort meanwhile.
		SerialPort port = serialPort;
		if(port != null){
			synchronized(port){
				try{
					port.setSerialPortParams(SERIAL_BAUD_RATES[baudIndex], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, parity);
				}
				catch(Exception e){
					logger.error("Error configuring serial port: " + e.toString());
				}
			}
	    }
	}

	/**
	 * Close serial port
	 */
	public static void disconnect() throws Exception{
		if(serialPort != null){
			synchronized(serialPort){
				logger.info("Removing event listener..");
				serialPort.removeEventListener();
				
				logger.info("Closing serial port..");
				serialPort.close();

				// latestPortName is left as is, so getLatestPortName still returns the last opened
				// port after disconnecting.
				portOpened = false;
				serialPort = null;
				logger.info("Serial port disconnected.");
			}
		}
	}

	public static void setBaudIndex(int _baudIndex){
		// Out-of-range indexes fall back to 0; for example, 7 selects 115200, and if baudIndex is
		// already 0 nothing is logged or applied.
		if(_baudIndex < 0 || _baudIndex >= SERIAL_BAUD_RATES.length){
			_baudIndex = 0;
		}
		
		if(baudIndex != _baudIndex){
			baudIndex = _baudIndex;
			logger.info("Setting baudrate: " + SERIAL_BAUD_RATES[baudIndex]);
			updateSerialPortParams();
		}
	}

	public static void setParity(int _parity){
		if(parity != _parity){
			parity = _parity;
			logger.info("Setting parity: " + parity);
			updateSerialPortParams();
		}
	}

	public static int getBaudIndex(){
		return baudIndex;
	}

	/**
	 * Go to next baudrate
	 */
	public static void incBaudIndex()throws Exception{
		// Wraps around: from index 5 (256000) the next index is 0 (115200).
		setBaudIndex((baudIndex + 1) % SERIAL_BAUD_RATES.length);
	}

	public static final SerialPort getSerialPort(){
		return serialPort;
	}

	public static boolean isLoaded(){
		return loaded;
	}
	
	public static boolean isPortOpened(){
		return portOpened;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Sprav> getPortList(){
		try{
			Enumeration portListIdentifiers = CommPortIdentifier.getPortIdentifiers();
			int index = 0;
			CommPortIdentifier portId;		

			ArrayList<Sprav> portList = new ArrayList<Sprav>();
			while(portListIdentifiers.hasMoreElements()){
				portId = (CommPortIdentifier)portListIdentifiers.nextElement();
				// Ids are counted only among serial ports, so an id is a position in the returned
				// list, not in the full enumeration.
				if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
					Sprav sp = new Sprav();
					sp.setId(index);
					sp.setName(portId.getName());
					portList.add(sp);

					index++;
				}
			}
			
			return portList;
		}
		catch(Exception e){
			logger.trace("Failed to get available ports: " + e.toString());
		}
		
		// Reached only when enumeration fails, so callers get null rather than an empty list.
		return null;
	}
	
	public static String getLatestPortName(){
		return latestPortName;
	}

}
