// Stand-in of a form's data model: one data object of the form's type; setValue raises
// propertyChanged on the view's plug-ins when the value really changes (not while initialising).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    /** field or entry key -> the entry that holds it (null for the header) */
    private final Map<String, String> owner = new HashMap<>();
    private final Map<String, DynamicProperty> props = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private boolean changed;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        index(type, null);
        data = new DynamicObject(type);
    }

    private void index(DynamicObjectType t, String entry) {
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!owner.containsKey(dp.getName()) || entry == null) {
                owner.put(dp.getName(), entry);
                props.put(dp.getName(), dp);
            }
            if ("entry".equals(dp.getKind())) {
                index(dp.getItemType(), dp.getName());
            }
        }
    }

    public void createNewData() {
        data = new DynamicObject(type);
        if (data.containsProperty("billstatus")) {
            data.set("billstatus", "A");
        }
        currentRows.clear();
        com.alibaba.fastjson.JSONObject entries = view.getMeta().getJSONObject("entries");
        for (String entry : entries == null ? new java.util.HashSet<String>() : entries.keySet()) {
            for (int i = entries.getJSONObject(entry).getIntValue("rows"); i > 0; i--) {
                data.getDynamicObjectCollection(entry).addNew();
            }
        }
    }

    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public DynamicProperty getProperty(String key) {
        return props.get(key);
    }

    /** The entry holding a field, or null for a header field. */
    public String entryOf(String key) {
        return owner.get(key);
    }

    private DynamicObject target(String key, int row, int parentRow) {
        String entry = owner.get(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = owner.get(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        int p = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        DynamicObjectCollection parentRows = rows(parent, -1);
        if (p < 0 || p >= parentRows.size()) {
            return new DynamicObjectCollection(props.get(entry).getItemType(), null);
        }
        return parentRows.get(p).getDynamicObjectCollection(entry);
    }

    private int defaultRow(String key) {
        String entry = owner.get(key);
        return entry == null ? -1 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, defaultRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = owner.containsKey(key) ? target(key, row, -1) : data;
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, defaultRow(key), -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject t = owner.containsKey(key) ? target(key, row, parentRow) : data;
        if (t == null) {
            return;
        }
        Object old = t.get(key);
        t.set(key, value);
        Object now = t.get(key);
        if (!same(old, now)) {
            changed = true;
            if (initDepth == 0) {
                DynamicProperty p = props.get(key);
                IDataEntityProperty prop = p != null ? p : new DynamicProperty(key, "text", null, null);
                ChangeData change = new ChangeData(t, owner.get(key) == null ? 0 : row, parentRow, old, now);
                view.fire(pl -> pl.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{change})));
            }
        }
    }

    /** Sets one entry field on several rows; one propertyChanged lists each changed row. */
    public void setValues(String key, Object value, int... rows) {
        List<ChangeData> changes = new ArrayList<>();
        for (int row : rows) {
            DynamicObject t = target(key, row, -1);
            Object old = t.get(key);
            t.set(key, value);
            if (!same(old, t.get(key))) {
                changes.add(new ChangeData(t, row, -1, old, t.get(key)));
            }
        }
        if (!changes.isEmpty()) {
            changed = true;
            PropertyChangedArgs args = new PropertyChangedArgs(props.get(key), changes.toArray(new ChangeData[0]));
            view.fire(pl -> pl.propertyChanged(args));
        }
    }

    static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a instanceof DynamicObject && b instanceof DynamicObject
                    && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return a == b;
        }
        return Objects.equals(a, b) || (a == null && "".equals(b)) || ("".equals(a) && b == null);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return rows.subList(Math.max(0, start), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        rows.addNew();
        DynamicObject created = rows.remove(rows.size() - 1);
        if (view.getMeta().getBooleanValue("dynamic")) {
            created.set("id", 0L);
        }
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, created);
        created.setParent(rows.getParent());
        renumber(rows);
        currentRows.put(entryKey, at);
        changed = true;
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(props.get(entryKey), new RowDataEntity[]{new RowDataEntity(at, created)});
            view.fire(pl -> pl.afterAddRow(args));
        }
        return at;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] all = new int[rows.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        if (rowIndexes.length == 0) {
            return;
        }
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(props.get(entryKey), rowIndexes);
            view.fire(pl -> pl.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        List<DynamicObject> gone = new ArrayList<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                gone.add(rows.get(r));
            }
        }
        rows.removeAll(gone);
        renumber(rows);
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        changed = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(props.get(entryKey), rowIndexes);
            view.fire(pl -> pl.afterDeleteRow(after));
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return rows(entryKey, -1).isEmpty() ? -1 : 0;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    /**
     * This does nothing in this stub, whereas the platform's model writes its current data to the
     * form's page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }
}
