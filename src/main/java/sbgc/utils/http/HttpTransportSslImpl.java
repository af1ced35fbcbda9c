/*
 * Sends requests over TLS to the server named in Settings, trusting only certificates bundled as a
 * classpath resource. initialize must run first: it builds the socket factory that send uses, and
 * without it send fails and reports the error as a send error. Each send opens one socket, writes
 * an HTTP/1.0 GET, and reads the reply to end of stream. The status code is taken from the header
 * lines, and any status other than 200 aborts. The body is then handed to ResponseFactory for
 * parsing.
 */
package sbgc.utils.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;

import sbgc.utils.Log;
import sbgc.utils.Settings;

public class HttpTransportSslImpl implements IHttpTransport {
	private static final Log logger = new Log(Logger.getLogger(HttpTransportSslImpl.class.getName())); 
	
	private static final String ENCODING = "UTF-8";
	private static final String LF = "\n";
	
	/**
	 * Set once by initialize; stays null until then.
	 */
	private SSLSocketFactory socketFactory = null;
	private boolean initialized = false;
	
	@Override
	public synchronized void initialize() throws Exception {
		try {
			// SSL context certificates process
			if (!initialized) {
				// The synchronized method and this flag make the setup run once; later calls
				// return at once.
				logger.trace("Creating SSL context..."); 
				logger.trace(" 1. Loading server certicicate...");
				Collection<? extends Certificate> certificates = null;
				try {
					CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
					// Every certificate in the bundled file is loaded; a missing or malformed
					// resource ends up as "Invalid certificate".
					certificates = certificateFactory.generateCertificates(getClass().getResourceAsStream("/certificates/server.cer"));
				} catch (Exception e) {
					throw new Exception("Invalid certificate: "+e.toString());
				}
				logger.trace(" 2. Creating trust manager...");
				// The loaded certificates are passed to X509TrustManagerOnCertificate, which
				// becomes the only trust manager of the context.
				TrustManager[] trustManagers = { new X509TrustManagerOnCertificate(certificates) };
				
				SSLContext ctx = SSLContext.getInstance("SSL");
				logger.trace(" 3. Initializing SSL context...");
				// A null key manager array means no client certificate is offered, and a null
				// random source lets the platform choose one.
				ctx.init(null, trustManagers, null);
				logger.trace(" 4. Creating socket factory...");
				socketFactory = ctx.getSocketFactory();
				initialized = true;
			}
		} catch (Exception e) {
			throw new Exception("Error initializing HTPP transport: "+e.toString());
		}
	}
	@Override
	public IResponse send(IRequest request) throws Exception {
		IResponse response = null;
		
		try {
			// The settings are read on each call, so changes take effect on the next request.
			String host = Settings.get("bgc_server_host","www.firmware-server.example"); 
			Integer port = new Integer(Settings.get("bgc_server_port","443"));
			String path = Settings.get("bgc_server_path","/cgi-bin/main.cgi"); 
			Integer timeout = new Integer(Settings.get("bgc_server_timeout", "30"));

			logger.trace("Creating SSL socket {0}:{1}/{2}...",new Object[]{host,port,path});
			// The socket timeout below is applied only after connecting, so it does not bound the
			// connect itself.
			Socket socket = socketFactory.createSocket(host, port);
			logger.trace("Setting socket timeout...");
			socket.setSoTimeout(timeout*1000);
			try {
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), ENCODING));
				try {
					logger.trace("Sending data...");
					// HTTP/1.0 closes the connection after the reply by default, which lets the
					// read loop end at end of stream. No Host header is sent.
					String line = "GET " + path + "?" + request.getData()+" HTTP/1.0"+LF;
					out.write(line);
					// request parameters may hold credentials, so they are not logged
					logger.trace("GET " + path + " HTTP/1.0");
					// The request line already ends in LF, so these two writes add an empty line
					// and then one more line break.
					out.write(LF);
					out.write(LF);
					out.flush();
						
					logger.trace("Receiving data...");
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
					try {
						StringBuilder result = new StringBuilder();
						
						boolean headers = true;
						String inputLine = null;
						// Stays null if no header line starts with "http/", which makes the check
						// below fail.
						String httpCode = null;
						while ((inputLine = in.readLine()) != null) {
							if (!headers) {
								if (result.length() == 0)
									result.append(inputLine);
								else {
									// Unlike the plain transport, body lines are rejoined with
									// CRLF.
									result.append("\r\n");
									result.append(inputLine);
								}
							} else {
								// For "HTTP/1.1 200 OK", splitting on whitespace gives "HTTP/1.1",
								// "200", "OK", so the code is "200".
								if (inputLine.toLowerCase().startsWith("http/")) {
									String[] parts = inputLine.split("\\s");
									if (parts.length>1) {
										httpCode = parts[1];
										logger.trace("HTTP status code: "+httpCode);
									}
								}
							}
							if (inputLine.equals(""))
								headers=false;
						}
						// Only an exact "200" passes; the error carries at most the first 100
						// characters of the body.
						if (!"200".equals(httpCode)) throw new Exception("Invalid http response code "+httpCode+": " + result.substring(0, Math.min(result.length(), 100)));
						logger.trace("Response:\n");
						// Long bodies are cut for the log. A 1500-character body logs 1000
						// characters, then "...500 characters left".
						if (result.length()<1000)
							logger.trace(result.toString());
						else
							logger.trace(result.substring(0, 1000) + "\n..."+(result.length()-1000)+" characters left");							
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
			// Errors thrown above, including the status error, are wrapped again here, so the
			// message nests both prefixes.
			throw new Exception("Error sending HTTP request: "+e.toString());
		}
		return response;
	}
}
