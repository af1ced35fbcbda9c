/*
 * Returns a new, empty RequestImpl on each call.
 */
package sbgc.utils.http;

public class RequestFactory {
	public static IRequest getRequest() {
		return new RequestImpl();
	}
}
