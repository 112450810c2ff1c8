// Stand-in of the tax library's taxpayer data: an org is a taxpayer when its record says so
// (bos_org.istaxpayer).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayer() {
        return new TaxResult<>(taxpayers(null));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(Collection<Long> orgIds) {
        return new TaxResult<>(taxpayers(orgIds));
    }

    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        return new TaxResult<>(!taxpayers(java.util.Collections.singletonList(orgId)).isEmpty());
    }

    private static List<Long> taxpayers(Collection<Long> orgIds) {
        QFilter filter = new QFilter("istaxpayer", "=", Boolean.TRUE);
        if (orgIds != null) {
            filter.and("id", "in", orgIds);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
