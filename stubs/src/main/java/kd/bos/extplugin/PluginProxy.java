// Stand-in: serves the extension plug-ins registered for a point. None are registered here, so
// the list is empty, or holds only the default implementation where one is passed.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>();
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String point, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        if (defaultImpl != null) {
            proxy.plugins.add(defaultImpl);
        }
        return proxy;
    }

    /** Calls every plug-in (the default one when no other is registered) and lists the answers. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
