/*
 * Adds to progress callbacks a callback, carrying an Exception, for the end of an upgrade.
 */
package sbgc.service.upgrade;

public interface IFirmwareUpgradeListener extends IProgressListener {
	public void onFirmwareUpgradeEnd(Exception e);
}
