// Stand-in: reads the form designer's metadata (metadata/<id>.json on the classpath) and builds
// entity types from it. See HOST.md "Metadata".
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class Meta {
    private static final Map<String, JSONObject> RAW = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata file of a form or entity, or null when there is none. */
    public static synchronized JSONObject form(String id) {
        if (!RAW.containsKey(id)) {
            RAW.put(id, read("metadata/" + id + ".json"));
        }
        return RAW.get(id);
    }

    public static JSONObject read(String resource) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            String text = new String(readAll(in), StandardCharsets.UTF_8).trim();
            return text.startsWith("[") ? new JSONObject().fluentPut("list", JSON.parseArray(text)) : JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static synchronized MainEntityType type(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject json = form(id);
            if (json == null) {
                throw new KDBizException("no metadata for " + id);
            }
            type = new MainEntityType(id, json.getString("name"));
            if (!json.getBooleanValue("dynamic")) {
                type.getProperties().add(new DynamicProperty("id", "long", null, null));
            }
            fill(type, json);
            TYPES.put(id, type);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                type.getProperties().add(property(type, name, fields.getString(name)));
            }
        }
        JSONObject captions = json.getJSONObject("captions");
        if (captions != null) {
            for (String name : captions.keySet()) {
                type.getProperty(name).setDisplayName(captions.getString(name));
            }
        }
        JSONObject defaults = json.getJSONObject("defaults");
        if (defaults != null) {
            for (String name : defaults.keySet()) {
                type.getProperty(name).setDefaultValue(defaults.get(name));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType row = new DynamicObjectType(key, key);
                row.setParent(type);
                row.getProperties().add(new DynamicProperty("id", "long", null, null));
                row.getProperties().add(new DynamicProperty("seq", "integer", null, null));
                fill(row, entries.getJSONObject(key));
                type.getProperties().add(new DynamicProperty(key, "entry", null, row));
            }
        }
    }

    private static DynamicProperty property(DynamicObjectType owner, String name, String spec) {
        String kind = spec == null ? "text" : spec;
        String ref = null;
        int colon = kind.indexOf(':');
        if (colon > 0) {
            ref = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        if ("mulbasedata".equals(kind)) {
            DynamicObjectType row = new DynamicObjectType(name, name);
            row.setParent(owner);
            row.getProperties().add(new DynamicProperty("id", "long", null, null));
            row.getProperties().add(new DynamicProperty("fbasedataid", "basedata", ref, null));
            row.getProperties().add(new DynamicProperty("fbasedataid_id", "long", null, null));
            return new DynamicProperty(name, kind, ref, row);
        }
        return new DynamicProperty(name, kind, ref, null);
    }
}
