package sbgc.ui;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import sbgc.object.Sprav;

/**
 * Combo box model that shows Sprav names while tracking the selected Sprav and its id.
 */
public class SpravComboBoxModel extends AbstractListModel implements
	ComboBoxModel {

    private Object selectedItem = null;
    private List<Sprav> elements;
    private Sprav current = null;

    public SpravComboBoxModel(List<Sprav> ops) {
	elements = ops;
    }

    Sprav findElement(Integer id) {
	for (Sprav row : elements) {
	    if (row.getId().equals(id)) {
		return row;
	    }
	}
	return null;
    }

    Sprav findElement(String name) {
	for (Sprav row : elements) {
	    if (row.getName().equalsIgnoreCase(name)) {
		return row;
	    }
	}
	return null;
    }

    @Override
    public Object getElementAt(int i) {
	return elements.get(i).getName();
    }

    @Override
    public int getSize() {
	return elements.size();
    }

    @Override
    public void setSelectedItem(Object newValue) {
	// Names match case-insensitively and the first match wins. Null and unknown names leave the
	// selection unchanged.
	if (newValue == null) {
	    return;
	}
	Sprav row = findElement((String) newValue);
	if (row != null) {
	    selectedItem = newValue;
	    current = row;
	    fireContentsChanged(this, -1, -1);
	}
    }

    @Override
    public Object getSelectedItem() {
	return selectedItem;
    }

    public Sprav getCurrent() {
	return current;
    }

    public Integer getCurrentId() {
	if (current != null) {
	    return current.getId();
	}
	// With no selection this returns 0, which cannot be told apart from an entry whose id is 0.
	return new Integer(0);
    }

    /**
     * Selects by id through the entry's name, so entries need distinct names. currentID must not
     * be null; an unmatched id changes nothing.
     */
    public void setCurrent(Integer currentID) {
	for (int i = 0; i < elements.size(); i++) {
	    Sprav row = elements.get(i);
	    Integer id = row.getId();
	    if (id.compareTo(currentID) == 0) {
		setSelectedItem(row.getName());
		break;
	    }
	}
    }

    /**
     * Selects the entry with the given id. A SpravComboBoxModel cannot drop its selection, so for
     * an id that is not in the list (e.g. an option of a newer board) the combo box gets a fresh
     * model of the same list, which shows nothing; spravValue then keeps the value.
     */
    static void selectSprav(JComboBox combo, List<Sprav> list, int id) {
	SpravComboBoxModel model = (SpravComboBoxModel)combo.getModel();
	if ( model.findElement(id) != null )
	    model.setCurrent(id);
	else
	    combo.setModel(new SpravComboBoxModel(list));
    }

    /**
     * The id of the selected entry, or oldValue when nothing is selected. getCurrentId alone would
     * give 0 then, which is a real choice in every list.
     */
    static int spravValue(JComboBox combo, int oldValue) {
	Sprav current = ((SpravComboBoxModel)combo.getModel()).getCurrent();
	return current != null ? current.getId() : oldValue;
    }
}
