/*
 * Receives a percentage; the implementations shown clamp values above 100 and return true.
 */
package sbgc.service.upgrade;

public interface IProgressListener {
	public boolean onProgressChange(int percent);
}
