package kd.taxc.tcept.business.draft;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * The three instance fields are set at construction and only read afterwards, so one instance can
 * serve repeated calls.
 */
public class QiTaAdjustDraftService implements AbstractDeskMeasureService {
    /**
     * DJDJ, SJJJKC and JJKC are the step codes that getListBanners combines and that
     * STEP_ENTITY_MAPPING keys on.
     */
    public static final String DJDJ = "djdj";
    public static final String SJJJKC = "sjjjkc";
    public static final String JJKC = "jjkc";
    /**
     * Each prefix is completed by a clear period number from 1 to 10, and the visible-list filters
     * recover that number by splitting the name on underscores.
     */
    public static final String ENTITY_1_P = "entity1_p_";
    public static final String ENTITY_2_PTZZ_P_ = "entity2_ptzz_p_";
    public static final String ENTITY_2_FPTZZ_P_ = "entity2_fptzz_p_";
    public static final String ENTITY_2_QTLX_P_ = "entity2_qtlx_p_";
    public static final String ENTITY_2_FQSYT_P_ = "entity2_fqsyt_p_";
    public static final String ENTRY_2_GROUP_P = "entry2_group_p_";
    public static final String JJKCTAXSTATE = "jjkctaxstate";
    public static final String JJKCCLEARPERIOD = "jjkcclearperiod";
    public static final String ENTRYENTITY_1 = "entryentity1";
    public static final String ENTRYENTITY_2 = "entryentity2";
    public static final String ENTRYENTITY_3 = "entryentity3";
    public static final String ENTRYENTITY_4 = "entryentity4";
    public static final String ENTITY_1_FTFF = "entity1_ftff";
    public static final String ENTITY_1_P_ = "entity1_p_";
    public static final String ENTITY_2_FTFF = "entity2_ftff";
    public static final String TCEPT_QITA_DRAFT_BILL = "tcept_qita_draft_bill";
    private RuleConfigService ruleConfigService = new RuleConfigService();
    /**
     * Lists the entries each step owns, and the two copy methods write an entry only when some
     * shown step lists it. Every code that getListBanners can return is a key here, so the lookup
     * never yields null for those lists.
     */
    private Map<String, List<String>> STEP_ENTITY_MAPPING = new HashMap<String, List<String>> () {{
        put(DJDJ, Lists.newArrayList(ENTRYENTITY_1, ENTRYENTITY_2));
        put(SJJJKC, Collections.singletonList(ENTRYENTITY_3));
        put(JJKC, Collections.singletonList(ENTRYENTITY_4));
    }};
    /**
     * Maps an entry2 cost type to its rate column in the cost split draft's entryentity1.
     * getCostSplitTaxRateMapping reads all four columns, and getfswytfpbl picks one by the type
     * parsed from a field name; for example, fptzz selects splitrate2.
     */
    private Map<String, String> COST_SPLIT_RATE_MAPPING = new HashMap<String, String> () {{
        put("ptzz", "splitrate1");
        put("fptzz", "splitrate2");
        put("qtlx", "splitrate3");
        put("fqsyt", "splitrate4");
    }};

    /**
     * 根据唯一标识查询单据
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @return
     */
    public static DynamicObject queryDraftByUniq(Long org, Long project, Long scheme, String version) {
        // Loads in two steps: queryOne fetches only the id, then loadSingle reads the full bill
        // with its entries. queryOne yields one row even if several bills share the key, and
        // isExists can check that no other bill does.
        QFilter q1 = new QFilter("org", "=", org);
        QFilter q2 = new QFilter("project", "=", project);
        QFilter q3 = new QFilter("scheme", "=", scheme);
        QFilter q4 = new QFilter("version", "=", version);
        DynamicObject draft = QueryServiceHelper.queryOne(TCEPT_QITA_DRAFT_BILL, "id", new QFilter[]{q1, q2, q3, q4});
        if (draft != null) {
            return BusinessDataServiceHelper.loadSingle(draft.get("id"), TCEPT_QITA_DRAFT_BILL);
        }
        return null;
    }

    public static Map<Object, Map<String, BigDecimal>> getPeriodSplitTaxTypeTableGroup(Long orgid, Long projectId,
                                                                                       Long schemeId, String version) {
        // Returns an empty map when no draft matches. Otherwise the stored entryentity2 rows, one
        // per clear period as written by setValueFromSourceToDynTarget, go to CollectionTool with
        // period as the grouping field and the four cost-type columns as the amounts.
        DynamicObject draft = queryDraftByUniq(orgid, projectId, schemeId, version);
        if (draft != null) {
            DynamicObjectCollection entryentity = draft.getDynamicObjectCollection(ENTRYENTITY_2);

            return CollectionTool.listGroupOnceGetSumToGroup(entryentity,
                    "period", "ptzz", "fptzz", "qtlx", "fqsyt");
        }
        return new HashMap<>();
    }

    /**
     * 按清算期间、计税状态分组汇总加计扣除分录
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @return
     */
    public static Map<Object, Map<Object, Map<String, BigDecimal>>> getAddDecutPeriodSplitTaxTypeGroup(Long orgid, Long projectId, Long schemeId, String version) {
        // entryentity4 holds one row per clear period and tax state, plus count rows. They go to
        // CollectionTool grouped by jjkcclearperiod and then by jjkctaxstate, with five of the
        // amount fields; no matching draft gives an empty map.
        DynamicObject draft = queryDraftByUniq(orgid, projectId, schemeId, version);
        if (draft != null) {
            DynamicObjectCollection entryentity = draft.getDynamicObjectCollection(ENTRYENTITY_4);
            return CollectionTool.listGroupTwiceSumReduceKeys(entryentity, "jjkcclearperiod", "jjkctaxstate",
                     "tdcb", "fdcdevcb", "qtfdcdevfy", "qtkcxm", "cwfy");
        }
        return new HashMap<>();
    }

    /**
     * 判断同一组织、项目、方案、版本下是否已存在其他单据
     *
     * @return
     */
    public boolean isExists(String number, Long orgId, Long projectId, Long schemeId, String version) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("project", "=", projectId);
        QFilter q3 = new QFilter("scheme", "=", schemeId);
        QFilter q4 = new QFilter("version", "=", version);
        // Excludes the bill's own number, so re-saving an existing bill does not count as a clash.
        // Any other bill with the same org, project, scheme and version makes this true.
        QFilter q5 = new QFilter("billno", "!=", number);
        return QueryServiceHelper.exists(TCEPT_QITA_DRAFT_BILL, new QFilter[]{q1, q2, q3, q4, q5});
    }

    /**
     * Produces ten names, entity1_p_1 through entity1_p_10, one amount column per clear period in
     * the single entry1 row.
     */
    public List<String> getEntity1List() {
        return IntStream.rangeClosed(1, 10).boxed().map(a -> ENTITY_1_P + a)
                .collect(Collectors.toList());
    }

    /**
     * Produces forty names grouped by type: ptzz with periods 1 to 10, then fptzz, then qtlx, then
     * fqsyt, each formed as prefix plus period number.
     */
    public List<String> getEntity2List() {
        return
                Lists
                        .newArrayList(ENTITY_2_PTZZ_P_, ENTITY_2_FPTZZ_P_, ENTITY_2_QTLX_P_, ENTITY_2_FQSYT_P_)
                        .stream()
                        .flatMap(a -> IntStream.rangeClosed(1, 10).boxed().map(b -> a + b))
                        .collect(Collectors.toList());
    }

    public List<String> getEntity2GroupList() {
        return IntStream.rangeClosed(1, 10).boxed().map(a -> ENTRY_2_GROUP_P + a)
                .collect(Collectors.toList());
    }

    public List<String>  getVisibleEntity1List(int maxClearPeriods) {
        // "entity1_p_3" splits into entity1, p and 3, so index 2 holds the period. With
        // maxClearPeriods 4, the method keeps entity1_p_1 to entity1_p_4; a value of zero or less
        // leaves the list empty.
        return getEntity1List().stream()
                .filter(s -> Integer.parseInt(s.split("_")[2]) <= maxClearPeriods)
                .collect(Collectors.toList());
    }

    public List<String>  getVisibleEntity2List(int maxClearPeriods, String swqsytfl) {
        // When swqsytfl is "0", every fptzz column is dropped, while any other value keeps all
        // four types. Entry2 names split into four parts, for example entity2_qtlx_p_7 into
        // entity2, qtlx, p and 7, so the period sits at index 3.
        return  getEntity2List().stream()
                .filter(s -> "0".equals(swqsytfl) ? !s.contains(ENTITY_2_FPTZZ_P_) : true)
                .filter(s -> Integer.parseInt(s.split("_")[3]) <= maxClearPeriods)
                .collect(Collectors.toList());
    }
    public List<String> getVisibleEntity2GroupList(int maxClearPeriods) {
        // Group names such as entry2_group_p_5 also split into four parts, so index 3 again gives
        // the period.
        return getEntity2GroupList().stream().filter(s -> Integer.parseInt(s.split("_")[3]) <= maxClearPeriods)
                .collect(Collectors.toList());
    }

    /**
     *  获取页面标签公共方法
     * @param djdjmethod
     * @param jjkcadjust
     * @return
     */
    public List<String> getListBanners(String djdjmethod, String jjkcadjust) {
        // Method codes 1 and 2 include the DJDJ step and code 3 does not; jjkcadjust "1" adds
        // SJJJKC. JJKC appears in every non-empty result. For example, djdjmethod "2" with
        // jjkcadjust "0" gives DJDJ, JJKC.
        if (Lists.newArrayList("1","2").contains(djdjmethod) && "1".equals(jjkcadjust)) {
            return Lists.newArrayList(DJDJ,SJJJKC,JJKC);
        } else if (Lists.newArrayList("3").contains(djdjmethod) && "0".equals(jjkcadjust)) {
            return Lists.newArrayList(JJKC);
        } else if (Lists.newArrayList("1","2").contains(djdjmethod) && "0".equals(jjkcadjust)) {
            return Lists.newArrayList(DJDJ,JJKC);
        } else if (Lists.newArrayList("3").contains(djdjmethod) && "1".equals(jjkcadjust)) {
            return Lists.newArrayList(SJJJKC,JJKC);
        }
        // Any other combination, null inputs included, yields an empty list, so createOrUpdate
        // writes no entry and calcDjdjList does nothing.
        return Lists.newArrayList();
    }

    public String getNextPageStep(List<String> listBanners, String currentStep) {
        if (listBanners.isEmpty()) {
            return null;
        }
        String nextStep = null;
        try {
            // Returns the step after currentStep. When currentStep is last, get(size) throws and
            // the catch keeps currentStep; when it is absent, indexOf gives -1 and the first step
            // comes back. With DJDJ, SJJJKC, JJKC: SJJJKC gives JJKC, and JJKC gives JJKC.
            nextStep = listBanners.get(listBanners.indexOf(currentStep) + 1);
        } catch (Exception e){
            nextStep = currentStep;
        }
        return nextStep;
    }

    public String getPreviousPageStep(List<String> listBanners, String currentStep) {
        if (listBanners.isEmpty()) {
            return null;
        }
        String previousStep = null;
        try {
            // Works as the mirror of getNextPageStep. For the first step, index -1 throws and the
            // same step is returned; an absent step gives -2, which also throws and returns the
            // step unchanged. With DJDJ, SJJJKC, JJKC: SJJJKC gives DJDJ.
            previousStep = listBanners.get(listBanners.indexOf(currentStep) - 1);
        } catch (Exception e){
            previousStep = currentStep;
        }
        return previousStep;
    }


    public DynamicObjectCollection getCostSplitTaxStateData(Long orgId,
                                                       Long projectId, Long schemeId, String version) {
        // Reads the tax-state split rows of the cost split draft with the same key. When there is
        // no draft, an empty collection comes back, so every cost split lookup in calcData falls
        // back to zero.
        DynamicObject costSplitDraft = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
        if (costSplitDraft != null) {
            return costSplitDraft.getDynamicObjectCollection("entryentity3");
        }
        return new DynamicObjectCollection();
    }

    /**
     * 统计行的金额
     * @param list
     * @return
     */
    private Object getCountAmount(String field, String taxstate, List<Map<String, Object>> list) {
        // Sums one field over the rows already in list that have the given tax state, skipping
        // count rows. calcData appends rows in the order of clearPeriodItems, so a count row
        // totals only the period rows appended before it.
        return list.stream().filter(s -> taxstate.equals(s.get(JJKCTAXSTATE)) && !"count".equals(s.get(JJKCCLEARPERIOD)))
                .map(s -> (BigDecimal) s.get(field))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
}
    /**
     * 按清算期间、计税状态和标识汇总调整金额
     * @param entity
     * @param field
     * @return
     */
    public Map<String, BigDecimal> getAdjustAmount(DynamicObjectCollection entity, String field) {
        // Groups rows by clearperiod, taxstate and the flag field's text, joined with no
        // separator, then sums adjustamount per group. For example, two rows with period P, tax
        // state T, flag 1 and amounts 40 and 60 give key "PT1" with value 100. calcData calls this
        // once with isdevbase and once with isqitajjkcbase.
        Map<String, List<DynamicObject>> collect = entity.stream().
                collect(Collectors.groupingBy(s -> s.getString("clearperiod") + s.getString("taxstate") + s.getString(field)));
        return collect.entrySet().stream().
                collect(Collectors.toMap(Map.Entry::getKey,
                        s -> s.getValue().stream().map(m -> m.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    private HashBasedTable<String, String, String>  getMappingTable() {
        // The row key is the fetch type, the column key is the tax state, and the value names the
        // amount column to read from a cost split tax-state row; for example, excludingtax with
        // un_house selects qtlxfcnotaxamount.
        HashBasedTable<String, String, String> table = HashBasedTable.create();
        table.put("includingtax","normal_house", "ptzztaxamount");
        table.put("includingtax","un_normal_house", "fptzztaxamount");
        table.put("includingtax","un_house", "qtlxfctaxamount");
        table.put("includingtax","un_calc_state", "fqsyttaxamount");
        table.put("excludingtax","normal_house", "ptzznotaxamount");
        table.put("excludingtax","un_normal_house", "fptzznotaxamount");
        table.put("excludingtax","un_house", "qtlxfcnotaxamount");
        table.put("excludingtax","un_calc_state", "fqsytnotaxamount");
        return table;
    }

    private BigDecimal getAmount(DynamicObjectCollection costSplitTaxStateData, String period, String taxstate, String fetchtype, String name) {
        HashBasedTable<String, String, String> mappingTable = getMappingTable();
        BigDecimal result = BigDecimal.ZERO;
        // Keeps the rows whose costitem3 name equals name and whose period3 equals period; only
        // the first match is read.
        List<DynamicObject> collect = costSplitTaxStateData.stream()
                .filter(s -> s != null && s.getDynamicObject("costitem3") != null &&
                        s.getDynamicObject("costitem3").getString("name").equals(name) &&
                        s.getString("period3").equals(period))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(collect)) {
            // If the fetch type or tax state is not in the table, no field is found and the result
            // stays zero. This includes a null fetch type when fetchMapping has no entry for the
            // item.
            String field = mappingTable.get(fetchtype, taxstate);
            if (StringUtil.isNotEmpty(field)) {
                result = collect.get(0).getBigDecimal(field);
            }
        }
        return result;
    }
    /**
     * 获取金额
     * @param field 字段
     * @param taxstate 计税状态
     * @return
     */
    private BigDecimal getAmount(String field, String period, String taxstate,
                                 Map<String, String> fetchMapping, DynamicObjectCollection costSplitTaxStateData,
                                 Map<String, BigDecimal> adjustAmount){

        // Chooses the source per field. tdcb and fdcdevcb use the fetch type configured for the
        // localized cost item name, cwfy always reads tax-inclusive columns, and sgtzsxamount
        // comes from the entryentity3 adjustments rather than the cost split. Any other field
        // returns zero.
        String name = "";
        BigDecimal amount = BigDecimal.ZERO;
        if ("tdcb".equals(field)) {
             name = ResManager.loadKDString("土地成本", "QiTaAdjustDraftService_0", "taxc-tcept", new Object[0]);
             String fetchtype = fetchMapping.get(name);
             amount = getAmount(costSplitTaxStateData, period, taxstate, fetchtype, name);
        }
        if ("fdcdevcb".equals(field)) {
            name = ResManager.loadKDString("房地产开发成本", "QiTaAdjustDraftService_1", "taxc-tcept", new Object[0]);
            String fetchtype = fetchMapping.get(name);
            amount = getAmount(costSplitTaxStateData, period, taxstate, fetchtype, name);
        }
        if ("sgtzsxamount".equals(field)) {
            // Adds the adjustments flagged 0 and 1 for this period and tax state, with missing
            // keys counting as zero; for example, 200 unflagged and 100 flagged give 300.
            BigDecimal unflaggedAmount = Optional.ofNullable(adjustAmount.get(period + taxstate + "0")).orElseGet(() -> BigDecimal.ZERO);
            BigDecimal flaggedAmount = Optional.ofNullable(adjustAmount.get(period + taxstate + "1")).orElseGet(() -> BigDecimal.ZERO);
            return BigDecimalUtil.addObject(unflaggedAmount, flaggedAmount);
        }
        if ("cwfy".equals(field)) {
            name = ResManager.loadKDString("财务费用", "QiTaAdjustDraftService_2", "taxc-tcept", new Object[0]);
            amount = getAmount(costSplitTaxStateData, period, taxstate, "includingtax", name);
        }
        return amount;
    }


    /**
     * 计算加计扣除分录数据
     * @param orgId
     * @param projectId
     * @param schemeId
     * @param version
     * @param swqsytfl
     * @param deductbycost 1=据实审核扣除
     * @param entryentity3 调整分录
     * @return
     */
    public List<Map<String, Object>> calcData(Long orgId, Long projectId, Long schemeId, String version, String swqsytfl,
                                              String deductbycost, DynamicObjectCollection entryentity3) {
        // maxClearPeriods decides which period rows are generated. fetchMapping maps a localized
        // cost item name to the fetch type that getMappingTable looks up.
        int maxClearPeriods = SchemaDataService.querySchemeClearperiod(orgId, projectId, schemeId);
        // key=成本项目名称 value=取数方式
        Map<String, String> fetchMapping = ruleConfigService.getFetchMapping(orgId, projectId);
        DynamicObjectCollection costSplitTaxStateData = getCostSplitTaxStateData(orgId, projectId, schemeId, version);
        List<ComboItem> taxStateItems = TaxStateEnum.getComboItem(swqsytfl);
        List<ComboItem> clearPeriodItems = ClearPeriodEnum.getClearPeriodsWithCount(maxClearPeriods);
        // Builds two views of entryentity3. adjustAmount1, grouped by isdevbase, feeds
        // sgtzsxamount and the development-fee base exclusion. adjustAmount2, grouped by
        // isqitajjkcbase, feeds only the other-deduction base exclusion.
        Map<String, BigDecimal> adjustAmount1 = getAdjustAmount(entryentity3, "isdevbase");
        Map<String, BigDecimal> adjustAmount2 = getAdjustAmount(entryentity3, "isqitajjkcbase");
        List<Map<String, Object>> list = new ArrayList<>();
        // Builds one row per clear period and tax state, period by period. Each row is appended to
        // list as soon as it is built, and getCountAmount relies on that for the count rows.
        for (ComboItem clearPeriod : clearPeriodItems) {
            for (ComboItem taxState : taxStateItems) {
                Map<String, Object> rowMap = new HashMap<>(32);
                String clearPeriodCode = clearPeriod.getValue();
                String taxStateCode = taxState.getValue();
                rowMap.put(JJKCCLEARPERIOD, clearPeriodCode);
                rowMap.put(JJKCTAXSTATE, taxStateCode);
                // Count rows take no cost split data; each of their fields is the sum of the
                // earlier rows with the same tax state.
                if (("count").equals(clearPeriod.getValue())) {
                    // 统计
                    rowMap.put("tdcb", getCountAmount("tdcb", taxStateCode, list));
                    rowMap.put("fdcdevcb", getCountAmount("fdcdevcb", taxStateCode, list));
                    rowMap.put("sgtzsxamount", getCountAmount("sgtzsxamount", taxStateCode, list));
                    rowMap.put("tzhfdcdevfybase", getCountAmount("tzhfdcdevfybase", taxStateCode, list));
                    rowMap.put("cwfy", getCountAmount("cwfy", taxStateCode, list));
                    rowMap.put("qtfdcdevfy", getCountAmount("qtfdcdevfy", taxStateCode, list));
                    rowMap.put("fdcdevfy", getCountAmount("fdcdevfy", taxStateCode, list));
                    rowMap.put("tzhqtkcbase", getCountAmount("tzhqtkcbase", taxStateCode, list));
                    rowMap.put("qtkcxm", getCountAmount("qtkcxm", taxStateCode, list));
                    list.add(rowMap);
                    continue;
                }
                BigDecimal tdcb = getAmount("tdcb", clearPeriodCode, taxStateCode, fetchMapping, costSplitTaxStateData, adjustAmount1);
                rowMap.put("tdcb", tdcb);
                BigDecimal fdcdevcb = getAmount("fdcdevcb", clearPeriodCode, taxStateCode, fetchMapping, costSplitTaxStateData, adjustAmount1);
                rowMap.put("fdcdevcb", fdcdevcb);
                BigDecimal sgtzsxamount = getAmount("sgtzsxamount", clearPeriodCode, taxStateCode, fetchMapping, costSplitTaxStateData, adjustAmount1);
                rowMap.put("sgtzsxamount", sgtzsxamount);
                // sgtzsxamount already includes the flagged adjustments, so subtracting them
                // leaves only the unflagged ones in the base. For example, tdcb 1000, fdcdevcb
                // 2000, 200 unflagged and 100 flagged give sgtzsxamount 300 and tzhfdcdevfybase
                // 1000 + 2000 + 300 - 100 = 3200.
                BigDecimal devBaseExclusion = Optional.ofNullable(adjustAmount1.get(clearPeriodCode + taxStateCode + "1")).orElseGet(() -> BigDecimal.ZERO);
                BigDecimal tzhfdcdevfybase = tdcb.add(fdcdevcb).add(sgtzsxamount).subtract(devBaseExclusion);
                rowMap.put("tzhfdcdevfybase", tzhfdcdevfybase);
                // 财务费用兼容之前据实审核扣除设置为否需要用5%
                BigDecimal cwfy = "1".equals(deductbycost)? getAmount("cwfy", clearPeriodCode, taxStateCode, fetchMapping, costSplitTaxStateData, adjustAmount1)
                        : tzhfdcdevfybase.multiply(new BigDecimal("0.05")).setScale(2, RoundingMode.HALF_UP);
                // When deductbycost is anything but "1", cwfy is 5% of the base rounded half-up to
                // two places, so 3200 gives 160.00. When it is "1", cwfy is the tax-inclusive
                // finance cost read from the cost split draft.
                rowMap.put("cwfy", cwfy);
                // qtfdcdevfy is 5% of the same base and is not rounded; 3200 gives 160.00, so
                // fdcdevfy becomes 320.00 in the 5% case.
                BigDecimal qtfdcdevfy = tzhfdcdevfybase.multiply(new BigDecimal("0.05"));
                rowMap.put("qtfdcdevfy", qtfdcdevfy);
                BigDecimal fdcdevfy = cwfy.add(qtfdcdevfy);
                rowMap.put("fdcdevfy", fdcdevfy);
                // Starts from the same sum but subtracts the flagged isqitajjkcbase adjustments
                // instead. With none, the example gives 3300, and qtkcxm is 20% of it, 660.00,
                // unrounded.
                BigDecimal otherBaseExclusion = Optional.ofNullable(adjustAmount2.get(clearPeriodCode + taxStateCode + "1")).orElseGet(()-> BigDecimal.ZERO);
                BigDecimal tzhqtkcbase = tdcb.add(fdcdevcb).add(sgtzsxamount).subtract(otherBaseExclusion);
                rowMap.put("tzhqtkcbase", tzhqtkcbase);
                BigDecimal qtkcxm = tzhqtkcbase.multiply(new BigDecimal("0.20"));
                rowMap.put("qtkcxm", qtkcxm);
                list.add(rowMap);
            }
        }
        return list;
    }

    /**
     * 获取分录金额总和
     * @param entity
     * @param field
     * @return
     */
    public BigDecimal getSumSum(String type,DynamicObjectCollection entity, String field) {
        // Null or empty entries give zero. entryentity1 sums every row, while entryentity4 sums
        // only count rows, so a header total equals the sum of the count rows across all tax
        // states. Any other type gives zero.
        if (CollectionUtils.isEmpty(entity)) {
            return BigDecimal.ZERO;
        }
        if (ENTRYENTITY_1.equals(type)) {
            return entity.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
        } else if (ENTRYENTITY_4.equals(type)) {
            return entity.stream().filter(s -> "count".equals(s.getString("jjkcclearperiod")))
                    .map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 创建或更新草稿单据
     * @return
     */
    public OperationResult createOrUpdate(String number, Long orgId, Long projectId, Long schemeId, String version,
                                          String swqsytfl, int maxClearPeriods,  String focusstep, String djdjmethod,
                                          String jjkcadjust, DynamicObjectCollection entity1,
                                          DynamicObjectCollection entity2, DynamicObjectCollection entity3,
                                          DynamicObjectCollection entity4) {
        // Finds the bill by number and loads it in full, or creates a new one when none exists;
        // the sets that follow overwrite the header in both cases.
        DynamicObject object = Optional
                .ofNullable(QueryServiceHelper.queryOne(TCEPT_QITA_DRAFT_BILL, "id", new QFilter[]{new QFilter("billno", "=", number)}))
                .map(s -> BusinessDataServiceHelper.loadSingle(s.get("id"), TCEPT_QITA_DRAFT_BILL))
                .orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(TCEPT_QITA_DRAFT_BILL));
        object.set("billno", number);
        // Every save resets the status to A, which is the only status doRecalc accepts.
        object.set("billstatus", "A");
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", new Date());
        object.set("org", orgId);
        object.set("project", projectId);
        object.set("scheme", schemeId);
        object.set("version", version);
        object.set("maxclearperiod", maxClearPeriods);
        // A blank swqsytfl is stored as "1", which keeps the fptzz columns in
        // getVisibleEntity2List.
        object.set("swqsytfl", StringUtil.isBlank(swqsytfl) ? "1" : swqsytfl);
        // 加计扣除分录合计行汇总
        object.set("tdcbsum", getSumSum(ENTRYENTITY_4, entity4, "tdcb"));
        object.set("fdcdevcbsum", getSumSum(ENTRYENTITY_4, entity4, "fdcdevcb"));
        object.set("cwfysum", getSumSum(ENTRYENTITY_4, entity4, "cwfy"));
        object.set("qtfdcdevsum", getSumSum(ENTRYENTITY_4, entity4, "qtfdcdevfy"));
        object.set("fdcdevfysum", getSumSum(ENTRYENTITY_4, entity4, "fdcdevfy"));
        object.set("qtkcxmsum", getSumSum(ENTRYENTITY_4, entity4, "qtkcxm"));
        // 分录1合计
        object.set("djdjxxsum", getSumSum(ENTRYENTITY_1, entity1, "entity1_djdjsum"));
        object.set("focusstep", focusstep);
        object.set("djdjmethod", djdjmethod);
        object.set("jjkcadjust", jjkcadjust);
        // The banner list is stored comma-joined and also decides which entries are replaced;
        // entries owned by no shown step keep their stored rows.
        List<String> listBanners = getListBanners(djdjmethod, jjkcadjust);
        // 页面标签列表
        object.set("menulist", listBanners.stream().collect(Collectors.joining(",")));
        setValueFromSourceToTarget(ENTRYENTITY_1, listBanners, entity1, object);
        // Entry2 arrives as one wide row and is stored as maxClearPeriods narrow rows, while the
        // other entries are copied row by row.
        setValueFromSourceToDynTarget(ENTRYENTITY_2, listBanners, maxClearPeriods, entity2, object);
        setValueFromSourceToTarget(ENTRYENTITY_3, listBanners, entity3, object);
        setValueFromSourceToTarget(ENTRYENTITY_4, listBanners, entity4, object);
        // Runs the platform save operation on this single bill and returns its OperationResult to
        // the caller.
        return OperationServiceHelper.executeOperate("save", TCEPT_QITA_DRAFT_BILL
                        , new DynamicObject[]{object}, OperateOption.create());
    }

    /**
     * 赋值计算时的动态列
     * @param type
     * @param listBanners
     * @param maxClearPeriod
     * @param entity2
     * @param object
     */
    private void setValueFromSourceToDynTarget(String type, List<String> listBanners, int maxClearPeriod,
                                               DynamicObjectCollection entity2, DynamicObject object) {

        DynamicObjectCollection list = object.getDynamicObjectCollection(type);
        // Leaves the stored rows untouched when no shown step owns this entry.
        boolean anyMatch = listBanners.stream().anyMatch(s -> STEP_ENTITY_MAPPING.get(s).contains(type));
        if (!anyMatch) {
            return;
        }
        // 先清空
        list.clear();
        // 赋值
        if (ENTRYENTITY_2.equals(type)) {
            // 只取第一行，按清算期间拆成多行
            DynamicObject row = entity2.get(0);
            // entity2 must hold at least one row here, because get(0) is read and only that row is
            // used. For period i, the new row takes the four columns with suffix i; for example, i
            // = 3 copies entity2_ptzz_p_3 into ptzz and takes its period code from ClearPeriodEnum
            // order 3.
            for (int i = 1; i <= maxClearPeriod; i++) {
                DynamicObject target = list.addNew();
                // A missing allocation method is stored as id 0.
                target.set(ENTITY_2_FTFF, Optional.ofNullable(row.getDynamicObject(ENTITY_2_FTFF))
                        .map(s -> s.getLong("id")).orElseGet(() -> 0L));
                target.set("ptzz", row.get(ENTITY_2_PTZZ_P_ + i));
                target.set("fptzz", row.get(ENTITY_2_FPTZZ_P_ + i));
                target.set("qtlx", row.get(ENTITY_2_QTLX_P_ + i));
                target.set("fqsyt", row.get(ENTITY_2_FQSYT_P_ + i));
                target.set("period", ClearPeriodEnum.getByOrder(i).getCode());
                // Each generated row receives a new id from DBUtils.getLongId for table
                // t_tcept_qita_draft_det2.
                target.set("rowid", DBUtils.getLongId("t_tcept_qita_draft_det2"));
            }
        }
    }

    /**
     * 按同名属性将源分录数据复制到目标单据分录
     * @param type
     * @param listBanners
     * @param entity
     * @param object
     */
    public void setValueFromSourceToTarget(String type, List<String> listBanners, DynamicObjectCollection entity,
                                           DynamicObject object) {
        // A null or empty source returns before the target is cleared, so the stored rows remain.
        if (CollectionUtils.isEmpty(entity)) {
            return;
        }
        boolean anyMatch = listBanners.stream().anyMatch(s -> STEP_ENTITY_MAPPING.get(s).contains(type));
        if (!anyMatch) {
            return;
        }
        DynamicObjectCollection list = object.getDynamicObjectCollection(type);
        // 先清空
        list.clear();
        // 将数据赋值给目标
        for (DynamicObject source : entity) {
            // Copies each target property that also exists on the source row, matched by name.
            // Source properties the target lacks are ignored, and target properties with no source
            // match stay as addNew created them.
            DynamicObject target = list.addNew();
            DataEntityPropertyCollection properties = target.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (source.getDynamicObjectType().getProperties().containsKey(property.getName())) {
                    target.set(property.getName(), source.get(property.getName()));
                }
            }
        }
    }

    @Override
    public String getBillNumber() {
        return TCEPT_QITA_DRAFT_BILL;
    }

    @Override
    public String getFormNumber() {
        return "tcept_qita_adjust_draft";
    }

    /**
     * 草稿单据-复制
     */
    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version,
                                    String newVersion) {
        // Clones the stored bill and clears its id so that the save inserts a new bill. The copy
        // gets the new version, a fresh bill number and status A, and it keeps the original's org,
        // project and scheme.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_QITA_DRAFT_BILL);
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        newObj.set("id", null);
        newObj.set("version", newVersion);

        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        // Builds the returned map from the first saved object.
        return ServiceResultUtils.returnResultHandler(save[0]);
    }

    public Map<String, BigDecimal> getCostSplitTaxRateMapping(DynamicObjectCollection fswytEntry) {
        // Keys join the method id, clear term and rate field with underscores; for example, method
        // 77, term 02 and splitrate3 give 77_02_splitrate3. Each row adds four entries, and a
        // later row with the same method and term overwrites the earlier one. Every row needs
        // costsplitmethod1 set.
        Map<String, BigDecimal> map = new HashMap<>(16);
        for (DynamicObject row : fswytEntry) {
            for (String rateField : COST_SPLIT_RATE_MAPPING.values()) {
                String key = getKeyWord(row.getDynamicObject("costsplitmethod1").getString("id"), row.getString("clearterm1"), rateField);
                map.put(key, row.getBigDecimal(rateField));
            }
        }
        return map;
    }

    public String getKeyWord(String methodId, String clearPeriod, String rate) {
        return String.format("%1$s_%2$s_%3$s", methodId, clearPeriod, rate);
    }

    public void calcDjdjList(Long orgId, Long projectId, Long schemeId, String version,int clearPeriods,String swqsytfl,
                             String djdjmethod, String jjkcadjust,DynamicObjectCollection entryentity1, DynamicObjectCollection entryentity2) {

        List<String> listBanners = getListBanners(djdjmethod, jjkcadjust);
        // Runs only when the shown steps include DJDJ. Entry1 is split first, because the entry2
        // block below reads the period columns just written through getSpiltPeriodMapping.
        if (listBanners.contains(DJDJ)) {
            if (entryentity1.size() > 0) {
                // rowDatas supplies rates per allocation method, read under the key splitrate plus
                // the period number.
                List<Map<String, Object>> rowDatas = CostSplitDraftService.getCbxmFqjRowFtbl(orgId, projectId, schemeId, version);
                // 分录1
                DynamicObject rowEntity = entryentity1.get(0);
                List<String> entity1List = getVisibleEntity1List(clearPeriods);
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal newValue = rowEntity.getBigDecimal("entity1_djdjsum");
                // 最后一个值
                String lastPeriod = entity1List.get(entity1List.size() - 1);
                for (String field : entity1List) {
                    // Takes the first rate row whose costsplitmethod equals the entity1_ftff id;
                    // with no method set or no match, the rate is zero.
                    BigDecimal rate = rowDatas.stream()
                            .filter(s -> rowEntity.getDynamicObject("entity1_ftff") != null)
                            .filter(s ->((Long) s.get("costsplitmethod")).longValue() == rowEntity.getDynamicObject("entity1_ftff").getLong("id"))
                            .map(s -> (BigDecimal) s.get("splitrate" + field.split("_")[2]))
                            .findFirst().orElseGet(() -> BigDecimal.ZERO);
                    BigDecimal amount = newValue.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                    // The last visible period receives the total minus the rounded amounts before
                    // it, so the periods add up exactly. For example, total 100.00 with rates
                    // 0.3333, 0.3333 and 0.3334 gives 33.33, 33.33 and 33.34. With no matching
                    // rate, the earlier periods get 0.00 and the last gets the whole total; with
                    // empty rowDatas, every period is 0.00.
                    if (field.equals(lastPeriod) && !rowDatas.isEmpty()) {
                        rowEntity.set(field, newValue.subtract(sum));
                    } else {
                        rowEntity.set(field, amount);
                    }
                    sum = sum.add(amount);
                }
            }
            if (entryentity2.size() > 0) {
                DynamicObject costSplitDraft = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
                if (costSplitDraft != null) {
                    // Without a cost split draft, entry2 keeps its stored values.
                    Map<String, BigDecimal> costSplitTaxRateMapping = getCostSplitTaxRateMapping(costSplitDraft.getDynamicObjectCollection("entryentity1"));
                    // key=清算期间 value=分期金额
                    Map<String, BigDecimal> spiltPeriodMapping = getSpiltPeriodMapping(entryentity1);
                    List<String> visibleEntity2List = getVisibleEntity2List(clearPeriods, swqsytfl);
                    // Each stored entry2 row covers one period, and only the visible field whose
                    // suffix equals that period's order updates it. For example, a row of order 2
                    // with method M takes entity1_p_2, say 500, times the M/02/splitrate1 rate,
                    // say 0.4, giving ptzz 200.00. When swqsytfl is "0", fptzz keeps its stored
                    // value.
                    for (DynamicObject row : entryentity2) {
                        long methodId = row.getLong("entity2_ftff.id");
                        String period = row.getString("period");
                        // The stored period code must resolve through ClearPeriodEnum.getByCode,
                        // because its order is read directly.
                        Integer fqInt = ClearPeriodEnum.getByCode(period).getOrder();
                        for (String field : visibleEntity2List) {
                            // 分期金额
                            BigDecimal periodAmount = getfqjAmount(methodId, field, spiltPeriodMapping);
                            // 按分摊方法、期间和类型取分摊比例
                            BigDecimal splitRate = getfswytfpbl(methodId, field, costSplitTaxRateMapping);
                            if (field.equals(ENTITY_2_PTZZ_P_ + fqInt)) {
                                row.set("ptzz", periodAmount.multiply(splitRate).setScale(2, RoundingMode.HALF_UP));
                            } else if (field.equals(ENTITY_2_FPTZZ_P_ + fqInt)) {
                                row.set("fptzz", periodAmount.multiply(splitRate).setScale(2, RoundingMode.HALF_UP));
                            } else if (field.equals(ENTITY_2_QTLX_P_ + fqInt)) {
                                row.set("qtlx", periodAmount.multiply(splitRate).setScale(2, RoundingMode.HALF_UP));
                            } else if (field.equals(ENTITY_2_FQSYT_P_ + fqInt)) {
                                row.set("fqsyt", periodAmount.multiply(splitRate).setScale(2, RoundingMode.HALF_UP));
                            }
                        }
                    }
                }
             }

        }
    }
    public BigDecimal getfswytfpbl(Long methodId, String field, Map<String, BigDecimal> map) {
        // Parses the period and type from a four-part name. For example, entity2_fptzz_p_3 gives
        // period 03 and type fptzz, so the key is methodId_03_splitrate2, and a missing key gives
        // zero. A rate is found only if clearterm1 is stored in the same two-digit form.
        String clearPeriod = String.format("%02d", Integer.parseInt(field.split("_")[3]));
        String type = field.split("_")[1];
        String key = getKeyWord(String.valueOf(methodId), clearPeriod, COST_SPLIT_RATE_MAPPING.get(type));
        return map.getOrDefault(key, BigDecimal.ZERO);
    }
    public BigDecimal getfqjAmount(Long methodId, String field, Map<String, BigDecimal> spiltPeriodMapping) {
        // Only the period part of the field is used and methodId plays no part, so every method
        // reads the same entry1 period amount.
        String clearPeriod = String.format("%02d", Integer.parseInt(field.split("_")[3]));
        return spiltPeriodMapping.getOrDefault(clearPeriod, BigDecimal.ZERO);
    }

    public Map<String, BigDecimal> getSpiltPeriodMapping(DynamicObjectCollection entity1) {
        Map<String, BigDecimal> map = new HashMap<>(16);
        // Every property starting with entity1_p_ becomes a key, with its number zero-padded to
        // two digits, so entity1_p_7 becomes 07. All ten periods are included, not only the
        // visible ones, and with several rows the later rows overwrite the earlier ones.
        entity1.stream().forEach(e ->
                e.getDataEntityType().getProperties().stream().forEach(p -> {
                    String name = p.getName();
                    if (name.startsWith(ENTITY_1_P_)) {
                        String clearPeriod = String.format("%02d", Integer.parseInt(name.split("_")[2]));
                        map.put(clearPeriod, e.getBigDecimal(p));
                    }
                })
        );
        return map;
    }

    /**
     * 初始化加计扣除分录
     * @param swqsytfl 是否分类
     * @param maxclearperiod 最大周期
     * @param entryentity4 分录
     * @param list 数据
     */
    public void setEntry4Value(String swqsytfl, int maxclearperiod, DynamicObjectCollection entryentity4, List<Map<String, Object>> list) {
        // Always clears the entry first. A non-empty list is copied field by field in calcData's
        // order; a null or empty list produces the same period-by-tax-state grid with zero
        // amounts.
        entryentity4.clear();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = list.get(i);
                DynamicObject dynamicObject = entryentity4.addNew();
                dynamicObject.set("jjkcclearperiod", map.get("jjkcclearperiod"));
                dynamicObject.set("jjkctaxstate", map.get("jjkctaxstate"));
                dynamicObject.set("tdcb", map.get("tdcb"));
                dynamicObject.set("fdcdevcb", map.get("fdcdevcb"));
                dynamicObject.set("sgtzsxamount", map.get("sgtzsxamount"));
                dynamicObject.set("tzhfdcdevfybase", map.get("tzhfdcdevfybase"));
                dynamicObject.set("cwfy", map.get("cwfy"));
                dynamicObject.set("qtfdcdevfy", map.get("qtfdcdevfy"));
                dynamicObject.set("fdcdevfy", map.get("fdcdevfy"));
                dynamicObject.set("tzhqtkcbase", map.get("tzhqtkcbase"));
                dynamicObject.set("qtkcxm", map.get("qtkcxm"));
            }
        } else {
            List<ComboItem> taxStateItems = TaxStateEnum.getComboItem(swqsytfl);
            List<ComboItem> clearPeriodItems = ClearPeriodEnum.getClearPeriodsWithCount(maxclearperiod);
            for (ComboItem clearPeriod : clearPeriodItems) {
                for (ComboItem taxState : taxStateItems) {
                    DynamicObject dynamicObject = entryentity4.addNew();
                    String clearPeriodCode = clearPeriod.getValue();
                    String taxStateCode = taxState.getValue();
                    dynamicObject.set("jjkcclearperiod", clearPeriodCode);
                    dynamicObject.set("jjkctaxstate", taxStateCode);
                    dynamicObject.set("tdcb", BigDecimal.ZERO);
                    dynamicObject.set("fdcdevcb", BigDecimal.ZERO);
                    dynamicObject.set("sgtzsxamount", BigDecimal.ZERO);
                    dynamicObject.set("tzhfdcdevfybase", BigDecimal.ZERO);
                    dynamicObject.set("cwfy", BigDecimal.ZERO);
                    dynamicObject.set("qtfdcdevfy", BigDecimal.ZERO);
                    dynamicObject.set("fdcdevfy", BigDecimal.ZERO);
                    dynamicObject.set("tzhqtkcbase", BigDecimal.ZERO);
                    dynamicObject.set("qtkcxm", BigDecimal.ZERO);
                }
            }
        }
    }

    @Override
    public boolean isSupportRecalc() {
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // A missing bill returns a failure result with code -1, and no recalculation runs.
        boolean exists = QueryServiceHelper.exists(this.getBillNumber(), billpk);
        if (!exists) {
            return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1",
                    ResManager.loadKDString("数据不存在，无需操作。", "QiTaAdjustDraftService_3", "taxc-tcept", new Object[0]), null);
        }

        OperationResult save = this.doRecalc(billpk);
        // Converts the save result into the map shape the desk service returns.
        return AbstractDeskMeasureService.getResultMapFromOpRe(null, save);
    }

    /**
     * 重新计算方法
     */
    public OperationResult doRecalc(Long billpk) {
        // Everything is read from the stored bill and its scheme, so the outcome depends only on
        // saved data, the cost split draft and the rule configuration.
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(billpk, TCEPT_QITA_DRAFT_BILL);
        DynamicObject scheme = draft.getDynamicObject("scheme");
        long schemeId = scheme.getLong("id");
        long projectId = draft.getLong("project.id");
        long orgId = draft.getLong("org.id");
        String billStatus = draft.getString("billstatus");
        // Any status other than A returns a fatal result, and the bill is left unchanged.
        if (!"A".equals(billStatus)) {
            return OperationResultHelper.getFatalErrorOperateResult("reclac",
                    Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。", "QiTaAdjustDraftService_4", "taxc-tcept", new Object[0])),
                    "", 1, new ArrayList<>());
        }
        String version = draft.getString("version");
        String swqsytfl = draft.getString("swqsytfl");
        String deductbycost = scheme.getString("deductbycost");
        int maxclearperiod = draft.getInt("maxclearperiod");
        String djdjmethod = draft.getString("djdjmethod");
        String jjkcadjust = draft.getString("jjkcadjust");
        DynamicObjectCollection entryentity1 = draft.getDynamicObjectCollection(ENTRYENTITY_1);
        DynamicObjectCollection entryentity2 = draft.getDynamicObjectCollection(ENTRYENTITY_2);
        DynamicObjectCollection entryentity3 = draft.getDynamicObjectCollection(ENTRYENTITY_3);
        DynamicObjectCollection entryentity4 = draft.getDynamicObjectCollection(ENTRYENTITY_4);

        // The order matters. calcDjdjList rewrites entries 1 and 2 in place, calcData reads entry3
        // and the cost split draft, setEntry4Value replaces entry4, and the header totals are then
        // taken from the new count rows.
        calcDjdjList(orgId, projectId, schemeId, version, maxclearperiod, swqsytfl, djdjmethod, jjkcadjust, entryentity1, entryentity2);
        List<Map<String, Object>> list = calcData(orgId, projectId, schemeId, version, swqsytfl, deductbycost, entryentity3);
        setEntry4Value(swqsytfl, maxclearperiod, entryentity4, list);
        draft.set("tdcbsum", getSumSum(ENTRYENTITY_4, entryentity4, "tdcb"));
        draft.set("fdcdevcbsum", getSumSum(ENTRYENTITY_4, entryentity4, "fdcdevcb"));
        draft.set("cwfysum", getSumSum(ENTRYENTITY_4, entryentity4, "cwfy"));
        draft.set("qtfdcdevsum", getSumSum(ENTRYENTITY_4, entryentity4, "qtfdcdevfy"));
        draft.set("fdcdevfysum", getSumSum(ENTRYENTITY_4, entryentity4, "fdcdevfy"));
        draft.set("qtkcxmsum", getSumSum(ENTRYENTITY_4, entryentity4, "qtkcxm"));

        OperationResult save = OperationServiceHelper.executeOperate("save", TCEPT_QITA_DRAFT_BILL,
                new DynamicObject[]{draft}, OperateOption.create());
        // DeskServiceMediator is notified of the change only after a successful save.
        if (save.isSuccess()) {
            DeskServiceMediator.fireBillChange(this.getBillNumber(), billpk);
        }
        return save;
    }

}
