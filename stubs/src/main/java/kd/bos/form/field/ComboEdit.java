// Stand-in of a combo box: its items are kept so a person can see the options.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : items;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
