package sbgc.service.upgrade;

/**
 * Receives a short text each time the upgrade moves to its next stage.
 */
public interface IStatusListener {
	/**
	 * Called once per stage, so a listener sees the stages in order.
	 */
	public void onStatusChange(String status);
}
