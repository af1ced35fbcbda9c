/*
 * Request built from named parameters and rendered as query data.
 */
package sbgc.utils.http;

public interface IRequest {
	public void addParameter(String name, String value);
	public String getData(); 
}
