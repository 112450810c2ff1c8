// Stand-in: one cell of a grid packed for display; a plug-in may change the shown text.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final int rowIndex;
    private final String key;
    private Object formatValue;
    private final java.util.List<String> noLinkKey = new java.util.ArrayList<>();

    public PackageDataEvent(Object source, String key, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(source);
        this.key = key;
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getKey() {
        return key;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public java.util.List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
