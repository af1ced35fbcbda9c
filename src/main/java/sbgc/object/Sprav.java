package sbgc.object;

import sbgc.common.IReferenceItem;

/**
 * A plain id and name pair, used as an entry of the combo box lists.
 */
public class Sprav implements IReferenceItem {
	private Integer id = null;
	private String name = null;

	/**
	 * Leaves both id and name null until the setters are called.
	 */
	public Sprav() {
	}

	public Sprav(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
