/*
 * Works out which org ids the current user may use as taxpayers. It starts from the orgs of one
 * org view, narrows them to the user's permitted orgs when permission is restricted, and keeps
 * only the orgs that tax main data marks as taxpayers.
 */
package kd.taxc.tcept.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class OrgControlUtil {

    public static List<Long> getPermOrgs(IFormView view){
        //查询当前用户是否管理中心分配了组织权限
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        // With all-org permission the full view list is kept; otherwise a non-empty permitted list
        // replaces it.
        if (!hasPermOrgResult.hasAllOrgPerm()  && hasPermOrgResult.getHasPermOrgs().size() > 0) {
            orgIds = hasPermOrgResult.getHasPermOrgs();
        }
        //查询纳税主体组织，与有权限的组织取交集
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer();
        // Null data becomes an empty set, which yields an empty result rather than an exception.
        HashSet<Long> taxpayerOrgIds = listTaxResult.getData() != null ? new HashSet<Long>(listTaxResult.getData()) : new HashSet<Long>();
        HashSet<Long> permOrgIds = orgIds != null ? new HashSet<Long>(orgIds) : new HashSet<Long>();
        Sets.SetView<Long> intersection = Sets.intersection(taxpayerOrgIds, permOrgIds);
        // The intersection is a view over the two sets, so it is copied into a list whose order
        // follows HashSet iteration.
        return new ArrayList<Long>(intersection);
    }


}
