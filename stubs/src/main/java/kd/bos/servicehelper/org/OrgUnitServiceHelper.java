// Stand-in: org views list every org in the store.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class OrgUnitServiceHelper {
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        return new HasPermOrgResult().getHasPermOrgs();
    }
}
