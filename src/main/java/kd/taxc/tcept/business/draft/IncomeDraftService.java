/*
 * Reads and copies income book records, identified by org, project, scheme and version, and picks
 * a default tax project and scheme for an org. Lookups query the id row first through
 * loadSingleByUniq or query, then load the full book. Static helpers read the book's "entryentity"
 * rows to collect sale-state ids or to sum goods value per clear period and tax state. Lifecycle
 * actions come from AbstractDeskMeasureService via getBillNumber.
 */
package kd.taxc.tcept.business.draft;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

public class IncomeDraftService implements AbstractDeskMeasureService {
    private static final String TCEPT_INCOME_BOOK = "tcept_income_book";

    /**
     * Matches a tax project on taxorg, status "C", group number "001" and enable "1", and returns
     * its id. It returns null when none matches.
     */
    public Long getDefaultProject(Long orgId) {
        QFilter q1 = new QFilter("taxorg", "=", orgId);
        QFilter q2 = new QFilter("status", "=", "C");
        QFilter q3 = new QFilter("group.number", "=", "001");
        QFilter q4 = new QFilter("enable", QCP.equals, "1");
        return Optional.ofNullable(QueryServiceHelper.queryOne("bastax_taxproject", "id", new QFilter[]{q1, q2, q3,q4})).map(s -> s.getLong("id")).orElseGet(() -> null);
    }

    public Long getDefaultScheme(Long orgId, Long projectId) {
        QFilter q1 = new QFilter("project", "=", projectId);
        QFilter q2 = new QFilter("org", "=", orgId);
        QFilter q3 = new QFilter("enable", "=", "1");
        QFilter q4 = new QFilter("status", "=", "C");
        // Results are sorted by createtime descending, so the newest matching scheme is picked; an
        // empty result returns null.
        DynamicObjectCollection objects = QueryServiceHelper.query("tcept_scheme", "id", new QFilter[]{q1, q2, q3,q4}, "createtime desc");
        return CollectionUtils.isEmpty(objects) ? null : objects.get(0).getLong("id");
    }

    /**
     * Collects the "salestate.id" value of each entry. toSet collapses duplicates, and a missing
     * book gives an empty set rather than null.
     */
    public static Set<Object> queryIncomeBookSelltypeIds(Long org, Long project, Long scheme, String version) {
        DynamicObject idRow = loadSingleByUniq(org, project, scheme, version);
        if (idRow != null) {
            DynamicObject incomeBook = BusinessDataServiceHelper.loadSingle(idRow.get("id"), TCEPT_INCOME_BOOK);
            return incomeBook.getDynamicObjectCollection("entryentity").stream().map(entry -> entry.get("salestate.id")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * Unlike the income adjustment draft, this entity's project field is "project". Only the id
     * row is returned, so callers must load the full book themselves.
     */
    private static DynamicObject loadSingleByUniq(Long org, Long project, Long scheme, String version) {
        QFilter qFilter = new QFilter("org", QCP.equals, org);
        QFilter qFilter1 = new QFilter("scheme", QCP.equals, scheme);
        QFilter qFilter2 = new QFilter("project", QCP.equals, project);
        QFilter qFilterversion = new QFilter("version", QCP.equals, version);
        return QueryServiceHelper.queryOne(TCEPT_INCOME_BOOK, "id", new QFilter[]{qFilter, qFilter1, qFilter2, qFilterversion});
    }

    /**
     * 房间明细楼栋的货值
     *
     * @param orgid     组织
     * @param projectId 项目
     * @param schemeId  方案
     * @param version   版本
     * @return 结果
     */
    public static Map<Object, Map<Object, BigDecimal>> getRoomDetailGoodValueGroup(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject idRow = loadSingleByUniq(orgid, projectId, schemeId, version);
        if (idRow != null) {
            DynamicObject incomeBook = BusinessDataServiceHelper.loadSingle(idRow.get("id"), TCEPT_INCOME_BOOK);
            DynamicObjectCollection entryentity = incomeBook.getDynamicObjectCollection("entryentity");
            // Groups "goodsvalue" with "clearperiod" as the outer key and "taxstate" as the inner
            // key, matching the nested map returned. A missing book yields an empty map.
            return CollectionTool.listGroupTwiceSumReduceOneKey(entryentity, "clearperiod", "taxstate", "goodsvalue");
        }
        return new HashMap<>();
    }

    /**
     * An instance method with the same null-on-miss behaviour as the static query in
     * IncomeAdjustDraftService.
     */
    public DynamicObject query(Long orgId, Long projectId, Long schemeId, String version) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("project", "=", projectId);
        QFilter q3 = new QFilter("scheme", "=", schemeId);
        QFilter q4 = new QFilter("version", "=", version);
        return Optional.ofNullable(QueryServiceHelper.queryOne(TCEPT_INCOME_BOOK, "id", new QFilter[]{q1, q2, q3, q4})).map(s -> {
            return BusinessDataServiceHelper.loadSingle(s.getLong("id"), TCEPT_INCOME_BOOK);
        }).orElseGet(() -> {
            return null;
        });
    }

    @Override
    public String getBillNumber() {
        return TCEPT_INCOME_BOOK;
    }

    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        // The source is loaded by originalPk alone, and the remaining identifying parameters are
        // not read.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_INCOME_BOOK);
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        // Clearing the id and setting newVersion keeps the clone from carrying the source's key
        // and version.
        newObj.set("id", null);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        // The bill number is generated against the source's org id and the status is reset to "A"
        // before saving.
        newObj.set("billstatus", "A");
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        return ServiceResultUtils.returnResultHandler(save[0]);
    }

}
