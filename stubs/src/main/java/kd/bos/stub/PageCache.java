// Stand-in: a view's page cache.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    /**
     * Values live only in this instance's map, so they last as long as this object; the platform's
     * page cache instead keeps them in a cache that outlasts a single request. The big-object
     * methods below use this same map.
     */
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }
}
