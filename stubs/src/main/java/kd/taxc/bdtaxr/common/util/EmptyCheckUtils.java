// Stand-in of the tax library's emptiness checks.
package kd.taxc.bdtaxr.common.util;

import java.util.Collection;

public class EmptyCheckUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
