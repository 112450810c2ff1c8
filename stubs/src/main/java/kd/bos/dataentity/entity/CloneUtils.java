// Stand-in: deep copies of data objects; optionally the primary keys of header and rows cleared.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored here, so every property is copied, not only the stored ones.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = source.copy(false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
