/*
 * Sends one request over a plain TCP socket and turns the reply body into a response. It reads the
 * server host, port, path and timeout from Settings on every call, writes a hand-built GET
 * request, and reads the reply up to end of stream. Only lines after the first empty line are kept
 * and handed to ResponseFactory; the status line is not checked.
 */
package sbgc.utils.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import sbgc.utils.Log;
import sbgc.utils.Settings;

public class HttpTransportPlainImpl implements IHttpTransport {
	private static final Log logger = new Log(Logger.getLogger(HttpTransportPlainImpl.class.getName())); 
	
	private static final String ENCODING = "UTF-8";
	private static final String LF = "\n";
	
	private boolean initialized = false;
	
	/**
	 * Only sets the flag; send does not consult it, so calling this is not required before
	 * sending.
	 */
	@Override
	public synchronized void initialize() throws Exception {
		try {
			initialized = true;
		} catch (Exception e) {
			throw new Exception("Error initializing HTPP transport: "+e.toString());
		}
	}
	/**
	 * Opens a new socket per call and closes the reader, writer and socket in nested finally
	 * blocks.
	 */
	@Override
	public IResponse send(IRequest request) throws Exception {
		IResponse response;
		
		try {
			String host = Settings.get("bgc_server_host","www.firmware-server.example"); 
			Integer port = new Integer(Settings.get("bgc_server_port","443"));
			String path = Settings.get("bgc_server_path","/cgi-bin/main.cgi"); 
			Integer timeout = new Integer(Settings.get("bgc_server_timeout", "30"));

			logger.trace(MessageFormat.format("Creating PLAIN socket ({0}:{1})...",host,port));
			Socket socket = new Socket(host, port);
			logger.trace("Setting socket timeout...");
			// The setting is in seconds, so the default "30" becomes a 30000 ms read timeout.
			socket.setSoTimeout(timeout*1000);
			try {
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), ENCODING));
				try {
					logger.trace("Sending data...");
					// Request parameters are appended raw after "?", so getData must already have
					// encoded them.
					String line = "GET " + path + "?" + request.getData()+" HTTP/1.1";
					out.write(line);
					// Header lines end in a bare LF, not in CRLF.
					out.write(LF);
					line = "Host: "+host;
					out.write(line);
					out.write(LF);
					// Asks the server to close after replying, so the read loop below ends at end
					// of stream.
					line = "Connection: close";
					out.write(line);
					out.write(LF);
					out.write(LF);
					out.flush();
						
					logger.trace("Receiving data...");
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
					try {
						StringBuilder result = new StringBuilder();
						
						// Lines before the first empty line are headers and are dropped.
						boolean headers = true;
						String inputLine = null;
						while ((inputLine = in.readLine()) != null) {
							// Body lines are rejoined with LF and with no trailing break, so "a",
							// "b" become "a\nb".
							if (!headers)
								if (result.length() == 0)
									result.append(inputLine);
								else {
									result.append(LF);
									result.append(inputLine);
								}
							// This test runs after the append step, so the empty separator line
							// itself is never added to the body.
							if (inputLine.equals(""))
								headers=false;
						}
						logger.trace("Received response ("+result.length()+" bytes)");
						response = ResponseFactory.getResponse(result.toString());
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
			} finally {
				socket.close();
			}	
		} catch (Exception e) {
			// Any failure, including parse errors, is rethrown as a plain Exception carrying the
			// cause's text.
			throw new Exception("Error sending HTTP request: "+e.toString());
		}
		return response;
	}
}
