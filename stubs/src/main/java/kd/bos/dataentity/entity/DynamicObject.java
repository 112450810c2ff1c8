// Stand-in of the platform's data object: values by property name, typed by the metadata.
// Getters take dotted paths through references; see HOST.md "Data layer".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Ref;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), defaultValue((DynamicProperty) p));
        }
    }

    private Object defaultValue(DynamicProperty p) {
        if (p.getDefaultValue() != null) {
            return p.getDefaultValue();
        }
        switch (p.getKind()) {
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection(p.getItemType(), this);
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object v = values.get(name);
        if (v instanceof Ref) {
            v = ((Ref) v).resolve();
            values.put(name, v);
        }
        return v;
    }

    /** The raw value: a basedata field not read yet stays a reference. For the stand-in's store. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> rawValues() {
        return values;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        // This stub stores a name that is missing from the type, whereas the platform's data
        // object rejects such a name.
        if (p == null) {
            values.put(name, value);
            return;
        }
        values.put(name, convert(p, value));
        if ("fbasedataid".equals(name) && type.getProperty("fbasedataid_id") != null) {
            DynamicObject ref = (DynamicObject) values.get(name);
            values.put("fbasedataid_id", ref == null ? 0L : ref.getLong("id"));
        } else if ("fbasedataid_id".equals(name) && type.getProperty("fbasedataid") != null) {
            values.put("fbasedataid", convert(type.getProperty("fbasedataid"), value));
        }
    }

    private Object convert(DynamicProperty p, Object value) {
        switch (p.getKind()) {
            case "basedata":
                if (value instanceof DynamicObject || value == null) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : new Ref(p.getRefEntity(), id).resolve();
            case "decimal":
                return value == null ? BigDecimal.ZERO : toDecimal(value);
            case "integer":
                return value == null ? 0 : (int) toLong(value);
            case "long":
                return value == null ? 0L : toLong(value);
            case "text":
            case "combo":
                return value == null || value instanceof String ? value : String.valueOf(value);
            case "entry":
            case "mulbasedata":
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection col = (DynamicObjectCollection) value;
                    col.setParent(this);
                    return col;
                }
                DynamicObjectCollection col = new DynamicObjectCollection(p.getItemType(), this);
                if (value instanceof Object[]) {
                    for (Object o : (Object[]) value) {
                        col.addNew().set("fbasedataid", o instanceof DynamicObject ? o : (Object) toLong(o));
                    }
                }
                return col;
            default:
                return value;
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null || v instanceof String ? (String) v : String.valueOf(v);
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : toDecimal(v);
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(type.getProperties().get(index).getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return (DynamicObjectCollection) get(index);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A deep copy; with toRefs, basedata values become references by id (the store's form). */
    public DynamicObject copy(boolean toRefs) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection col = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    DynamicObject r = row.copy(toRefs);
                    r.setParent(copy);
                    col.add(r);
                }
                v = col;
            } else if (v instanceof DynamicObject && toRefs) {
                DynamicObject ref = (DynamicObject) v;
                v = new Ref(ref.getDataEntityType().getName(), ref.getPkValue());
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }
}
