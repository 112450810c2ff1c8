// Stand-in of the tax library's org helper: the default org view.
package kd.taxc.bdtaxr.common.tctb.common.util;

public class OrgUtils {
    public static Long getLocalDefaultViewId() {
        return 1L;
    }
}
