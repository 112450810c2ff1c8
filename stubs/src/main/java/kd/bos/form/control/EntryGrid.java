// Stand-in of an entry grid: selected rows, hyperlink and package-data listeners, float bottom data.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private Map<String, ?> floatBottomData;
    private final Map<String, String> cellStyles = new java.util.HashMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /**
     * Only recorded in this stub; the platform's grid also sends the selection to the client.
     */
    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public List<PackageDataListener> getPackageListeners() {
        return packageListeners;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public List<SelectRowsEventListener> getSelectListeners() {
        return selectListeners;
    }

    public void setFloatButtomData(Map<String, ?> data) {
        floatBottomData = data;
    }

    public Map<String, ?> getFloatButtomData() {
        return floatBottomData;
    }

    public void setCellStyle(int row, String field, String color) {
        cellStyles.put(field + "#" + row, color);
    }

    public String getCellStyle(int row, String field) {
        return cellStyles.get(field + "#" + row);
    }
}
