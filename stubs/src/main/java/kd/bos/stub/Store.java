// Stand-in of the platform's database: one in-memory store per JVM, entity -> id -> record.
// Records are kept with basedata values as references by id; loads hand out detached copies.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    /**
     * Ids here come from one counter per JVM that counts up from 100001, unlike the platform's
     * generated long ids. A preset record whose id is higher moves the counter past that id (see
     * bump), so later new records cannot collide with it.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Long, DynamicObject>> data = new HashMap<>();

    static {
        loadPresets();
    }

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A detached copy of a record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObject stored = table(entity).get(toId(id));
        return stored == null ? null : stored.copy(false);
    }

    /** Detached copies of every record of an entity, in insertion order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(o.copy(false));
        }
        return list;
    }

    public static synchronized boolean exists(String entity, Object id) {
        return id != null && table(entity).containsKey(toId(id));
    }

    /** Gives ids to a new header and its rows (a preset id is kept), then stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), obj.copy(true));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.containsProperty("id") && toId(obj.getRaw("id")) == 0L) {
            obj.set("id", nextId());
        } else if (obj.containsProperty("id")) {
            bump(toId(obj.getRaw("id")));
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(toId(id)) != null;
    }

    public static long toId(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return toId(((DynamicObject) id).getPkValue());
        }
        String s = id.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    private static void bump(long id) {
        IDS.accumulateAndGet(id, Math::max);
    }

    /** A snapshot of the whole store, for transactions. */
    static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : data.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        data = snapshot;
    }

    /** Loads the preset records that ship as data/<entity>.json in the resources. */
    private static void loadPresets() {
        try {
            Enumeration<java.net.URL> dirs = Store.class.getClassLoader().getResources("data");
            for (java.net.URL url : Collections.list(dirs)) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                java.io.File[] files = new java.io.File(url.toURI()).listFiles();
                for (java.io.File f : files == null ? new java.io.File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        loadFile(f.getName().replace(".json", ""), "data/" + f.getName());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads records from a JSON resource: an array of records of one entity, or an object of entity -> array. */
    public static void loadFile(String entity, String resource) {
        JSONObject json = Meta.read(resource);
        if (json == null) {
            throw new IllegalArgumentException("no resource " + resource);
        }
        if (entity != null) {
            loadRecords(entity, json.getJSONArray("list"));
        } else {
            for (String key : json.keySet()) {
                loadRecords(key, json.getJSONArray(key));
            }
        }
    }

    private static void loadRecords(String entity, JSONArray records) {
        for (int i = 0; i < records.size(); i++) {
            DynamicObject obj = new DynamicObject(Meta.type(entity));
            fillRecord(obj, records.getJSONObject(i));
            save(obj);
        }
    }

    private static void fillRecord(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDataEntityType();
        for (String key : json.keySet()) {
            DynamicProperty p = type.getProperty(key);
            Object v = json.get(key);
            if (p == null) {
                obj.setRaw(key, v);
            } else if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) v;
                for (int i = 0; i < array.size(); i++) {
                    fillRecord(rows.addNew(), array.getJSONObject(i));
                }
            } else if ("mulbasedata".equals(p.getKind())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    row.setRaw("fbasedataid", new Ref(p.getRefEntity(), toId(id)));
                    row.setRaw("fbasedataid_id", toId(id));
                }
            } else if ("basedata".equals(p.getKind())) {
                obj.setRaw(key, v == null ? null : new Ref(p.getRefEntity(), toId(v)));
            } else if ("date".equals(p.getKind()) && v != null) {
                obj.set(key, java.sql.Timestamp.valueOf(v.toString().length() == 10 ? v + " 00:00:00" : v.toString()));
            } else {
                obj.set(key, v);
            }
        }
    }
}
