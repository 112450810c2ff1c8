// Stand-in: one row of an in-memory data set.
package kd.bos.algo;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).intValue();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).longValue();
    }
}
