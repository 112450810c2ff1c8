// Stand-in: a picker opening from a list's filter panel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qfilters.add(filter);
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
