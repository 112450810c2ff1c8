// Stand-in of the tax library's default-org helper: the given org when it is among the allowed
// ones, else the first allowed org, else none.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

public class OrgCheckUtil {
    public static Long setDefaultOrg(IFormView view, Long orgId, DynamicObjectCollection allowed) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : allowed) {
            ids.add(o.getLong("id"));
        }
        return setDefaultOrg(view, orgId, ids);
    }

    public static Long setDefaultOrg(IFormView view, Long orgId, List<Long> allowed) {
        if (allowed == null || allowed.isEmpty()) {
            return null;
        }
        return orgId != null && allowed.contains(orgId) ? orgId : allowed.get(0);
    }

    public static Long setDefaultOrg(Long orgId, long userId, IFormView view) {
        return setDefaultOrg(view, orgId, new HasPermOrgResult().getHasPermOrgs());
    }

    public static List<Long> hasPermOrgList(HasPermOrgResult result) {
        return result.getHasPermOrgs();
    }
}
