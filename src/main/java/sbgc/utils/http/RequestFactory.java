package sbgc.utils.http;

public class RequestFactory {
	/**
	 * Each call returns a new, empty request.
	 */
	public static IRequest getRequest() {
		IRequest request = new RequestImpl();
		return request;
	}
}
