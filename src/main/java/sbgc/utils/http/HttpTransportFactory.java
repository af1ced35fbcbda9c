/*
 * Creates an SSL transport and initializes it before returning it.
 */
package sbgc.utils.http;

public class HttpTransportFactory {
	public static IHttpTransport getTransport() throws Exception {
		IHttpTransport transport = new HttpTransportSslImpl();
		transport.initialize();
		return transport;
	}
}
