// Stand-in of the tax library's permission helper: the current user may use every org.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return new HasPermOrgResult();
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItem) {
        return new HasPermOrgResult();
    }
}
