// Stand-in: org views list every org in the store.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class OrgUnitServiceHelper {
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        return new HasPermOrgResult().getHasPermOrgs();
    }

    /** The given orgs' subordinates (through bos_org.parent), the given orgs too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        // viewId is ignored here, so every parent link in bos_org counts, while the platform
        // follows the given view's hierarchy.
        List<Long> result = new java.util.ArrayList<>(includeSelf ? orgIds : java.util.Collections.emptyList());
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            List<Long> next = new java.util.ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bos_org", "id",
                    new kd.bos.orm.query.QFilter("parent", "in", level).toArray())) {
                if (!result.contains(row.getLong("id"))) {
                    result.add(row.getLong("id"));
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return result;
    }
}
