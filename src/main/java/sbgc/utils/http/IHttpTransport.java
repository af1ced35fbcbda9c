/*
 * Transport contract: initialize, then send requests and get parsed responses back.
 */
package sbgc.utils.http;

public interface IHttpTransport {
	public void initialize() throws Exception;
	public IResponse send(IRequest request) throws Exception;
}
