package sbgc.service.upgrade;

/**
 * start() begins the upgrade and returns at once; the result comes through the listeners.
 */
public interface IFirmwareUpgrader {
	/**
	 * Callers must not treat the upgrade as finished when this returns.
	 */
	public void start();
}
