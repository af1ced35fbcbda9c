package sbgc.common;

/**
 * An entry of a choice list: a stored id and the name shown for it.
 */
public interface IReferenceItem {
	/**
	 * Boxed, so an item can have no id at all, as a new Sprav does.
	 */
	public Integer getId();
	public String getName();
}
