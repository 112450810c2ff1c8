/*
 * Reads and copies income adjustment drafts, which are records identified by org, house project,
 * scheme and version. Lookups first query only the id with those four filters and then load the
 * full object. Three static getters load that draft and build nested sums from one of its three
 * entry collections. Lifecycle actions come from AbstractDeskMeasureService through getBillNumber,
 * and copy saves a clone of a draft under a new version.
 */
package kd.taxc.tcept.business.draft;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

public class IncomeAdjustDraftService implements AbstractDeskMeasureService {

    /**
     * Entity key used by every query, load and save here, and returned as the bill number.
     */
    public static final String TCEPT_INCO_ADJ_DRAFT = "tcept_inco_adj_draft";

    /**
     * Matches on the "houseproject" field for the project. It returns null when no draft matches,
     * otherwise the fully loaded draft.
     */
    public static DynamicObject queryIncomeDraftByUniq(Long org, Long project, Long scheme, String version) {
        QFilter qFilter = new QFilter("org", QCP.equals, org);
        QFilter qFilter1 = new QFilter("scheme", QCP.equals, scheme);
        QFilter qFilter2 = new QFilter("houseproject", QCP.equals, project);
        QFilter qFilterversion = new QFilter("version", QCP.equals, version);
        DynamicObject incomeDraft = QueryServiceHelper.queryOne(TCEPT_INCO_ADJ_DRAFT, "id", new QFilter[]{qFilter, qFilter1, qFilter2, qFilterversion});
        if (incomeDraft != null) {
            return BusinessDataServiceHelper.loadSingle(incomeDraft.get("id"),TCEPT_INCO_ADJ_DRAFT);
        }
        return null;
    }


    /**
     * 获取税前扣除的不征税收入
     */
    public static Map<Object, Map<Object, BigDecimal>> getNotaxrevenueGroup(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        if(incomeAdjDraft != null){
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity");
            // Passes term and tax type as outer and inner keys and the amount field to sum,
            // matching the nested map type returned. A missing draft yields an empty map instead
            // of null, so callers can iterate safely.
            return CollectionTool.listGroupTwiceSumReduceOneKey(entryentity, "clearterm", "taxtype", "notaxrevenue");
        }
        return new HashMap<>();
    }

    /**
     * 获取财产租赁收入中的免税收入
     */
    public static Map<Object, Map<Object, BigDecimal>> getStxsincomenotaxGroup(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        if(incomeAdjDraft != null){
            // The second collection's fields carry the suffix 1, so the names passed here must
            // match that entry's own field keys.
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity1");
            return CollectionTool.listGroupTwiceSumReduceOneKey(entryentity, "clearterm1", "taxtype1", "stxsincomenotax");
        }
        return new HashMap<>();
    }


    /**
     * 获取财产转让收入中的免税收入
     */
    public static Map<Object, Map<Object, BigDecimal>> getNotaxrevenue2Group(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        if(incomeAdjDraft != null){
            // Same grouping over the third collection, whose fields carry the suffix 2.
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity2");
            return CollectionTool.listGroupTwiceSumReduceOneKey(entryentity, "clearterm2", "taxtype2", "notaxrevenue2");
        }
        return new HashMap<>();
    }

    /**
     * Uses the same four filters as queryIncomeDraftByUniq but reads the id with getLong.
     * orElseGet returns null when nothing matches, so callers still have to check for null.
     */
    public static DynamicObject query(Long orgId, Long projectId, Long schemeId, String version) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("houseproject", "=", projectId);
        QFilter q3 = new QFilter("scheme", "=", schemeId);
        QFilter q4 = new QFilter("version", "=", version);
        return Optional.ofNullable(QueryServiceHelper.queryOne(TCEPT_INCO_ADJ_DRAFT, "id", new QFilter[]{q1, q2, q3, q4})).map(s -> {
            return BusinessDataServiceHelper.loadSingle(s.getLong("id"), TCEPT_INCO_ADJ_DRAFT);
        }).orElseGet(() -> {
            return null;
        });
    }

    @Override
    public String getBillNumber() {
        return TCEPT_INCO_ADJ_DRAFT;
    }

    @Override
    public Map<String, String> getInfoSyncField() {
        // Maps generic role keys to this entity's field names. Note that the modify-date role maps
        // to "modifytime", not to a field named "modifydate".
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("org_field_key", "org");
        hashMap.put("project_field_key", "houseproject");
        hashMap.put("scheme_field_key", "scheme");
        hashMap.put("version_field_key", "version");
        hashMap.put("billno_field_key", "billno");
        hashMap.put("billstatus_field_key", "billstatus");
        hashMap.put("modifier_field_key", "modifier");
        hashMap.put("modifydate_field_key", "modifytime");
        return hashMap;
    }

    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        // Only originalPk picks the source. The org, project, scheme and version parameters are
        // not read, and the bill number's org comes from the loaded source.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_INCO_ADJ_DRAFT);
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        // The id is cleared so the clone does not carry the source's primary key, and the version
        // is replaced with newVersion.
        newObj.set("id", null);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        // The new draft gets a freshly generated bill number and its status is reset to "A"
        // whatever the source's status was.
        newObj.set("billstatus", "A");
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        // Only one object is saved, so the first element of the save result is the new record
        // handed to the result handler.
        return ServiceResultUtils.returnResultHandler(save[0]);
    }
}
