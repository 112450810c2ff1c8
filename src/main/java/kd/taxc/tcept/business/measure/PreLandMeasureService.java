/*
 * Recalculates a pre-levy land appreciation tax measurement bill and serves it to the measurement
 * desk. reCalc loads a bill in status "A" and sums carried-over income from the income draft and
 * the income adjust draft, keyed by two-digit clear period plus tax state. It takes the tax
 * project's land tax detail rows, split into stage 1 and stage 2 by getStageProjectInfoMap, and
 * has calcData build one row per detail row plus a sum row per stage. The bill's entry rows and
 * header totals are then replaced, and the bill is saved through the "save" operation. The class
 * also builds the per-period field names for periods 1 to 10, copies a bill to a new version and
 * exposes recalc to the desk.
 */
package kd.taxc.tcept.business.measure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.draft.AbstractDeskMeasureService;
import kd.taxc.tcept.business.draft.IncomeAdjustDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.extpoint.IPreLandMeasureService;
import kd.taxc.tcept.business.extpoint.impl.DefaultPreLandMeasureImpl;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * Desk measurement service for bill tcept_pre_land_measure; reCalc holds the main calculation path
 * and recalc is its desk entry point.
 */
public class PreLandMeasureService implements AbstractDeskMeasureService {

    /**
     * Field name prefixes that getEntityList and getEntityGroupList suffix with a period from 1 to
     * 10, e.g. "pre_landtax_amount_3".
     */
    private static final String ENTRY_GROUP_ = "entry_group_";
    private static final String SALE_TAX_INCOME_ = "sale_tax_income_";
    private static final String PRE_RATE_ = "pre_rate_";
    private static final String PRE_LANDTAX_AMOUNT_ = "pre_landtax_amount_";
    public static final String BASTAX_TAXPROJECT = "bastax_taxproject";
    public static final String TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE = "TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE";
    public static final String TCEPT_PRE_LAND_MEASURE = "tcept_pre_land_measure";

    /**
     * Instance used only by getIncomeDraftGoodValueMap to read the income draft.
     */
    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    /**
     * Maps the swyt codes of the tax project's detail rows to the taxstate written into result
     * rows; rows with swyt "2" are dropped in getStageProjectInfoMap, so un_calc_state never
     * reaches calcData, and an unmapped code gives a null taxstate.
     */
    private Map<String, String> TAX_STATE_MAPPING = new HashMap<String, String>() {{
        put("0", "normal_house");
        put("1", "un_house");
        put("2", "un_calc_state");
        put("3", "un_normal_house");
    }};
    /**
     * Maps the two-digit taxtype codes of income adjust rows to the same state names, so both
     * income maps share keys such as "01normal_house".
     */
    private Map<String, String> TAX_STATE_MAPPING2 = new HashMap<String, String>() {{
        put("01", "normal_house");
        put("02", "un_normal_house");
        put("03", "un_house");
        put("04", "un_calc_state");
    }};

    /**
     * 按组织、项目、方案、版本查询草稿
     */
    public static DynamicObject queryDraftByUniq(Long org, Long project, Long scheme, String version) {
        // The four filters are ANDed; queryOne reads only the id, and loadSingle then loads the
        // full bill with its entry rows, or null is returned when none matches.
        QFilter q1 = new QFilter("org", "=", org);
        QFilter q2 = new QFilter("project", "=", project);
        QFilter q3 = new QFilter("scheme", "=", scheme);
        QFilter q4 = new QFilter("version", "=", version);

        DynamicObject draft = QueryServiceHelper.queryOne(TCEPT_PRE_LAND_MEASURE, "id", new QFilter[]{q1, q2, q3, q4});
        if (draft != null) {
            return BusinessDataServiceHelper.loadSingle(draft.get("id"), TCEPT_PRE_LAND_MEASURE);
        }
        return null;
    }

    /**
     * 按税务状态分组汇总各期预征土地增值税税额
     */
    public static Map<Object, Map<String, BigDecimal>> getYjTzsCsTaxTypeGroup(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryDraftByUniq(orgid, projectId, schemeId, version);
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity");
            // Grouping by taxstate and summing the ten per-period amount fields is delegated to
            // CollectionTool.
            return CollectionTool.listGroupOnceGetSumToGroup(entryentity, "taxstate",
                    "pre_landtax_amount_1",
                    "pre_landtax_amount_2",
                    "pre_landtax_amount_3",
                    "pre_landtax_amount_4",
                    "pre_landtax_amount_5",
                    "pre_landtax_amount_6",
                    "pre_landtax_amount_7",
                    "pre_landtax_amount_8",
                    "pre_landtax_amount_9",
                    "pre_landtax_amount_10");
        }
        // With no bill for the key, callers get an empty map rather than null.
        return new HashMap<>();
    }

    /**
     * 固定的entryGroup列表
     */
    public List<String> getEntityGroupList() {
        // Yields entry_group_1 through entry_group_10 in period order.
        return IntStream.rangeClosed(1, 10).boxed().map(period -> ENTRY_GROUP_ + period).collect(Collectors.toList());
    }

    /**
     * 固定的entry列表
     */
    public List<String> getEntityList() {
        // Yields 30 names ordered per period as sale_tax_income_N, pre_rate_N,
        // pre_landtax_amount_N; calcData relies on this order within each period.
        return IntStream.rangeClosed(1, 10).boxed().flatMap(period -> Lists.newArrayList(SALE_TAX_INCOME_, PRE_RATE_, PRE_LANDTAX_AMOUNT_).stream().map(prefix -> prefix + period)).collect(Collectors.toList());
    }

    /**
     * 去除不需要显示的entry
     *
     * @param maxClearPeriods 可清算周期
     * @return 可清算周期所对应的entry字段列表
     */
    public List<String> getVisibleEntityList(int maxClearPeriods) {
        return getEntityList().stream().filter(s -> {
            // The period is the last "_" segment, since prefixes hold several underscores:
            // "pre_landtax_amount_10" splits into four parts ending in "10". With maxClearPeriods
            // 2, six names remain.
            String[] split = s.split("_");
            int i = split.length - 1;
            return Integer.parseInt(split[i]) <= maxClearPeriods;
        }).collect(Collectors.toList());
    }

    /**
     * 去除不需要显示的entry
     *
     * @param maxClearPeriods 可清算周期
     * @return 可清算周期所对应的entrygroup字段列表
     */
    public List<String> getVisibleEntityGroupList(int maxClearPeriods) {
        return getEntityGroupList().stream().filter(s -> {
            // "entry_group_N" splits into exactly three parts, so index 2 is the period;
            // maxClearPeriods 0 leaves the list empty.
            return Integer.parseInt(s.split("_")[2]) <= maxClearPeriods;
        }).collect(Collectors.toList());
    }

    public DynamicObject getProjectInfo(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, BASTAX_TAXPROJECT);
    }

    /**
     * 对应的草稿中的可清算周期结转收入
     */
    public Map<String, BigDecimal> getIncomeDraftGoodValueMap(Long orgId, Long projectId, Long schemeId, String version) {
        DynamicObject incomeDraft = incomeDraftService.query(orgId, projectId, schemeId, version);
        if (incomeDraft != null && incomeDraft.getDynamicObjectCollection("entryentity").size() != 0) {
            // Rows are keyed by clearperiod followed by taxstate and their goodsvalue is summed
            // per key, so rows sharing a key merge into one amount.
            Map<String, List<DynamicObject>> collect = incomeDraft.getDynamicObjectCollection("entryentity").stream()
                    .collect(Collectors.groupingBy(s -> s.getString("clearperiod") + s.getString("taxstate")));
            return collect.entrySet().stream().collect(Collectors.toMap(s -> s.getKey(), s -> s.getValue().stream().map(a -> a.getBigDecimal("goodsvalue")).reduce(BigDecimal.ZERO, BigDecimal::add)));
        }
        // Returned when there is no draft or it has no entry rows.
        return new HashMap<>(16);
    }

    /**
     * 对应的草稿中的可清算周期结转收入调整
     */
    public Map<String, BigDecimal> getIncomeDraftAdjustTaxGoodValueMap(Long orgId, Long projectId, Long schemeId, String version) {
        // Uses the static query of IncomeAdjustDraftService, unlike the instance-based income
        // draft lookup above.
        DynamicObject incomeAdjustDraft = IncomeAdjustDraftService.query(orgId, projectId, schemeId, version);
        if (incomeAdjustDraft != null && incomeAdjustDraft.getDynamicObjectCollection("entryentity").size() != 0) {
            Map<String, List<DynamicObject>> collect = incomeAdjustDraft.getDynamicObjectCollection("entryentity").stream()
                    .collect(Collectors.groupingBy(s -> {
                        // taxtype中存放的是01, 02, 03等编码
                        // 所以这里需要转换为normal_house, un_normal_house等
                        String taxtype = TAX_STATE_MAPPING2.get(s.getString("taxtype"));
                        // The key has the same form as the income draft key, so getTaxIncome can
                        // look up both maps with one key.
                        return s.getString("clearterm") + taxtype;
                    }));
            // taxgoodvalue is summed per key.
            return collect.entrySet().stream()
                            .collect(Collectors.toMap(s -> s.getKey(),
                                    s -> s.getValue().stream()
                                            .map(a -> a.getBigDecimal("taxgoodvalue"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add)));
        }
        return new HashMap<>(16);
    }

    /**
     * 预征率<br>
     * 如果未找到，默认返回0
     *
     * @param startDate 起始时间
     * @param endDate   结束时间
     * @param subName   项目名称
     */
    public BigDecimal getRate(Date startDate, Date endDate, String subName, String taxMethod) {
        // Matches general rate records whose validity covers the range: starting on or before
        // startDate and either open-ended or ending on or after endDate, with entry subname and
        // taxmethod both equal.
        QFilter q1 = new QFilter("general", "=", "1");
        QFilter q2 = new QFilter("startdate", "<=", startDate);
        QFilter q3 = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", endDate));
        QFilter q4 = new QFilter("entryentity.subname", "=", subName);
        QFilter q5 = new QFilter("entryentity.taxmethod", "=", taxMethod);

        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_prerate", "entryentity.prerate as prerate", new QFilter[]{q1, q2, q3, q4, q5});
        // Only the first matching rate is used. The "%" is stripped and the value is divided by
        // 100 exactly. "3%" becomes 0.03, and "1.5%" becomes 0.015. With no match the rate is
        // zero.
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : new BigDecimal(query.get(0).getString("prerate").replace("%", "")).divide(new BigDecimal("100"));
    }

    /**
     * 合计行
     */
    private Map<String, Object> newCountRow(int index, List<String> visibleFieldList, Integer stage, List<Map<String, Object>> calcData) {
        // The taxstate "count" marks sum rows; getsum skips them when summing, and reCalc reads
        // them for the header total.
        Map<String, Object> rowMap = new HashMap<>(32);
        rowMap.put("seq", index);
        rowMap.put("stage", stage);
        rowMap.put("taxstate", "count");
        for (String field : visibleFieldList) {
            rowMap.put(field, getsum(calcData, field, stage));
        }
        return rowMap;
    }

    /**
     * 获取结转收入
     *
     * @param incomeDraftGoodValueMap           本年结转收入
     * @param incomeDraftAdjustTaxGoodValueMap  结转调整后计税商品销售额
     */
    public BigDecimal getTaxIncome(Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap, String taxState, String clearPeriod) {
        // clearPeriod must already be two digits, as calcData formats it, e.g. "01normal_house". A
        // missing key counts as zero, so income 1000 with an adjustment of -200 gives 800.
        String key = clearPeriod + taxState;
        // 即本年结转收入
        BigDecimal income = incomeDraftGoodValueMap.getOrDefault(key, BigDecimal.ZERO);
        // 结转收入调整后的计税商品销售额
        BigDecimal incomeAdjust = incomeDraftAdjustTaxGoodValueMap.getOrDefault(key, BigDecimal.ZERO);

        return income.add(incomeAdjust);
    }

    /**
     * 汇总行 除预征率外
     */
    private BigDecimal getsum(List<Map<String, Object>> calcData, String field, Integer stage) {

        // Rates are not additive, so a sum row always shows zero in every pre_rate_ column.
        if (field.startsWith(PRE_RATE_)) {
            return BigDecimal.ZERO;
        }
        // Only rows of the same stage and with one of three TaxStateEnum codes are summed, so sum
        // rows of earlier stages are excluded; each summed field must hold a BigDecimal, which
        // calcData ensures for income and amount fields.
        return calcData.stream()
                // 只计算正常、非正常、未办产权
                .filter(s -> stage.equals(s.get("stage")))
                .filter(s -> Lists.newArrayList(TaxStateEnum.NORMAL_HOUSE.getCode(), TaxStateEnum.UN_NORMAL_HOUSE.getCode(), TaxStateEnum.UN_HOUSE.getCode()).contains(s.get("taxstate")))
                .map(s -> (BigDecimal) s.get(field))
                .reduce(BigDecimal.ZERO, (BigDecimal::add));
    }

    /**
     * 根据税务项目的土地增值税明细获取前两个清算周期中的各种预征率明细<br>
     * 排除swyt为2的行后按yxqq排序，按swyt及扩展列分组，每组只保留最后两条，第一条归第1期，第二条归第2期
     *
     * @param projectInfo    projectInfo
     * @param extendColumns  其他需要加入到分组唯一性的列
     * @return key：清算周期，value： 各种预征率
     */
    private Map<Integer, List<DynamicObject>> getStageProjectInfoMap(DynamicObject projectInfo, List<String> extendColumns) {
        DynamicObjectCollection tdzzsentryentity = projectInfo.getDynamicObjectCollection("tdzzsentryentity");
        // Rows with swyt "2" are dropped and the rest are sorted by yxqq ascending; groupingBy
        // keeps this order inside each group.
        tdzzsentryentity = tdzzsentryentity.stream().filter(s -> !"2".equals(s.getString("swyt"))).sorted(Comparator.comparing(s -> s.getDate("yxqq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
        Map<Integer, List<DynamicObject>> map = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(tdzzsentryentity)) {
            // The group key is swyt followed by the concatenated extension column values, so an
            // empty extension list groups by swyt alone.
            Map<String, List<DynamicObject>> swytMap = tdzzsentryentity
                    .stream()
                    .collect(Collectors.groupingBy(s -> {
                        if (extendColumns.isEmpty()) {
                            return s.getString("swyt");
                        }
                        String collect = extendColumns.stream().map(c -> s.getString(c)).collect(Collectors.joining(""));
                        return s.getString("swyt") + collect;
                    }));
            // Only the two latest rows of each group are kept: for rows A, B, C in yxqq order, B
            // and C remain. setValue replaces the list with a subList view of the group's list.
            swytMap.entrySet().stream().filter(s -> s.getValue().size() > 2).forEach(
                    entry -> {
                        List<DynamicObject> value = entry.getValue();
                        entry.setValue(value.subList(value.size() - 2, value.size()));
                    });

            // Stage 1 takes the first kept row of each group and stage 2 the second, so in the
            // example B goes to stage 1 and C to stage 2, while a one-row group appears only in
            // stage 1. Row order within a stage follows the HashMap's iteration over group keys.
            for (int i = 0; i < 2; i++) {
                List<DynamicObject> list = map.getOrDefault(i + 1, new ArrayList<>());
                for (List<DynamicObject> value : swytMap.values()) {
                    if (value.size() >= i + 1) {
                        list.add(value.get(i));
                    }
                }
                map.put(i + 1, list);
            }
        }
        // Empty when the project has no remaining detail rows, in which case calcData produces no
        // rows at all.
        return map;
    }

    /**
     * 重算逻辑
     */
    public OperationResult reCalc(Long pk) {
        // pk is the bill id; a missing bill makes this method return null, which recalc turns into
        // a "data does not exist" result.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, TCEPT_PRE_LAND_MEASURE);
        if (dynamicObject != null) {
            Long orgId = (Long) dynamicObject.get("org.id");
            Long projectId = (Long) dynamicObject.get("project.id");
            Long schemeId = (Long) dynamicObject.get("scheme.id");
            String version = dynamicObject.getString("version");
            String swqsytfl = dynamicObject.getString("swqsytfl");
            Integer maxClearPeriod = dynamicObject.getInt("maxclearperiod");


            // 单据状态为暂存才能进行重算
            String billStatus = dynamicObject.getString("billstatus");
            // Only bills in status "A" (暂存) are recalculated; any other status returns a fatal
            // error result and nothing is saved.
            if (!"A".equals(billStatus)) {
                return OperationResultHelper.getFatalErrorOperateResult("reclac", Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。", "PreLandMeasureService_2", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
            }
            // 结转收入 集合
            Map<String, BigDecimal> incomeDraftGoodValueMap = getIncomeDraftGoodValueMap(orgId, projectId, schemeId, version);
            // 调整后计税商品销售额
            Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = getIncomeDraftAdjustTaxGoodValueMap(orgId, projectId, schemeId, version);

            // maxclearperiod limits which period columns are computed; columns of later periods
            // are not written to the new rows.
            List<String> visibleFieldList = getVisibleEntityList(maxClearPeriod);
            DynamicObject projectInfo = getProjectInfo(projectId);
            // 扩展销售状态
            List<String> extendPluginSaleStateFieldList = getExtendPluginSaleStateFieldList();

            // 增值税税率
            BigDecimal zzszsl = projectInfo.get("syslzsl") != null ? projectInfo.getBigDecimal("syslzsl") : BigDecimal.ZERO;
            // syjhjsff chooses between the two amount formulas in calcData.
            boolean isSimpleMethod = projectInfo.getBoolean("syjhjsff");
            // 增值税计税方式 0 -> normal一般计税，其他 -> simple简易计税
            String taxMethod = "0".equals(projectInfo.getString("zsfs")) ? "normal" : "simple";
            // 增值税预征率-销售自行开发房地产
            BigDecimal zzsjzl = getRate(new Date(), new Date(), ResManager.loadKDString("销售自行开发房地产", "PreLandMeasureService_0", "taxc-tcept", new Object[0]), taxMethod);
            List<Map<String, Object>> resultListMap = calcData(swqsytfl, incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, visibleFieldList, projectInfo, zzszsl, isSimpleMethod, zzsjzl, extendPluginSaleStateFieldList);

            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Existing entry rows are discarded and fully replaced by the recalculated rows.
            entryentity.clear();
            for (int i = 0; i < resultListMap.size(); i++) {
                Map<String, Object> map = resultListMap.get(i);
                DynamicObject row = entryentity.addNew();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // seq from the row map is used only for ordering inside calcData and is not
                    // written to the entry row.
                    if (entry.getKey().equals("seq")) {
                        continue;
                    }
                    row.set(entry.getKey(), entry.getValue());
                }
            }
            // 按计税类型汇总预缴土增值税金额到表头
            dynamicObject.set("sumprelandamount", getCountByTaxState(entryentity, "count"));
            dynamicObject.set("sumptzz", getCountByTaxState(entryentity, "normal_house"));
            dynamicObject.set("sumfptzz", getCountByTaxState(entryentity, "un_normal_house"));
            dynamicObject.set("sumqtlxfdc", getCountByTaxState(entryentity, "un_house"));
            // Saving through the "save" operation runs the bill's save operation rather than a
            // direct write; the desk is told of the change only on success.
            OperationResult save = OperationServiceHelper.executeOperate("save", getBillNumber(), new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (save.isSuccess()) {
                DeskServiceMediator.fireBillChange(getBillNumber(), pk);
            }
            return save;
        }
        return null;
    }

    /**
     * The pre-levy land tax of periods 1 to 10, summed over the rows of one tax state.
     */
    public static BigDecimal getCountByTaxState(DynamicObjectCollection entity, String taxstate) {
        // All ten amount columns of each matching row are read, whether or not they fall within
        // maxclearperiod.
        return entity.stream().filter(s -> taxstate.equals(s.getString("taxstate"))).flatMap(s -> IntStream.rangeClosed(1, 10).boxed().map(a -> s.getBigDecimal(PRE_LANDTAX_AMOUNT_ + a)))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算数据
     *
     * @param swqsytfl                          为0时不计算非普通住宅
     * @param incomeDraftGoodValueMap           本年结转收入
     * @param incomeDraftAdjustTaxGoodValueMap  结转调整后计税商品销售额
     * @param visibleFieldList                  visibleFieldList
     * @param projectInfo                       projectInfo
     * @param zzszsl                            zzszsl
     * @param isSimpleMethod                    isSimpleMethod
     * @param zzsjzl                            zzsjzl
     * @param extendColumns                     扩展唯一性列
     * @return calcData
     */
    public List<Map<String, Object>> calcData(String swqsytfl, Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap, List<String> visibleFieldList, DynamicObject projectInfo, BigDecimal zzszsl, boolean isSimpleMethod, BigDecimal zzsjzl, List<String> extendColumns) {
        // Rows of all stages share this list, and getsum reads it when each sum row is built.
        List<Map<String, Object>> calcData = new ArrayList<>();

        // 分清算周期
        Map<Integer, List<DynamicObject>> projectInfoMap = getStageProjectInfoMap(projectInfo, extendColumns);

        // seq runs on across stages: two rows in stage 1 get 1 and 2, its sum row 3, and stage 2
        // rows start at 4.
        int index = 0;
        // 按清算周期循环
        for (Map.Entry<Integer, List<DynamicObject>> entry : projectInfoMap.entrySet()) {
            // 清算周期
            Integer stage = entry.getKey();
            // 本周期的明细行，每条明细对应一行显示
            List<DynamicObject> rows = entry.getValue();
            // A stage with no rows gets no sum row either.
            if (rows.isEmpty()) {
                continue;
            }
            for (DynamicObject row : rows) {
                String taxState = TAX_STATE_MAPPING.get(row.getString("swyt"));
                // swqsytfl "0" leaves out non-ordinary housing rows entirely, so they add nothing
                // to sums or header totals.
                if ("0".equals(swqsytfl) && "un_normal_house".equals(taxState)) {
                    continue;
                }
                Map<String, Object> rowMap = new HashMap<>(32);
                index++;
                rowMap.put("seq", index);
                // 结转收入
                BigDecimal taxIncome = BigDecimal.ZERO;
                // 预征率
                BigDecimal yzl = BigDecimal.ZERO;
                String clearPeriod = "0";
                rowMap.put("stage", stage);
                rowMap.put("taxstate", taxState);
                // 扩展列原样写入行
                extendColumns.stream().forEach(s -> rowMap.put(s, row.getString(s)));
                // Fields arrive in getEntityList order, so taxIncome and yzl for period N are
                // already set when pre_landtax_amount_N is computed.
                for (String field : visibleFieldList) {
                    // 结转收入
                    if (field.startsWith(SALE_TAX_INCOME_)) {
                        String[] split = field.split("_");
                        // The period suffix is padded to match draft keys: "sale_tax_income_3"
                        // gives "03".
                        clearPeriod = String.format("%02d", Integer.parseInt(split[split.length - 1]));
                        // 如果是第一期的，那么要查询本年结转收入+结转收入调整后的计税商品销售额；如果是第二期的，那么就都是0
                        taxIncome = stage == 1 ? getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, taxState, clearPeriod) : BigDecimal.ZERO;

                        rowMap.put(field, taxIncome);
                    }
                    // 预征率
                    if (field.startsWith(PRE_RATE_)) {
                        // The same detail-row rate yzl is applied to every period of this row.
                        yzl = row.getBigDecimal("yzl");
                        rowMap.put(field, row.get("yzl"));
                    }
                    // 预征土地增值税税额
                    if (field.startsWith(PRE_LANDTAX_AMOUNT_)) {
                        // 如果是简单计算法，那么=(结转收入-结转收入/(1+增值税税率)*增值税预征率【销售自行开发房地产 对应的】)*预征率
                        if (isSimpleMethod) {
                            // With income 1090, zzszsl 0.09, zzsjzl 0.03 and yzl 0.02: 1090 / 1.09
                            // = 1000.0000, times 0.03 is 30, 1090 - 30 = 1060, times 0.02 gives
                            // 21.20. The quotient is rounded up at four places, e.g. 100 / 1.03
                            // gives 97.0874.
                            BigDecimal landtaxAmount = taxIncome.subtract(taxIncome.divide((BigDecimal.ONE.add(zzszsl)), 4, RoundingMode.CEILING).multiply(zzsjzl)).multiply(yzl).setScale(2, RoundingMode.HALF_UP);
                            rowMap.put(field, landtaxAmount);
                        } else {
                            // 如果不是简单计算法，那么=结转收入/(1+增值税税率)*预征率
                            BigDecimal landtaxAmount = taxIncome.divide((BigDecimal.ONE.add(zzszsl)), 4, RoundingMode.CEILING).multiply(yzl).setScale(2, RoundingMode.HALF_UP);
                            rowMap.put(field, landtaxAmount);
                        }
                    }
                }
                calcData.add(rowMap);
            }
            // The sum row takes the next seq; it is built before being added, so it does not sum
            // itself.
            index++;
            //合计行
            calcData.add(newCountRow(index, visibleFieldList, stage, calcData));
        }
        return calcData;
    }

    /**
     * 扩展销售状态
     */
    public List<String> getExtendPluginSaleStateFieldList() {
        // Returned when no extension result exists, so detail rows are then grouped by swyt alone.
        List<String> fieldList = new ArrayList<>();
        IPreLandMeasureService defaultPreLandMeasure = new DefaultPreLandMeasureImpl();
        // The default implementation is registered under the extension point name
        // TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE, and the first returned column list is used.
        PluginProxy<IPreLandMeasureService> pluginProxy = PluginProxy.create(defaultPreLandMeasure, IPreLandMeasureService.class, TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE, null);
        List<List<String>> resultList = pluginProxy.callReplaceIfPresent(service -> service.getSaleStateColumns());
        if(resultList != null && resultList.size() > 0) {
            return resultList.get(0);
        }
        return fieldList;
    }

    @Override
    public String getBillNumber() {
        // Same value as TCEPT_PRE_LAND_MEASURE.
        return "tcept_pre_land_measure";
    }

    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, getBillNumber());
        // The bill is cloned together with its entry rows; clearing id makes the save insert a new
        // bill instead of overwriting the source.
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        newObj.set("id", null);
        newObj.set("version", newVersion);
        // A new bill number is drawn for the copy's organization, and status "A" lets the copy
        // pass the status check in reCalc.
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        // Only the first save result is reported, since exactly one object is saved.
        return ServiceResultUtils.returnResultHandler(save[0]);
    }

    @Override
    public boolean isSupportRecalc() {
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // The existence check runs first, so a missing bill returns the failure result below with
        // code "-1".
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            OperationResult operationResult = reCalc(billpk);
            if (operationResult != null) {
                // The reCalc result, including a status error, is turned into the desk's result
                // map.
                return AbstractDeskMeasureService.getResultMapFromOpRe(null, operationResult);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。", "PreLandMeasureService_1", "taxc-tcept", new Object[0]), null);
    }
}
