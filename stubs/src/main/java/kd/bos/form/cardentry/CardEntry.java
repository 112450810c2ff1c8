// Stand-in of a card entry: an entry grid shown as cards.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Object> customProperties = new HashMap<>();

    /** Selects a card; it becomes the entry's current row, as the client does. */
    public void selectCard(int row) {
        selectRows(row);
        getModel().setEntryCurrentRowIndex(key, row);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        customProperties.put(key + "#" + row, properties);
    }

    /** Tells the listeners the selected card changed. */
    public void selectRowsChanged(java.util.List<Integer> newRows, java.util.List<Integer> oldRows) {
        for (kd.bos.form.control.events.SelectRowsEventListener l : getSelectListeners()) {
            l.selectRowsChange(new kd.bos.form.control.events.SelectRowsEvent(this, newRows, oldRows));
        }
    }
}
