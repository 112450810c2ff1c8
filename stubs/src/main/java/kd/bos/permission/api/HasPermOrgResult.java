// Stand-in: the orgs a user may use; here every org in the store.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class HasPermOrgResult {
    public boolean hasAllOrgPerm() {
        return true;
    }

    public List<Long> getHasPermOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
