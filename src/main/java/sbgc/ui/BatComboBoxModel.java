/*
 * A combo box model over a list of battery entries, where each item shown is the entry's name.
 * Selecting a name finds the first entry with that name, ignoring case, and keeps it as current.
 * The list passed in is stored directly, not copied.
 */
package sbgc.ui;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import sbgc.object.BatInfo;

/**
 * Модель комбобокса с параметрами батареи..
 */
public class BatComboBoxModel extends AbstractListModel implements ComboBoxModel {

    /**
	 * Выбранный элемент.
	 */
	private Object selectedItem = null;
	/**
	 * Список данных для комбика.
	 */
	private List<BatInfo> elements;
    /**
     * Текущий выбранный элемент.
	 */
	private BatInfo current = null;

	public BatComboBoxModel(List<BatInfo> ops) {
		elements = ops;
	}

	public Object getElementAt(int i) {
		// The items are name strings, so every selected value is a String as well.
		return elements.get(i).name;
	}

	public int getSize() {
		return elements.size();
	}

	public void setSelectedItem(Object newValue) {
        // A null value clears both the selection and current.
        if (newValue == null) {
            selectedItem = null;
            current = null;
            // An index of -1 on both sides tells the combo box that the selection changed.
            fireContentsChanged(this, -1, -1);
            return;
        }

		selectedItem = newValue;

		for (int i = 0; i < elements.size(); i++) {
			BatInfo bat = elements.get(i);
			// If no name matches, current keeps the entry it held before.
			if (bat.name.equalsIgnoreCase((String) selectedItem)) {
				current = bat;
				break;
			}
		}
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

    public BatInfo getCurrent() {
        return current;
    }
}
