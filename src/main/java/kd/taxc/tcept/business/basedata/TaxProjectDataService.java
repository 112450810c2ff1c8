/*
 * Reads tax project records of bastax_taxproject. Lookups by tax organization keep only projects
 * with enable "1", status "C" and group number "001". Per-project getters read the swqsytfl flag
 * or the syslzsl rate and fall back to a default when the id is null or nothing loads.
 * getComboItemsBySwqsytfl turns that flag into the allocation combo items.
 */
package kd.taxc.tcept.business.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxProjectDataService {

    private static final String BASTAX_TAXPROJECT = "bastax_taxproject";

    // 根据组织获取首个启用且在用的项目信息
    public static Long queryFirstProjectByOrg(Long orgid) {
        QFilter taxorg = new QFilter("taxorg", QCP.equals, orgid);
        QFilter enable = new QFilter("enable", QCP.equals, "1");
        QFilter status = new QFilter("status", QCP.equals, "C");
        QFilter qFilter = new QFilter("group.number", QCP.equals, "001");
        // queryOne returns a single matching row with no sort order given, so when the org has
        // several matching projects, which one comes back is not fixed here. Null means none
        // matched.
        DynamicObject project = QueryServiceHelper.queryOne(BASTAX_TAXPROJECT, "id", new QFilter[]{taxorg, enable, status, qFilter});
        return project == null ? null : project.getLong("id");
    }

    // 根据组织获取全部启用且在用的项目id
    public static List<Long> queryProjectByOrg(List<Long> orgids) {
        QFilter taxorg = new QFilter("taxorg", QCP.in, orgids);
        QFilter enable = new QFilter("enable", QCP.equals, "1");
        QFilter status = new QFilter("status", QCP.equals, "C");
        QFilter qFilter = new QFilter("group.number", QCP.equals, "001");
        // The "in" filter matches any org in the list. No match gives an empty list of ids.
        DynamicObjectCollection query = QueryServiceHelper.query(BASTAX_TAXPROJECT, "id", new QFilter[]{taxorg, enable, status, qFilter});
        return query.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 项目信息中是否适用预征率
     *
     * @param projectId
     * @return
     */
    public static String queryProjectSwqsytfl(Long projectId) {
        // Reads the same field as queryProjectSwqsytflNoFit but defaults to "1" instead of "".
        // Passed to getComboItemsBySwqsytfl, a null id therefore yields all four allocation items,
        // while the NoFit variant yields none.
        if (projectId != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, BASTAX_TAXPROJECT);
            if (project != null) {
                return project.getString("swqsytfl");
            }
        }
        return "1";
    }

    /**
     * 项目信息中是否适用预征率
     *
     * @param projectId
     * @return
     */
    public static String queryProjectSwqsytflNoFit(Long projectId) {
        if (projectId != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, BASTAX_TAXPROJECT);
            if (project != null) {
                return project.getString("swqsytfl");
            }
        }
        return "";
    }

    /**
     * 查询本税务机关预征率
     *
     * @param projectId
     * @return
     */
    public static BigDecimal queryProjectSyslzsl(Long projectId) {
        // A null id or a project that does not load gives BigDecimal.ZERO.
        if (projectId != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, BASTAX_TAXPROJECT);
            if (project != null) {
                return project.getBigDecimal("syslzsl");
            }
        }
        return BigDecimal.ZERO;
    }
    // 根据项目是否适用本税务机关预征率，得到分摊方式
    public static List<ComboItem> getComboItemsBySwqsytfl(String swqsytfl) {
        // "0" gives codes 01, 03 and 04; "1" gives all four, adding 02. Null or any other value
        // returns the empty list. Labels come from ResManager by resource key, so they follow the
        // current language.
        List<ComboItem> data = new ArrayList<>(10);
        if(swqsytfl==null){
            return data;
        }
        if("0".equals(swqsytfl)){
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("普通住宅", "TaxProjectDataService_0", "taxc-tcept", new Object[0])), "01"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("其他类型房地产", "TaxProjectDataService_1", "taxc-tcept", new Object[0])), "03"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("非清算业态", "TaxProjectDataService_2", "taxc-tcept", new Object[0])), "04"));
        }
        if("1".equals(swqsytfl)){
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("普通住宅", "TaxProjectDataService_0", "taxc-tcept", new Object[0])), "01"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("非普通住宅", "TaxProjectDataService_3", "taxc-tcept", new Object[0])), "02"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("其他类型房地产", "TaxProjectDataService_1", "taxc-tcept", new Object[0])), "03"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("非清算业态", "TaxProjectDataService_2", "taxc-tcept", new Object[0])), "04"));
        }
        return data;
    }
}
