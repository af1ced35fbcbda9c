/*
 * A combo box model whose items are reference objects themselves. Selecting an item finds the
 * first list element with the same name, ignoring case, and makes it current; setCurrent() selects
 * by id through the same path. getCurrentId() gives 0 when nothing is current.
 */
package sbgc.ui;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import sbgc.common.IReferenceItem;

public class ComboBoxModelReferenceImpl extends AbstractListModel implements ComboBoxModel {

	private IReferenceItem selectedItem = null;
	private List<IReferenceItem> elements = null;
	private IReferenceItem current = null;

	public ComboBoxModelReferenceImpl(List<IReferenceItem> elements) {
		this.elements = elements;
	}

	public Object getElementAt(int i) {
		return elements.get(i);
	}

    public int getSize() {
        return elements.size();
    }

	public void setSelectedItem(Object newValue) {
		// A null value is ignored: the selection stays as it was and no change event is fired.
		if (newValue == null) 
			return;

		selectedItem = (IReferenceItem) newValue;

        for (int i = 0; i < elements.size(); i++) {
            IReferenceItem row = elements.get(i); 
            String name = row.getName();
            // Items are matched by name, not identity, so an item with the same name from another
            // list resolves to this list's element. With no match, current keeps its previous
            // element.
            if (name.equalsIgnoreCase(selectedItem.getName())) {
                current = row;
                break;
            }
        }
		fireContentsChanged(this, -1, -1);
	}

	public IReferenceItem getSelectedItem() {
		return selectedItem;
	}

    public IReferenceItem getCurrent() {
        return current;
    }
    
    public Integer getCurrentId() {
        if (current != null)
            return current.getId();
        return new Integer(0); 
    }
                            
    public void setCurrent(Integer currentId) {
		for (int i = 0; i < elements.size(); i++) {
			IReferenceItem row = elements.get(i);
			Integer id = row.getId();
			// currentId must not be null, since compareTo() would throw. An id with no match
			// leaves the selection unchanged.
			if (id.compareTo(currentId) == 0) {
            	setSelectedItem(row);
				break;
			}
		}
    }
}
