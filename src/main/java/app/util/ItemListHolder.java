/*
 * Serializable holder pairing a label with a list of ComboSearchItem; the setters store the given
 * references as they are, so serializing it also needs the items to be serializable.
 */
package app.util;

import com.talvero.rmappsuite.ComboSearchItem;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemListHolder implements Serializable {
    String label;
    ArrayList<ComboSearchItem> items;

    public ArrayList<ComboSearchItem> getItems(){
        return items;
    }

    public void setItems(ArrayList<ComboSearchItem> items) {
        this.items = items;
    }

    public String getLabel(){
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
