// Stand-in: JSON serialization through fastjson.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o));
    }

    /** A data object is written as its values by property name, a reference as its id, rows as a list. */
    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : ((DynamicObject) o).getDataEntityType().getProperties()) {
                Object v = ((DynamicObject) o).get(p.getName());
                map.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
            return map;
        }
        if (o instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) o) {
                list.add(plain(row));
            }
            return list;
        }
        return o;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
