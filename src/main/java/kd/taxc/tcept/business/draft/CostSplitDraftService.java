/*
 * Builds, recalculates and stores a cost split working draft with two derived tables: a per-period
 * split table (fqj) and a per-type split table (fswyt) derived from it. calcCbftMxbAllByPk loads a
 * draft, reads its stored rate entries and calls calcCbftbFqj, which makes one row map per cost
 * item of levels 1 to 3 from cost adjustment data, the cost report, split rates and manual
 * adjustments. It then rolls level 3 into 2 and 2 into 1 and appends a total row. calcCbftbFswyt
 * multiplies each fqj row by four per-period rates. reCalcOne and saveFormDataToDraft flatten
 * these row maps into entry rows, one per period, check the total against the cost adjustment
 * draft, and save inside a transaction. Row maps share one layout: a field prefix plus a period
 * order 1..clearperiod, with suffix 0 holding the row total.
 */
package kd.taxc.tcept.business.draft;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.CostItemDataService;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 成本分摊底稿serv
 */
public class CostSplitDraftService implements AbstractDeskMeasureService {
    private static final Log LOGGER = LogFactory.getLog(CostSplitDraftService.class);
    public static final int STEP_NUM = 3;
    /**
     * Step status codes "1" to "3"; getPageFormByStep maps each to one of the three step forms
     * below, in the same order.
     */
    public static final String STATUS_STEP1 = "1";
    public static final String STATUS_STEP2 = "2";
    public static final String STATUS_STEP3 = "3";
    //手动调整 更新计算按钮名称
    public static final String MANUAL_INFO_CHANGE_KEY = "manualinfochange";
    //手动调整重载按钮标识
    public static final String RECALC_CHANGE_KEY = "recalcchange";
    /**
     * Form keys for the three steps: period rates, tax-type rates and the split table.
     */
    public static final String STEP_FORM1 = "tcept_cost_split_peri_rat";
    public static final String STEP_FORM2 = "tcept_cost_split_taxt_rat";
    public static final String STEP_FORM3 = "tcept_cost_split_table";

    /**
     * Entity key of the draft bill; every load, query, existence check and save in this class goes
     * through it.
     */
    public static final String TCEPT_COST_SPLIT_DRAFT = "tcept_cost_split_draft";
    /**
     * Table key passed to ManualAdjustDetailService when querying, deleting, copying or saving
     * manual adjustment records that belong to a draft.
     */
    public static final String ADJUST_DETAIL_TABLE = "tcept_cost_split_draft_entryentity2";
    /**
     * Sequence name passed to DBUtils.getLongId to give each fqj row, including the total row, a
     * fresh rowid on every calculation.
     */
    private static final String T_TCEPT_CBFTDG_FQJ_FT= "t_tcept_cbftdg_fqj_ft";
    public static final String ADJUST_CACHE_KEY = "AdjustRecordDto";
    /**
     * Page form key returned by getFormNumber.
     */
    public static final String TCEPT_COST_SPLIT_PAGE = "tcept_cost_split_page";

    /**
     * Returns null both for a null step and for any value other than "1", "2" or "3", so callers
     * must handle a missing form key.
     */
    public static String getPageFormByStep(String step) {
        if (step != null) {
            switch (step) {
                case STATUS_STEP1:
                    return STEP_FORM1;
                case STATUS_STEP2:
                    return STEP_FORM2;
                case STATUS_STEP3:
                    return STEP_FORM3;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * A null id, an id of 0 or an id with no stored row all give null. Only the billstatus column
     * is queried, so the bill's entries are never loaded here.
     */
    public static String getBillStatus(Long billId) {
        if (billId != null && billId != 0L) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCEPT_COST_SPLIT_DRAFT,"billstatus", new QFilter("id","=",billId).toArray());
            if (dynamicObject != null) {
                return dynamicObject.getString("billstatus");
            }
        }
        return null;
    }

    /**
     * 根据主键id获取草稿
     * @param bill_id
     * @return
     */
    public static DynamicObject getDraftDataByPk(String bill_id) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric id. loadSingle
        // returns the whole bill with all its entries.
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(bill_id), TCEPT_COST_SPLIT_DRAFT);
    }

    /**
     * 根据组织，项目，方案,版本号 获取草稿表
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @return
     */
    public static DynamicObject getDraftDataByUniKey(Long orgid, Long projectId, Long schemeId, String version) {
        // Looks the draft up by its four-part key: org, house project, scheme and version.
        // checkBeforeSave refuses to save a second draft with the same key, so at most one row is
        // expected. The id is queried first and the full bill loaded second, because queryOne
        // returns only plain columns without entry collections.
        QFilter org = new QFilter("org", "=", orgid);
        QFilter project = new QFilter("houseproject", "=", projectId);
        QFilter scheme = new QFilter("scheme", "=", schemeId);
        QFilter versionQF = new QFilter("version", "=", version);
        DynamicObject idRow = QueryServiceHelper.queryOne(TCEPT_COST_SPLIT_DRAFT, "id", new QFilter[]{org, project, scheme, versionQF});

        if (idRow != null) {
            return BusinessDataServiceHelper.loadSingle(idRow.get("id"), TCEPT_COST_SPLIT_DRAFT);
        }
        return null;
    }

    /**
     * 获取底稿表中指定成本项目的分期纳税类型分摊明细表
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @param costitemNumber
     * @return
     */
    public static Map<Object,Map<String,BigDecimal>> getPeriodTaxTypeSplitTableGroup(Long orgid, Long projectId, Long schemeId, String version, String costitemNumber) {
        // Keeps the entryentity3 rows whose cost item number equals costitemNumber and groups them
        // by period3 with the eight amount fields through CollectionTool. costitemNumber must not
        // be null, since equals is called on it. If no draft exists, an empty map is returned.
        DynamicObject draft = getDraftDataByUniKey(orgid, projectId, schemeId, version);
        if (draft != null) {
            DynamicObjectCollection entryentity = draft.getDynamicObjectCollection("entryentity3");
            List<DynamicObject> collect = entryentity.stream().filter(a -> costitemNumber.equals(a.getString("costitem3.number"))).collect(Collectors.toList());
            return CollectionTool.listGroupOnceGetOneToGroup(collect, "period3"
                    , "ptzztaxamount", "ptzznotaxamount", "fptzztaxamount", "fptzznotaxamount",
                    "qtlxfctaxamount", "qtlxfcnotaxamount", "fqsyttaxamount", "fqsytnotaxamount");
        }
        return new HashMap<>();
    }


    /**
     * 根据主键id获取草稿 分期比例信息
     * @param bill_id
     * @return
     */
    public static DynamicObjectCollection getDraftDataPeriodRateEntryByPk(String bill_id) {
        // Returns the stored period-rate entry. saveFormDataToDraft writes it as one row per split
        // line and per period, including a "00" row for column 0.
        DynamicObject draftDataByPk = getDraftDataByPk(bill_id);
        return draftDataByPk.getDynamicObjectCollection("entryentity");
    }


    /**
     * 根据期间编码获取字段后缀
     * @param period
     * @return
     */
    public static String getSuffixByPeriod(String period) {
        // "00" is the code of the total column and maps to suffix "0". Any other code maps to its
        // ClearPeriodEnum order, so a code whose order is 2 turns prefix ptzztaxamount into
        // ptzztaxamount2. An unknown code also falls back to "0".
        if ("00".equals(period)) {
            return "0";
        }
        ClearPeriodEnum byCode = ClearPeriodEnum.getByCode(period);
        return byCode == null ? "0" : byCode.getOrder().toString();
    }

    /**
     * 获取表中以映射字段前缀开头的字段名
     * @param costSplitFieldMappingEnum
     * @param dynamicObject
     * @return
     */
    private static List<String> getSubGroupSuffix(CostSplitFieldMappingEnum costSplitFieldMappingEnum, DynamicObject dynamicObject) {
        String formFieldKeyPreffix = costSplitFieldMappingEnum.getFormFieldKeyPreffix();
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        List<String> groupS = properties.stream().filter(property -> {
            return property.getName().startsWith(formFieldKeyPreffix);
        }).map(a -> a.getName()).collect(Collectors.toList());
        return groupS;
    }

    /**
     * 将底稿表中的明细 复制到页面上
     *
     * @param showEntry   对应当前过程的显示分录
     * @param dbRows      从数据库中查询出来的行
     * @param dbRowGroupField
     * @param subGroupField
     * @param mappingEnums 页面字段和底稿表字段的映射
     * @param consumer    补充数据的处理 第一个参数为 showEntry的行 第二个参数为 数据库中查询出来的行
     */
    public static void paddingDataDbToForm(DynamicObjectCollection showEntry
            , DynamicObjectCollection dbRows
            , String dbRowGroupField
            , String subGroupField
            , List<CostSplitFieldMappingEnum> mappingEnums
            , BiConsumer<DynamicObject, DynamicObject> consumer) {
        //首先将所有的枚举信息根据 是否直接映射进行分组
        Map<Boolean, List<CostSplitFieldMappingEnum>> mappingEnumsGroup = mappingEnums.stream().collect(Collectors.groupingBy(a -> a.isDirectMap()));
        //将按照一行一行 的行分组
        //排序是为了保证每个行的顺序不变 seq
        Map<String, List<DynamicObject>> dbRowGroups = dbRows.stream().collect(Collectors.groupingBy(a -> a.get("seq") + "_" + a.get(dbRowGroupField)));
        //从外至内的 添加页面显示数据
        ArrayList<String> sortKeys = getSortKeys(dbRowGroups.keySet());
        // Database rows are grouped by the key seq + "_" + the group field, for example "3_123".
        // Rows that share both values therefore become one form row. getSortKeys orders the groups
        // by seq so the form keeps the stored line order.
        for (String key : sortKeys) {
            // 一条数据库中的数据
            List<DynamicObject> value = dbRowGroups.get(key);
            // Exactly one form row is added per group key. Its seq is copied from the group's
            // first database row.
            DynamicObject addNew = showEntry.addNew();
            //根据直接映射字段将信息转换到addNew中
            List<CostSplitFieldMappingEnum> directMappingFields = mappingEnumsGroup.get(Boolean.TRUE);
            //不需要遍历一行中的所有数据 只需要取第一个对象即可
            DynamicObject rowDynamicObject = value.get(0);
            /**
             * 序号字段信息
             */
            addNew.set("seq", rowDynamicObject.get("seq"));

            //直接映射
            for (CostSplitFieldMappingEnum directMappingField : directMappingFields) {
                //存在于数据实体范围内 才可以进行转换
                if (addNew.containsProperty(directMappingField.getFormFieldKeyPreffix())) {
                    // A direct-mapped field is read from the group's first row into the form field
                    // named by the prefix alone, with no period suffix. Fields the form entity
                    // lacks are skipped.
                    addNew.set(directMappingField.getFormFieldKeyPreffix(), rowDynamicObject.get(directMappingField.getBillFieldKey()));
                }
            }
            //对于其中 隐藏 关键字段 不是直接转换的字段进行处理
            if (consumer != null) {
                // The consumer runs after direct mapping and before the per-period fields. It can
                // override direct values, but anything it sets on a per-period field is replaced
                // if that period has a row.
                consumer.accept(addNew, rowDynamicObject);
            }
            // Non-direct fields exist once per period on the form. The group's rows are split by
            // subGroupField, and each prefix is written once for every period present.
            List<CostSplitFieldMappingEnum> notDirectMappingFields = mappingEnumsGroup.get(Boolean.FALSE);
            if (notDirectMappingFields != null && notDirectMappingFields.size() > 0) {
                //将所有当前行的信息根据期间 分类
                Map<Object, List<DynamicObject>> subGroup = value.stream().collect(Collectors.groupingBy(a -> a.get(subGroupField)));
                // For each non-direct prefix, each period subgroup supplies one value, and the
                // first row wins when a period has several. For example, prefix fptzznotaxamount
                // with the period whose order is 3 writes fptzznotaxamount3, and the "00" rows
                // write fptzznotaxamount0.
                for (CostSplitFieldMappingEnum notDirectMappingField : notDirectMappingFields) {
                    //遍历当前的字典 是否存在 非直接关联的字段
                    for (Map.Entry<Object, List<DynamicObject>> subGroupEntry : subGroup.entrySet()) {
                        //一个周期内的 只有一条数据 如果存在多条 则取得第一条
                        DynamicObject subDynamicObject = subGroupEntry.getValue().get(0);
                        //字段前缀 加 期间后缀 得到对应的表单字段 如 ptzztaxamount0
                        String suffix = getSuffixByPeriod((String) subGroupEntry.getKey());
                        String formField = notDirectMappingField.getFormFieldKeyPreffix() + suffix;
                        // A period with no matching form column, for example one beyond the form's
                        // period count, is dropped without error.
                        if (addNew.containsProperty(formField)) {
                            addNew.set(formField, subDynamicObject.get(notDirectMappingField.getBillFieldKey()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 按seq排序分组key
     * @param keyset
     * @return
     */
    private static ArrayList<String> getSortKeys(Set<String> keyset) {
        // Only the part before the first underscore is parsed as an Integer, so seq must be
        // numeric; a key such as "null_5" throws NumberFormatException. The sort is numeric, so
        // "9_7" comes before "10_5", which plain string order would reverse. Keys with equal seq
        // keep the set's iteration order, because List.sort is stable.
        ArrayList<String> keys = new ArrayList<>(keyset);
        keys.sort((s,v)->{
            Integer seq1 = Integer.valueOf(s.split("_")[0]);
            Integer seq2 = Integer.valueOf(v.split("_")[0]);
            return seq1.compareTo(seq2);
        });
        return keys;
    }



    /**
     * Builds the fqj table for one draft key. Period amounts come from either the same-level
     * branch or the other branch, chosen by the scheme setting. Levels are then rolled up and the
     * total row appended. bizid is not read here; the manual adjustments come only from
     * adjustRecordDtos.
     */
    public static List<Map<String, Object>> calcCbftbFqj(int clearperiod, Long orgid, Long projectId, Long scheme
            , String version, Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap
            , Boolean removeManualAdjustData
            , Object bizid
            , List<AdjustRecordDto> adjustRecordDtos) {
        // Holds one row map per cost item with keys costitem, rowid, costitemname, parentid,
        // level, lastlevel and taxamount0..n / notaxamount0..n.
        List<Map<String, Object>> result = new ArrayList<>();
        // These two names are the bizfield values that a manual adjustment key must carry to
        // change the tax-inclusive or the tax-exclusive amount.
        List<String> changeFields = Arrays.asList("notaxamount", "taxamount");
        //当前项目 方案 版本的所有清算调整类型且为实体数据的数据
        List<Map<String, Object>> stxsTzEntryData = CostAdjustDraftService.getStxsTzEntryData(orgid, projectId, scheme, version);
        // Adjustment rows are indexed as costitem id, then clearterm period code. A lookup for
        // item 5 in a given period is stxsGroup.get(5L).get(code). Both keys must be non-null,
        // because Collectors.groupingBy rejects null keys.
        Map<Long, Map<String, List<Map<String, Object>>>> stxsGroup = listGroupTwice(stxsTzEntryData, "costitem", "clearterm");
        List<Map<String, Object>> cbsgTzEntryData = CostAdjustDraftService.getCbsgTzEntryData(orgid, projectId, scheme, version);
        // The carried-over cost rows are keyed by costitem1 and cast to Long; the branches sum
        // each list and spread the total by period rate.
        Map<Long, List<Map<String, Object>>> cbsgTzGroup = cbsgTzEntryData.stream().collect(Collectors.groupingBy(a -> (Long) a.get("costitem1")));
        //如果忽略手动调整数据 使用空map
        Map<String, List<AdjustRecordDto>> adjustDetailMap = removeManualAdjustData ? new HashMap<>() : getAdjustDetailMap(adjustRecordDtos);
        //对于是否同级清缴方式 分类计算
        Boolean sameclearofcost = SchemaDataService.querySchemeSameclearofcost(scheme);
        // When the scheme uses the same clearance level, the period amounts are taken from the
        // cost report's own period rows. Otherwise the cost adjustment totals are spread over the
        // periods by the split rates.
        if (sameclearofcost) {
            calcFqjForSame(clearperiod, orgid, projectId, scheme, version, cbxmFqjFtblMap, result, stxsGroup, cbsgTzGroup, adjustDetailMap, changeFields);
        } else {
            calcFqjForNoSame(clearperiod, orgid, projectId, scheme, version, cbxmFqjFtblMap, result, stxsGroup, cbsgTzGroup, adjustDetailMap, changeFields);
        }
        //三级累加到二级
        accumulateFqjFtbByLevel(result, 3, 2, clearperiod);
        //二级累加到一级
        accumulateFqjFtbByLevel(result, 2, 1, clearperiod);
        // The total row is appended only after both roll-ups. Its sum over level-1 rows then
        // already includes the level-2 and level-3 amounts. The row carries no level key, and
        // accumulateFqjFtbByLevel unboxes every row's level.
        calcHjRow(result, clearperiod);
        return result;
    }

    /**
     * 依据科目等级在名称前添加 tab数量
     * @param name
     * @param level
     * @return
     */
    public static Object formatCostItemName(String name, int level) {
        // Each level above 1 adds one leading tab, so "Land" at level 3 becomes two tabs followed
        // by "Land". Only level-1 names stay unprefixed. reCalcOne compares names against the
        // CostItemDataService constants, so it can match only those level-1 rows.
        if (level > 1) {
            for (int i = 0; i < level - 1; i++) {
                name = "\t" + name;
            }
        }
        return name;
    }

    /**
     * 对于没有选择同级清缴方式的情况
     * @param clearperiod
     * @param orgid
     * @param projectId
     * @param scheme
     * @param version
     * @param cbxmFqjFtblMap
     * @param result
     * @param stxsGroup
     * @param cbsgTzGroup
     * @param adjustDetailMap
     * @param changeFields
     */
    private static void calcFqjForNoSame(int clearperiod, Long orgid, Long projectId, Long scheme, String version
            , Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap
            , List<Map<String, Object>> result
            , Map<Long, Map<String, List<Map<String, Object>>>> stxsGroup
            , Map<Long, List<Map<String, Object>>> cbsgTzGroup
            , Map<String, List<AdjustRecordDto>> adjustDetailMap, List<String> changeFields) {
        //所有的成本调整
        List<Map<String, Object>> cbHjEntryData = CostAdjustDraftService.getCbHjEntryData(orgid, projectId, scheme, version);
        //可能存在key重复的情况 取第一个
        Map<Long, Map<String, Object>> cbtzmap = cbHjEntryData.stream().collect(Collectors.toMap(a -> {
            // A summary row with no cost item is filed under key 0L, the same id the total row
            // uses.
            DynamicObject costItem = (DynamicObject) a.get("costitem2");
            return costItem != null ? costItem.getLong("id") : 0L;
        }, v -> v, (m, n) -> {
            return m;
        }));
        // Cost item ids that count as last level for this draft key. Only these rows take manual
        // adjustments, because their parents are rebuilt from them by the roll-up.
        Set<Object> lastLevelCostItemIdsByUniq = CostReportDataService.getLastLevelCostItemIdsByUniq(orgid, projectId, scheme, version);
        // The cost items come from the cost report template of this draft key; they fix which rows
        // the table has and in what order.
        List<DynamicObject> dynamicObjectList = CostReportDataService.queryCostItemOfTplByReport(orgid, projectId, scheme, version);
        for (DynamicObject costitemObj : dynamicObjectList) {
            // Only levels 1 to 3 become rows. This matches the 3→2→1 roll-up and the level < 4
            // filter in isChangedCostItem, so deeper items never appear.
            if (costitemObj != null && costitemObj.getInt("level") < 4) {
                Long costitemid = costitemObj.getLong("id");
                // A cost item with no summary row gets an empty map, and its tzqhsje and tzqbhsje
                // totals below default to zero.
                Map<String, Object> cbHjEntryDatum = cbtzmap.getOrDefault(costitemid, new HashMap<>());
                Map<String, Object> rowMap = new HashMap<>(32);
                rowMap.put("costitem",costitemid);
                // A new rowid is drawn on every calculation, so rowids of an earlier save are not
                // kept.
                rowMap.put("rowid", DBUtils.getLongId(T_TCEPT_CBFTDG_FQJ_FT));
                // 判断是否最后一级
                Boolean lastLevel = Boolean.FALSE;
                if (costitemObj != null) {
                    int level = costitemObj.getInt("level");
                    rowMap.put("costitemname", formatCostItemName(costitemObj.getString("name"), level));
                    rowMap.put("parentid", costitemObj.get("parent.id"));
                    lastLevel = lastLevelCostItemIdsByUniq.contains(costitemid);
                    rowMap.put("level", level);
                    rowMap.put("lastlevel", lastLevel);
                }
                /**
                 * 属于结转的成本的金额 单独获取
                 */
                //数量应该只有一个 但是为了防止 返回空对象做一下处理
                BigDecimal sgtzTaxamountTotal = BigDecimal.ZERO;
                BigDecimal sgtzNotaxamountTotal = BigDecimal.ZERO;
                // The carried-over cost is summed over all rows of the item, for both the
                // tax-inclusive and the tax-exclusive amount. Each period then takes its share by
                // rate.
                List<Map<String, Object>> sgtzList = cbsgTzGroup.get(costitemid);
                if (sgtzList != null) {
                    for (Map<String, Object> sgtz : sgtzList) {
                        sgtzTaxamountTotal = sgtzTaxamountTotal.add((BigDecimal) sgtz.get("sgtzzhsje1"));
                        sgtzNotaxamountTotal = sgtzNotaxamountTotal.add((BigDecimal) sgtz.get("sgtzzbhsje1"));
                    }
                }
                // The rates are keyed by period order as a string, "1" to "n", as built by
                // getCbxmFqjFtblFromDb. An item without rates gets no spread amounts at all.
                Map<String, BigDecimal> splitRate = cbxmFqjFtblMap.get(costitemid);
                // The summary totals before adjustment are not period-specific; they reach the
                // periods only through the rates below.
                BigDecimal cbhjTaxamountTotal = (BigDecimal) cbHjEntryDatum.getOrDefault("tzqhsje", BigDecimal.ZERO);
                BigDecimal cbhjNotaxamountTotal = (BigDecimal) cbHjEntryDatum.getOrDefault("tzqbhsje", BigDecimal.ZERO);
                // Each period order from 1 to clearperiod must have a ClearPeriodEnum constant,
                // because its code is read without a null check.
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal taxamount = BigDecimal.ZERO;
                    BigDecimal notaxamount = BigDecimal.ZERO;
                    ClearPeriodEnum periodEnum = ClearPeriodEnum.getByOrder(i);
                    String code = periodEnum.getCode();
                    //当前期间发生额
                    Map<String, List<Map<String, Object>>> stxsItemGroup = stxsGroup.get(costitemid);
                    // All same-item rows of this period are summed, tax-inclusive and
                    // tax-exclusive separately.
                    if (stxsItemGroup != null) {
                        if (stxsItemGroup.get(code) != null) {
                            List<Map<String, Object>> stxsList = stxsItemGroup.get(code);
                            //同一成本项目 一个期间 可能有多条数据 所以需要求和
                            BigDecimal sgtzzhsje = stxsList.stream().map(a -> (BigDecimal) a.get("sgtzzhsje")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            BigDecimal sgtzzbhsje = stxsList.stream().map(a -> (BigDecimal) a.get("sgtzzbhsje")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            taxamount = taxamount.add(sgtzzhsje);
                            notaxamount = notaxamount.add(sgtzzbhsje);
                        }
                    }
                    //根据对应的额 乘以 比例
                    if (splitRate != null) {
                        // Worked example for period 2 with rate 0.4: period adjustments 50,
                        // carried-over total 200 and summary total 1000 give taxamount2 = 50 + 200
                        // × 0.4 + 1000 × 0.4 = 530. A period with no rate keeps only its own
                        // adjustments.
                        if (splitRate.get("" + i) != null) {
                            BigDecimal rate = splitRate.get("" + i);
                            taxamount = taxamount.add(sgtzTaxamountTotal.multiply(rate));
                            notaxamount = notaxamount.add(sgtzNotaxamountTotal.multiply(rate));

                            //成本调整的按照比例汇总计算到 季度分摊表中
                            taxamount = taxamount.add(cbhjTaxamountTotal.multiply(rate));
                            notaxamount = notaxamount.add(cbhjNotaxamountTotal.multiply(rate));
                        }
                    }
                    //考虑手动调整 有调整数值
                    //当前等于最后一级才使用调整值

                    if (lastLevel) {
                        for (String changeField : changeFields) {
                            // The key is the cost item id, the field name and the period code
                            // joined with no separator, for example "123taxamount" + code. It must
                            // match the keys built by getAdjustDetailMap. Only the first record
                            // under a key is used.
                            String key = costitemid.toString() + changeField + code;
                            if (adjustDetailMap.containsKey(key)) {
                                AdjustRecordDto changeData = adjustDetailMap.get(key).get(0);
                                String adjustvalue = changeData.getAdjustvalue();
                                // The adjusted value is added to the computed amount as a
                                // difference, not put in its place.
                                BigDecimal changeAmount = ManualAdjustDetailService.convertBigDecimal(adjustvalue);
                                if ("notaxamount".equals(changeField)) {
                                    notaxamount = notaxamount.add(changeAmount);
                                } else if ("taxamount".equals(changeField)) {
                                    taxamount = taxamount.add(changeAmount);
                                }
                            }
                        }
                    }

                    // The period amounts go under taxamount{i} and notaxamount{i}. calcHjColumn
                    // then writes their sum into suffix 0.
                    rowMap.put("taxamount" + i, taxamount);
                    rowMap.put("notaxamount" + i, notaxamount);
                }
                calcHjColumn(rowMap, "taxamount", 0, clearperiod);
                calcHjColumn(rowMap, "notaxamount", 0, clearperiod);
                result.add(rowMap);
            }
        }
    }

    /**
     * 计算同级清缴方式
     * @param clearperiod
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @param cbxmFqjFtblMap
     * @param result
     * @param stxsGroup
     * @param cbsgTzGroup
     * @param adjustDetailMap
     * @param changeFields
     */
    private static void calcFqjForSame(int clearperiod, Long orgid, Long projectId, Long schemeId, String version
            , Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap
            , List<Map<String, Object>> result
            , Map<Long, Map<String, List<Map<String, Object>>>> stxsGroup
            , Map<Long, List<Map<String, Object>>> cbsgTzGroup
            , Map<String, List<AdjustRecordDto>> adjustDetailMap, List<String> changeFields) {
        //同级清缴方式 取成本报表的各期数据
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(orgid, projectId, schemeId, version);
        // With no cost report, no item rows are added, and calcCbftbFqj ends up with only the
        // total row.
        if (costReport != null) {
            DynamicObjectCollection entryentity = costReport.getDynamicObjectCollection("entryentity");
            // The report rows are indexed as cost item id, then periodnum as a string. The string
            // form matches the loop index "" + i below. When two rows share an item and periodnum,
            // the later one wins.
            Map<Long, Map<String, DynamicObject>> costReportsPeriodData = new HashMap<>(32);
            for (DynamicObject dynamicObject : entryentity) {
                Long costitemId = (Long) dynamicObject.get("costitem.id");
                Map<String, DynamicObject> periodDataMap = costReportsPeriodData.getOrDefault(costitemId, new HashMap<>());
                String periodcount = dynamicObject.getInt("periodnum") + "";
                periodDataMap.put(periodcount, dynamicObject);
                costReportsPeriodData.put(costitemId, periodDataMap);
            }
            // The rows follow this report's template cost items, the same set isChangedCostItem
            // compares against.
            Object costreporttplid = costReport.get("costreporttpl.id");
            List<DynamicObject> costItems = CostReportDataService.queryCostreportTplCostItems(costreporttplid);
            Set<Object> lastLevelCostItemIdsByUniq = CostReportDataService.getLastLevelCostItemIdsByUniq(orgid, projectId, schemeId, version);
            for (DynamicObject cbbbitem : costItems) {
                int level = cbbbitem.getInt("level");
                // Only levels 1 to 3 are kept, as in the other branch.
                if (level < 4) {
                    Long costitemid = cbbbitem.getLong("id");
                    //判断依据是 是否包含于下级set中
                    Boolean lastLevel = lastLevelCostItemIdsByUniq.contains(costitemid);
                    Map<String, Object> rowMap = new HashMap<>(32);
                    rowMap.put("costitem", costitemid);
                    rowMap.put("rowid", DBUtils.getLongId(T_TCEPT_CBFTDG_FQJ_FT));
                    rowMap.put("level", level);
                    rowMap.put("lastlevel", lastLevel);
                    rowMap.put("costitemname", formatCostItemName(cbbbitem.getString("name"), level));
                    rowMap.put("parentid", cbbbitem.get("parent.id"));
                    /**
                     * 属于结转的成本的金额 单独获取
                     */
                    //数量应该只有一个 但是为了防止 返回空对象做一下处理
                    BigDecimal sgtzTaxamountTotal = BigDecimal.ZERO;
                    BigDecimal sgtzNotaxamountTotal = BigDecimal.ZERO;
                    List<Map<String, Object>> sgtzList = cbsgTzGroup.get(costitemid);
                    if (sgtzList != null) {
                        for (Map<String, Object> sgtz : sgtzList) {
                            sgtzTaxamountTotal = sgtzTaxamountTotal.add((BigDecimal) sgtz.get("sgtzzhsje1"));
                            sgtzNotaxamountTotal = sgtzNotaxamountTotal.add((BigDecimal) sgtz.get("sgtzzbhsje1"));
                        }
                    }
                    for (int i = 1; i <= clearperiod; i++) {
                        BigDecimal taxamount = BigDecimal.ZERO;
                        BigDecimal notaxamount = BigDecimal.ZERO;
                        //对于拿过来的数值直接相加即可
                        ClearPeriodEnum periodEnum = ClearPeriodEnum.getByOrder(i);
                        String code = periodEnum.getCode();
                        // The report's period row replaces the zero starting values. Its "amount"
                        // field is the tax-exclusive value. An item or period with no report row
                        // stays at zero before adjustments.
                        if (costReportsPeriodData.containsKey(costitemid)) {
                            DynamicObject row = costReportsPeriodData.get(costitemid).get("" + i);
                            if (row != null) {
                                taxamount = row.getBigDecimal("taxamount");
                                notaxamount = row.getBigDecimal("amount");
                            }
                        }

                        //当前期间发生额
                        Map<String, List<Map<String, Object>>> stxsItemGroup = stxsGroup.get(costitemid);
                        // The same-period adjustment rows are added on top of the report amounts.
                        if (stxsItemGroup != null) {
                            if (stxsItemGroup.get(code) != null) {
                                List<Map<String, Object>> stxsList = stxsItemGroup.get(code);
                                //同一成本项目 一个期间 可能有多条数据 所以需要求和
                                BigDecimal sgtzzhsje = stxsList.stream().map(a -> (BigDecimal) a.get("sgtzzhsje")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                BigDecimal sgtzzbhsje = stxsList.stream().map(a -> (BigDecimal) a.get("sgtzzbhsje")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                taxamount = taxamount.add(sgtzzhsje);
                                notaxamount = notaxamount.add(sgtzzbhsje);
                            }
                        }

                        //根据对应的额 乘以 比例
                        Map<String, BigDecimal> splitRate = cbxmFqjFtblMap.get(costitemid);
                        // Only the carried-over cost is spread here; the summary totals are not
                        // added, because the report already supplies period amounts. Example:
                        // report tax 300, adjustments 20, carried-over 100 at rate 0.5 give 300 +
                        // 20 + 50 = 370.
                        if (splitRate != null) {
                            if (splitRate.get("" + i) != null) {
                                BigDecimal rate = splitRate.get("" + i);
                                taxamount = taxamount.add(sgtzTaxamountTotal.multiply(rate));
                                notaxamount = notaxamount.add(sgtzNotaxamountTotal.multiply(rate));
                            }
                        }

                        //考虑手动调整 有调整数值
                        //当前等于最后一级才使用调整值

                        if (lastLevel) {
                            // Manual adjustments apply to last-level items only, keyed as in the
                            // other branch, and are added as differences.
                            for (String changeField : changeFields) {
                                String key = costitemid.toString() + changeField + code;
                                if (adjustDetailMap.containsKey(key)) {
                                    AdjustRecordDto changeData = adjustDetailMap.get(key).get(0);
                                    String adjustvalue = changeData.getAdjustvalue();
                                    BigDecimal changeAmount = ManualAdjustDetailService.convertBigDecimal(adjustvalue);
                                    if ("notaxamount".equals(changeField)) {
                                        notaxamount = notaxamount.add(changeAmount);
                                    } else if ("taxamount".equals(changeField)) {
                                        taxamount = taxamount.add(changeAmount);
                                    }
                                }
                            }
                        }
                        rowMap.put("taxamount" + i, taxamount);
                        rowMap.put("notaxamount" + i, notaxamount);
                    }
                    // Column 0 of each row becomes the sum of its period columns, before any
                    // roll-up replaces parent values.
                    calcHjColumn(rowMap, "taxamount", 0, clearperiod);
                    calcHjColumn(rowMap, "notaxamount", 0, clearperiod);
                    result.add(rowMap);
                }
            }
        }
    }


    /**
     * 基于当前层 向上累加到指定层
     * @param dataMap
     * @param from
     * @param to
     *
     */
    private static void accumulateFswytFtbByLevel(List<Map<String, Object>> dataMap, int from, int to, int clearperiod) {
        // Children of level from are grouped by parentid and matched against the parent's
        // costitem1. Only columns 1 to clearperiod are summed, because these rows have no column
        // 0. Parents with children get their splits replaced by the children's sums.
        Map<Object, List<Map<String, Object>>> parentidMap = dataMap.stream().filter(a -> ((int) a.get("level")) == from).collect(Collectors.groupingBy(a -> a.get("parentid")));
        // These are the eight amount prefixes, each present once per period order on a row.
        List<String> fields = getFswytFtbFieldPrefix();
        for (Map<String, Object> rowMap : dataMap) {
            int level = (int) rowMap.get("level");
            if (level == to) {
                Object key = rowMap.get("costitem1");
                List<Map<String, Object>> maps = parentidMap.get(key);
                if (maps != null) {
                    // Example: two level-3 children with ptzztaxamount1 of 10 and 15 set their
                    // level-2 parent's ptzztaxamount1 to 25, whatever the parent computed for
                    // itself.
                    for (int i = 1; i <= clearperiod; i++) {
                        for (String field : fields) {
                            BigDecimal fieldTotal = BigDecimal.ZERO;
                            for (Map<String, Object> map : maps) {
                                fieldTotal = fieldTotal.add((BigDecimal) map.get(field + i));
                            }
                            rowMap.put(field + i, fieldTotal);
                        }
                    }
                }
            }
        }
    }


    /**
     * 基于当前层 向上累加到指定层
     * @param dataMap
     * @param from
     * @param to
     */
    private static void accumulateFqjFtbByLevel(List<Map<String, Object>> dataMap, int from, int to, int clearperiod) {
        // Children of level from are grouped by parentid and matched against the costitem of each
        // row at level to.
        Map<Object, List<Map<String, Object>>> parentidMap = dataMap.stream().filter(a -> ((int) a.get("level")) == from).collect(Collectors.groupingBy(a -> a.get("parentid")));
        // A row at level to whose costitem matches no child's parentid keeps its own computed
        // amounts. One with children has them overwritten, not added to.
        for (Map<String, Object> rowMap : dataMap) {
            int level = (int) rowMap.get("level");
            if (level == to) {
                Object key = rowMap.get("costitem");
                List<Map<String, Object>> maps = parentidMap.get(key);
                if (maps != null) {
                    //从第0期(合计列)累加至最后一期
                    for (int i = 0; i <= clearperiod; i++) {
                        // Column 0 is included, so a parent's total matches its summed periods.
                        // Example: children with taxamount0 of 100 and 50 give the parent 150,
                        // even if its own figure was 140.
                        BigDecimal taxamount = BigDecimal.ZERO;
                        BigDecimal notaxamount = BigDecimal.ZERO;
                        for (Map<String, Object> map : maps) {
                            taxamount = taxamount.add((BigDecimal) map.get("taxamount" + i));
                            notaxamount = notaxamount.add((BigDecimal) map.get("notaxamount" + i));
                        }
                        rowMap.put("taxamount" + i, taxamount);
                        rowMap.put("notaxamount" + i, notaxamount);
                    }
                }
            }
        }
    }

    /**
     * 计算合计行
     * @param noHjRowDatas
     */
    private static void calcHjRow(List<Map<String, Object>> noHjRowDatas, int clearperiod) {
        // The total row gets cost item 0L, a fresh rowid, lastlevel true and no level or parentid.
        // calcCbftbFswyt and reCalcOne recognise it by the 0 id.
        Map hjRowMap = new HashMap<>();
        //合计行的成本项目使用long的0
        hjRowMap.put("costitem", 0L);
        // The row label is loaded from the taxc-tcept resource bundle so it follows the user's
        // language.
        hjRowMap.put("costitemname", ResManager.loadKDString("合计", "CostSplitDraftService_0", "taxc-tcept", new Object[0]));
        hjRowMap.put("lastlevel", Boolean.TRUE);
        hjRowMap.put("rowid", DBUtils.getLongId(T_TCEPT_CBFTDG_FQJ_FT));
        // Only level-1 rows are summed, because they already carry their children's amounts after
        // the roll-up. With no level-1 rows the period keys are never set, and only a zero column
        // 0 is written.
        for (Map<String, Object> map : noHjRowDatas) {
            int level = (int) map.get("level");
            //只累加一级科目
            if (level == 1) {
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal taxamount = (BigDecimal) map.get("taxamount" + i);
                    BigDecimal notaxamount = (BigDecimal) map.get("notaxamount" + i);

                    BigDecimal hjrowtaxamount = (BigDecimal) hjRowMap.getOrDefault("taxamount" + i, BigDecimal.ZERO);
                    BigDecimal hjrownotaxamount = (BigDecimal) hjRowMap.getOrDefault("notaxamount" + i, BigDecimal.ZERO);

                    hjRowMap.put("taxamount" + i, hjrowtaxamount.add(taxamount));
                    hjRowMap.put("notaxamount" + i, hjrownotaxamount.add(notaxamount));
                }
            }
        }
        // Column 0 of the total row is filled last, from the period sums just built.
        calcHjColumn(hjRowMap, "taxamount", 0, clearperiod);
        calcHjColumn(hjRowMap, "notaxamount", 0, clearperiod);
        noHjRowDatas.add(hjRowMap);
    }

    /**
     * 计算合计列
     * @param hjRowMap
     * @param columnKey
     * @param hjSuffix
     */
    private static void calcHjColumn(Map<String, Object> hjRowMap, String columnKey, int hjSuffix, int clearperiod) {
        // Missing period keys count as zero. Example with clearperiod 3 and values 10, 20 and 30:
        // column 0 becomes 60, overwriting whatever was there.
        BigDecimal hjAmount = BigDecimal.ZERO;
        for (int period = 1; period <= clearperiod; period++) {
            BigDecimal amount = (BigDecimal) hjRowMap.getOrDefault(columnKey + period, BigDecimal.ZERO);
            hjAmount = hjAmount.add(amount);
        }
        hjRowMap.put(columnKey + hjSuffix, hjAmount);
    }

    /**
     * 删除调整表中的数据
     * @param bizid
     */
    public static int deleteAdjustDetails(Object bizid) {
        // A null biz id deletes nothing and returns 0. Otherwise the count from
        // ManualAdjustDetailService is returned.
        if (bizid != null) {
            return ManualAdjustDetailService.deleteDataByBiz(ADJUST_DETAIL_TABLE, bizid);
        }
        return 0;
    }

    /**
     * table:被调整的对象table
     * bizid:关联的主表主键id
     * subbizid:关联的被调整对象的id
     * bizfield:字段key
     */
    private static Map<String, List<DynamicObject>> getAdjustDetailMap(Boolean removeManualAdjustData, Object bizid) {
        //查询被调整的具体数据 bizid为主表id
        DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, bizid);
        //如果忽略手动调整数据 返回空map
        return removeManualAdjustData ? new HashMap<>() : adjustDetail.stream().collect(Collectors.groupingBy(a -> a.getLong("subbizid") + a.getString("bizfield") + a.getString("convertkey")));
    }

    /**
     * 按调整对象、字段和期间分组
     * @param adjustDetail
     * @return
     */
    private static Map<String, List<AdjustRecordDto>> getAdjustDetailMap(List<AdjustRecordDto> adjustDetail) {
        // Records are grouped by subbizid + bizfield + convertkey, joined with no separator. For
        // an adjustment to apply in the fqj calculation, this must equal cost item id + field name
        // + period code.
        return adjustDetail.stream().collect(Collectors.groupingBy(a -> a.getSubbizid() + a.getBizfield() + a.getConvertkey()));
    }


    /**
     * Builds the fswyt table from a finished fqj table: one row per fqj row except the total (cost
     * item 0), then a roll-up and a total row of its own. Keys carry a "1" suffix (costitem1,
     * rowid1, costitemname1), and amounts exist only for periods 1..clearperiod, with no column 0.
     */
    public static List<Map<String, Object>> calcCbftbFswyt(int clearperiod, Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl
            , List<Map<String, Object>> fqjTable) {
        List<Map<String, Object>> result = new ArrayList<>(64);
        for (Map<String, Object> fqjRowMap : fqjTable) {
            Long costitemid = (Long) fqjRowMap.get("costitem");
            Integer level = (Integer) fqjRowMap.get("level");
            //不考虑0 0为合计
            if (costitemid != null && !costitemid.equals(0L)) {
                // Each row holds eight prefixes times the period count, plus its id, name and tree
                // fields.
                Map<String, Object> rowMap = new HashMap<>(128);
                Object costitemname = fqjRowMap.get("costitemname");
                rowMap.put("costitem1", costitemid);
                // These rowids come from a separate sequence from the fqj rows.
                rowMap.put("rowid1", DBUtils.getLongId("t_tcept_cbftdg_fwyt_ft"));
                rowMap.put("costitemname1", costitemname);
                rowMap.put("level", level);
                rowMap.put("parentid", fqjRowMap.get("parentid"));
                // Per period order, the rate row of entryentity1 carries splitrate1 to splitrate4,
                // as built by getCbxmFswytFtbl.
                Map<String, DynamicObject> periodRateObj = cbxmFswytFtbl.get(costitemid);
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal taxamount = (BigDecimal) fqjRowMap.get("taxamount" + i);
                    BigDecimal notaxamount = (BigDecimal) fqjRowMap.get("notaxamount" + i);
                    BigDecimal ptzztaxamount = BigDecimal.ZERO;
                    BigDecimal fptzztaxamount = BigDecimal.ZERO;
                    BigDecimal qtlxfctaxamount = BigDecimal.ZERO;
                    BigDecimal fqsyttaxamount = BigDecimal.ZERO;
                    BigDecimal ptzznotaxamount = BigDecimal.ZERO;
                    BigDecimal fptzznotaxamount = BigDecimal.ZERO;
                    BigDecimal qtlxfcnotaxamount = BigDecimal.ZERO;
                    BigDecimal fqsytnotaxamount = BigDecimal.ZERO;
                    // Example with a tax-inclusive amount of 1000 and rates 0.6, 0.3, 0.1 and 0:
                    // ptzz 600, fptzz 300, qtlxfc 100, fqsyt 0. With no rate row for the item or
                    // period, all eight values stay zero.
                    if (periodRateObj != null) {
                        if (periodRateObj.get("" + i) != null) {
                            DynamicObject rateObj = periodRateObj.get("" + i);
                            ptzztaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate1"));
                            fptzztaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate2"));
                            qtlxfctaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate3"));
                            fqsyttaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate4"));

                            ptzznotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate1"));
                            fptzznotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate2"));
                            qtlxfcnotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate3"));
                            fqsytnotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate4"));
                        }
                    }
                    rowMap.put("ptzztaxamount" + i, ptzztaxamount);
                    rowMap.put("ptzznotaxamount" + i, ptzznotaxamount);
                    rowMap.put("fptzztaxamount" + i, fptzztaxamount);
                    rowMap.put("fptzznotaxamount" + i, fptzznotaxamount);
                    rowMap.put("qtlxfctaxamount" + i, qtlxfctaxamount);
                    rowMap.put("qtlxfcnotaxamount" + i, qtlxfcnotaxamount);
                    rowMap.put("fqsyttaxamount" + i, fqsyttaxamount);
                    rowMap.put("fqsytnotaxamount" + i, fqsytnotaxamount);
                }
                result.add(rowMap);
            }
        }
        //三级累加到二级
        accumulateFswytFtbByLevel(result, 3, 2, clearperiod);
        //二级累加到一级
        accumulateFswytFtbByLevel(result, 2, 1, clearperiod);
        // This total row also has cost item 0L and no level. It is added only after the two
        // roll-ups, which unbox each row's level.
        Map<String, Object> hjRowMap = new HashMap<>();
        hjRowMap.put("costitem1", 0L);
        hjRowMap.put("costitemname1", ResManager.loadKDString("合计", "CostSplitDraftService_0", "taxc-tcept", new Object[0]));
        hjRowMap.put("rowid1", DBUtils.getLongId("t_tcept_cbftdg_fwyt_ft"));
        List<String> fields = getFswytFtbFieldPrefix();
        // Only level-1 rows are summed, since the roll-up has already folded levels 2 and 3 into
        // them.
        for (Map<String, Object> map : result) {
            int level = (int) map.get("level");
            //只累加一级科目
            if (level == 1) {
                for (int i = 1; i <= clearperiod; i++) {
                    for (String field : fields) {
                        BigDecimal amount = (BigDecimal) map.get(field + i);
                        BigDecimal hjRowAmount = (BigDecimal) hjRowMap.getOrDefault(field + i, BigDecimal.ZERO);
                        hjRowMap.put(field + i, hjRowAmount.add(amount));
                    }
                }
            }
        }
        result.add(hjRowMap);
        return result;
    }

    /**
     * 表的字段前缀
     * @return
     */
    private static List<String> getFswytFtbFieldPrefix() {
        // These are the eight amount prefixes of the fswyt table. The roll-up and the total row
        // both iterate them, so a new prefix must be added here to be summed.
        return Arrays.asList("ptzztaxamount", "ptzznotaxamount", "fptzztaxamount", "fptzznotaxamount"
                , "qtlxfctaxamount", "qtlxfcnotaxamount", "fqsyttaxamount", "fqsytnotaxamount");
    }

    /**
     * 计算分摊表
     * @param primaryKeyValue
     * @param removeManualAdjustData
     * @return
     */
    public static Map<String, List<Map<String, Object>>> calcCbftMxbAllByPk(Object primaryKeyValue, Boolean removeManualAdjustData) {
        //页面上有的两个分摊表需要
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        //数据主表信息
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TCEPT_COST_SPLIT_DRAFT);
        // The draft must exist; its org, scheme, project and version select the report, adjustment
        // and scheme data used below.
        long org = draft.getLong("org.id");
        long scheme = draft.getLong("scheme.id");
        long project = draft.getLong("houseproject.id");
        String version = draft.getString("version");
        //方案的清算期间
        int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
        //从实体中获取所有的比例金额
        Map<Long, Map<String, BigDecimal>> cbxmFqjFtblFromDb = getCbxmFqjFtblFromDb(draft.getDynamicObjectCollection("entryentity"));
        Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl = getCbxmFswytFtbl(draft.getDynamicObjectCollection("entryentity1"));
        // Adjustment records are always loaded; calcCbftbFqj drops them when
        // removeManualAdjustData is true.
        DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, primaryKeyValue);
        List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream().map(a -> AdjustRecordDto.transformFromDynObj(a)).collect(Collectors.toList());
        List<Map<String, Object>> fqj = calcCbftbFqj(clearperiod, org, project, scheme, version, cbxmFqjFtblFromDb, removeManualAdjustData, primaryKeyValue, adjustRecordDtos);
        // fswyt is derived from the finished fqj rows, so it inherits their manual adjustments and
        // rolled-up parent amounts.
        List<Map<String, Object>> fswyt = calcCbftbFswyt(clearperiod, cbxmFswytFtbl, fqj);
        // reCalcOne reads back the "fqj" and "fswyt" keys.
        result.put("fqj", fqj);
        result.put("fswyt", fswyt);
        return result;
    }


    /**
     * 集合二次分组
     * @param stxsTzEntryData
     * @param firstGroupKey
     * @param secondGroupKey
     * @return
     */
    public static Map<Long, Map<String, List<Map<String, Object>>>> listGroupTwice(List<Map<String, Object>> stxsTzEntryData, String firstGroupKey, String secondGroupKey) {
        // Example: rows with costitem 5 in two clearterms become map[5] holding two lists keyed by
        // those codes. The first key is cast to Long and the second to String. A null in either
        // makes Collectors.groupingBy throw NullPointerException.
        Map<Long, List<Map<String, Object>>> stxsGroup = stxsTzEntryData.stream().collect(Collectors.groupingBy(a -> (Long) a.get(firstGroupKey)));
        HashMap<Long, Map<String, List<Map<String, Object>>>> hashMap = new HashMap<>();
        for (Map.Entry<Long, List<Map<String, Object>>> entry : stxsGroup.entrySet()) {
            Long key = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            Map<String, List<Map<String, Object>>> clearterm = value.stream().collect(Collectors.groupingBy(a -> (String) a.get(secondGroupKey)));
            hashMap.put(key, clearterm);
        }
        return hashMap;
    }

    /**
     * 从数据库中查询
     * 按照的是数据库中查询出的结果 按照比例分摊率页签 填充到页面
     *
     * @param orgid
     * @param projectId
     * @param scheme
     * @param version
     * @return
     */
    public static List<Map<String, Object>> getCbxmFqjRowFtbl(Long orgid, Long projectId, Long scheme, String version) {
        // Rebuilds the page rows of the period-rate tab from the stored per-period entries, one
        // map per rowid. It returns an empty list when no draft exists for the key.
        List<Map<String, Object>> result = new ArrayList<>();

        DynamicObject draftDataByUniKey = getDraftDataByUniKey(orgid, projectId, scheme, version);
        if (draftDataByUniKey != null) {
            int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
            DynamicObjectCollection entryentity = draftDataByUniKey.getDynamicObjectCollection("entryentity");
            // Stored rows sharing a rowid came from one page row. The results follow the map's
            // iteration order, not seq.
            Map<Long, List<DynamicObject>> rowidMaps = entryentity.stream().collect(Collectors.groupingBy(a -> (Long) a.get("rowid")));
            for (Map.Entry<Long, List<DynamicObject>> entry : rowidMaps.entrySet()) {
                Long key = entry.getKey();
                List<DynamicObject> value = entry.getValue();

                HashMap<String, Object> hashMap = new HashMap<>();
                //查找当前行的比例信息
                Map<String, List<DynamicObject>> periodMap = value.stream().collect(Collectors.groupingBy(a -> a.getString("period")));
                for (int i = 1; i <= clearperiod; i++) {
                    ClearPeriodEnum byOrder = ClearPeriodEnum.getByOrder(i);
                    // A period with no stored row leaves its splitrate{i} key absent, and the "00"
                    // rows are never read, since i starts at 1.
                    if (byOrder != null && periodMap.get(byOrder.getCode()) != null) {
                        DynamicObject dynamicObject = periodMap.get(byOrder.getCode()).get(0);
                        hashMap.put("splitrate" + i, dynamicObject.get("splitrate"));
                    }
                }
                hashMap.put("rowid", key);
                // The split method is taken from the group's first row. saveFormDataToDraft stores
                // only rows with a method, so it is present there.
                hashMap.put("costsplitmethod", value.get(0).getDynamicObject("costsplitmethod").getLong("id"));
                result.add(hashMap);
            }
        }
        return result;
    }

    /**
     * 获取页面上成本项目的 比例分摊表
     * @param clearperiod
     * @param entryentity
     * @return
     */
    public static Map<Long, Map<String, BigDecimal>> getCbxmFqjFtbl(int clearperiod, DynamicObjectCollection entryentity) {
        // Each cost item chosen in a page row gets that row's rates splitrate1..n under keys
        // "1".."n". If an item appears in two rows, the later row's rates replace the earlier
        // ones.
        HashMap<Long, Map<String, BigDecimal>> result = new HashMap<>();
        for (DynamicObject row : entryentity) {
            DynamicObjectCollection costitems = row.getDynamicObjectCollection("costitem");
            for (DynamicObject costitem : costitems) {
                HashMap<String, BigDecimal> periodRate = new HashMap<>();
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal splitrate = row.getBigDecimal("splitrate" + i);
                    periodRate.put("" + i, splitrate);
                }
                result.put(costitem.getLong("fbasedataid_id"), periodRate);
            }
        }
        return result;

    }


    /**
     * 从数据库中查询出的唯一期间分摊信息
     * @param entryentity
     * @return
     */
    public static Map<Long, Map<String, BigDecimal>> getCbxmFqjFtblFromDb(DynamicObjectCollection entryentity) {
        // Stored rows hold one rate per period. They are merged per cost item, so an item with
        // rate 0.25 in the period of order 2 ends with result[item]["2"] = 0.25. Rows for "00",
        // rows without a method and rows without cost items are skipped.
        HashMap<Long, Map<String, BigDecimal>> result = new HashMap<>();
        for (DynamicObject row : entryentity) {
            DynamicObjectCollection costitems = row.getDynamicObjectCollection("costitem");
            if (costitems != null && row.get("costsplitmethod") != null && !"00".equals(row.getString("period"))) {
                for (DynamicObject costitem : costitems) {
                    Map<String, BigDecimal> periodRate = result.getOrDefault(costitem.getLong("fbasedataid_id"), new HashMap<>());
                    BigDecimal splitrate = row.getBigDecimal("splitrate");
                    // Every stored code other than "00" must resolve to a ClearPeriodEnum, because
                    // its order is read without a null check.
                    ClearPeriodEnum period = ClearPeriodEnum.getByCode(row.getString("period"));
                    periodRate.put("" + period.getOrder(), splitrate);
                    result.put(costitem.getLong("fbasedataid_id"), periodRate);
                }
            }
        }
        return result;

    }

    /**
     * 获取页面上成本项目的 费用摊销分摊表
     * @param entryentity
     * @return
     */
    public static Map<Long, Map<String, DynamicObject>> getCbxmFswytFtbl(DynamicObjectCollection entryentity) {
        // Maps each cost item to its rate row per clearterm order. A later row with the same item
        // and clearterm replaces the earlier one.
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>();
        for (DynamicObject row : entryentity) {
            DynamicObjectCollection costitems = row.getDynamicObjectCollection("costitem1");
            // Rows without cost items, split method or clearterm are ignored, so their items get
            // zero amounts in calcCbftbFswyt.
            if (costitems != null && row.get("costsplitmethod1") != null && row.get("clearterm1") != null) {
                ClearPeriodEnum clearterm = ClearPeriodEnum.getByCode(row.getString("clearterm1"));
                String fq = clearterm.getOrder() + "";
                for (DynamicObject costitem : costitems) {
                    Map<String, DynamicObject> periodRate = result.getOrDefault(costitem.getLong("fbasedataid_id"), new HashMap<>());
                    periodRate.put(fq, row);
                    result.put(costitem.getLong("fbasedataid_id"), periodRate);
                }
            }
        }
        return result;

    }



    /**
     * 重新计算
     * @param primaryKeyValue
     * @return
     */
    public static OperationResult reCalcOne(Object primaryKeyValue, Boolean removeManualAdjustData) {
        // Recomputes both split tables of a stored draft and saves them back, after two guards:
        // status and cost item set. On success it notifies the desk mediator.
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TCEPT_COST_SPLIT_DRAFT);
        long org = draft.getLong("org.id");
        long project = draft.getLong("houseproject.id");
        long scheme = draft.getLong("scheme.id");
        String version = draft.getString("version");
        String billStatus = draft.getString("billstatus");
        // Only status "A" may be recalculated; any other status returns a fatal result without
        // changing anything.
        if (!"A".equals(billStatus)) {
            return OperationResultHelper.getFatalErrorOperateResult("reclac", Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。", "CostSplitDraftService_6", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
        }
        DynamicObjectCollection fqjftbDbEntry = draft.getDynamicObjectCollection("entryentity2");
        // The stored fqj entry (costitem2) is compared with the current report template. Any added
        // or removed item stops the recalculation, because the stored rates would no longer match
        // the rows.
        boolean changedCostItem = isChangedCostItem(org, project, scheme, version, fqjftbDbEntry, "2");
        if (changedCostItem) {
            return OperationResultHelper.getFatalErrorOperateResult("reclac", Collections.singletonList(ResManager.loadKDString("成本报表中的成本项目已变更，请重置底稿。", "CostSplitDraftService_4", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
        }

        Map<String, List<Map<String, Object>>> map = calcCbftMxbAllByPk(primaryKeyValue, removeManualAdjustData);
        int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);

        // The project's value is reread so the saved draft reflects the current project setting.
        Object swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(project);
        List<Map<String, Object>> fqj = map.getOrDefault("fqj", new ArrayList<>());
        List<Map<String, Object>> fswyt = map.getOrDefault("fswyt", new ArrayList<>());
        //重新计算计算构造数据

        DynamicObjectCollection fswytftbDbEntry = draft.getDynamicObjectCollection("entryentity3");
        // Maps each period order to its enum; if two constants share an order, the first is kept.
        Map<Integer, ClearPeriodEnum> clearPeriodEnumMap = Arrays.stream(ClearPeriodEnum.values()).collect(Collectors.toMap(a -> a.getOrder(), b -> b, (m, n) -> m));
        //清空所有行
        fqjftbDbEntry.clear();
        // These headline totals are filled from column 0 of the total row and the matching named
        // level-1 rows; unmatched ones stay zero.
        BigDecimal estatecosttotal = BigDecimal.ZERO;
        BigDecimal feetotal = BigDecimal.ZERO;
        BigDecimal taxamounttotal = BigDecimal.ZERO;
        BigDecimal landcost = BigDecimal.ZERO;
        BigDecimal costtotal = BigDecimal.ZERO;
        // One seq is shared by all the period rows of one fqj row, which lets paddingDataDbToForm
        // regroup them by seq.
        int seq = 1;
        for (Map<String, Object> object : fqj) {
            // Each row map produces clearperiod + 1 entry rows, starting with column 0. With
            // clearperiod 3 and 20 rows, that makes 80 entries.
            for (int i = 0; i <= clearperiod; i++) {
                DynamicObject addNew = fqjftbDbEntry.addNew();
                addNew.set("seq", seq);
                addNew.set("costitem2", object.get("costitem"));
                addNew.set("rowid2", object.get("rowid"));
                ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                // An order with no enum constant, such as 0 for the total column, is stored as
                // "00", the code getSuffixByPeriod maps back to suffix 0.
                addNew.set("period2", value == null ? "00" : value.getCode());
                addNew.set("hsje", object.get("taxamount" + i));
                addNew.set("bhsje", object.get("notaxamount" + i));
                if (i == 0) {
                    // The total row built by calcHjRow has cost item 0L, so its string form "0"
                    // identifies it here.
                    if (object.get("costitem") == null || "0".equals(object.get("costitem").toString())) {
                        // These amounts are tax-inclusive, taken from column 0.
                        costtotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null
                            && CostItemDataService.COSTITEM_NAME_FDCKFCB.equals(object.get("costitemname"))) {
                        estatecosttotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null
                            && CostItemDataService.COSTITEM_NAME_FDCKFFY.equals(object.get("costitemname"))) {
                        feetotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null
                            && CostItemDataService.COSTITEM_NAME_SJ.equals(object.get("costitemname"))) {
                        taxamounttotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null
                            && CostItemDataService.COSTITEM_NAME_TDCB.equals(object.get("costitemname"))) {
                        landcost = (BigDecimal) object.get("taxamount0");
                    }
                }
            }
            seq++;
        }

        // The fswyt entry is rebuilt the same way. Its row maps have no column-0 keys, so the "00"
        // entries receive null amounts.
        fswytftbDbEntry.clear();
        seq = 1;
        for (Map<String, Object> object : fswyt) {
            for (int i = 0; i <= clearperiod; i++) {
                DynamicObject addNew = fswytftbDbEntry.addNew();
                addNew.set("seq", seq);
                addNew.set("costitem3", object.get("costitem1"));
                addNew.set("rowid3", object.get("rowid1"));
                ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                addNew.set("period3", value == null ? "00" : value.getCode());
                addNew.set("ptzztaxamount", object.get("ptzztaxamount" + i));
                addNew.set("ptzznotaxamount", object.get("ptzznotaxamount" + i));
                addNew.set("fptzztaxamount", object.get("fptzztaxamount" + i));
                addNew.set("fptzznotaxamount", object.get("fptzznotaxamount" + i));
                addNew.set("qtlxfctaxamount", object.get("qtlxfctaxamount" + i));
                addNew.set("qtlxfcnotaxamount", object.get("qtlxfcnotaxamount" + i));
                addNew.set("fqsyttaxamount", object.get("fqsyttaxamount" + i));
                addNew.set("fqsytnotaxamount", object.get("fqsytnotaxamount" + i));
            }
            seq++;
        }
        // Without a request context the modifier is recorded as 0.
        long currUserId = RequestContext.get() != null ? RequestContext.get().getCurrUserId() : 0;
        draft.set("clearperiod", clearperiod);
        draft.set("swqsytfl", swqsytfl);
        draft.set("estatecosttotal", estatecosttotal);
        draft.set("feetotal", feetotal);
        draft.set("taxamounttotal", taxamounttotal);
        draft.set("landcost", landcost);
        draft.set("costtotal", costtotal);

        draft.set("modifytime", new Date());
        draft.set("modifier", currUserId);
        // The check runs on the rebuilt entry in stored form. It compares hsje/bhsje of the total
        // row found there and also checks the four-part key. It throws KDBizException on a
        // mismatch and otherwise returns true.
        boolean valid = checkBeforeSave(primaryKeyValue, fqjftbDbEntry, org, project, scheme, version, true);
        if (valid) {
            // The saved amounts include the manual adjustments unless they are to be removed, in
            // which case calcCbftbFqj leaves them out and their records are deleted only after a
            // successful save, in the same transaction, so a failure keeps them.
            try (TXHandle h = TX.required()) {
                try {
                    // The bill's save operation runs through OperationServiceHelper, and its
                    // result is returned to the caller as is, success or failure.
                    OperationResult save = OperationServiceHelper.executeOperate("save", TCEPT_COST_SPLIT_DRAFT, new DynamicObject[]{draft}, OperateOption.create());
                    if (save.isSuccess()) {
                        if (removeManualAdjustData) {
                            deleteAdjustDetails(primaryKeyValue);
                        }
                        // The desk mediator is notified only after a successful save.
                        DeskServiceMediator.fireBillChange(TCEPT_COST_SPLIT_DRAFT, (Long) primaryKeyValue);
                    }
                    return save;
                } catch (Exception e) {
                    // Any exception marks the transaction for rollback and is rethrown, so the
                    // caller sees it.
                    h.markRollback();
                    throw e;
                }
            }
        }
        // Reached only when the check returns false; recalc treats a null result as nothing done.
        return null;
    }


    /**
     * 接受页面传来的数据 进行存储 存储前校验是否可用 以及计算金额
     *
     * @param billNo
     * @param fqjBlEntry
     * @param fswytBlEntry
     * @param fqjftbEntry
     * @param fswytftbEntry
     * @return
     */
    public static boolean saveFormDataToDraft(int clearperiod, String swqsytfl, String billNo, Long mainbillpk
            , Long orgid, Long projectId, Long schemeId, String schemeVersion
            , DynamicObjectCollection fqjBlEntry, DynamicObjectCollection fswytBlEntry
            , DynamicObjectCollection fqjftbEntry, DynamicObjectCollection fswytftbEntry, List<AdjustRecordDto> adjustRecordDtos) {
        // Checks the page's split table before anything is built. The total row is the one with no
        // cost item, and its taxamount0/notaxamount0 are compared with the cost adjustment totals.
        // A mismatch or duplicate key throws; otherwise the check returns true.
        boolean valid = checkBeforeSave(mainbillpk, fqjftbEntry, orgid, projectId, schemeId, schemeVersion, false);
        DynamicObject dynamicObject = null;
        if (valid) {
            // A new bill is created when mainbillpk is not stored yet; otherwise the existing one
            // is loaded and its four entries rebuilt.
            boolean exists = QueryServiceHelper.exists(TCEPT_COST_SPLIT_DRAFT, mainbillpk);
            if (!exists) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCEPT_COST_SPLIT_DRAFT);
            } else {
                dynamicObject = BusinessDataServiceHelper.loadSingle(mainbillpk, TCEPT_COST_SPLIT_DRAFT);
            }
            DynamicObjectCollection fqjEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection fswytEntry = dynamicObject.getDynamicObjectCollection("entryentity1");
            DynamicObjectCollection fqjftbDbEntry = dynamicObject.getDynamicObjectCollection("entryentity2");
            DynamicObjectCollection fswytftbDbEntry = dynamicObject.getDynamicObjectCollection("entryentity3");
            fqjEntry.clear();
            Map<Integer, ClearPeriodEnum> clearPeriodEnumMap = Arrays.stream(ClearPeriodEnum.values()).collect(Collectors.toMap(a -> a.getOrder(), b -> b, (m, n) -> m));
            for (DynamicObject object : fqjBlEntry) {
                //每一期一条数据
                for (int i = 0; i <= clearperiod; i++) {
                    // A page row with no cost items or no split method is skipped for every
                    // period, so it leaves no stored rows.
                    DynamicObjectCollection sourceCostItems = object.getDynamicObjectCollection("costitem");
                    //对于没有信息的属于不存储的信息
                    if (sourceCostItems == null || sourceCostItems.isEmpty() || object.get("costsplitmethod") == null) {
                        continue;
                    }
                    // Each kept page row becomes clearperiod + 1 stored rows. They share rowid and
                    // seq and differ in period, with basenum{i} and splitrate{i} copied into the
                    // single basenum and splitrate fields.
                    DynamicObject addNew = fqjEntry.addNew();
                    DynamicObjectCollection copiedCostItems = addNew.getDynamicObjectCollection("costitem");
                    for (DynamicObject sourceCostItem : sourceCostItems) {
                        DynamicObject copiedCostItem = copiedCostItems.addNew();
                        copiedCostItem.set("fbasedataid_id", sourceCostItem.get("fbasedataid_id"));
                    }
                    addNew.set("costsplitmethod", object.get("costsplitmethod"));
                    addNew.set("rowid", object.get("rowid"));
                    addNew.set("seq", object.get("seq"));
                    ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                    // Column 0 is stored under "00"; getCbxmFqjFtblFromDb skips those rows when
                    // reading rates.
                    addNew.set("period", value == null ? "00" : value.getCode());
                    addNew.set("basenum", object.get("basenum" + i));
                    addNew.set("splitrate", object.get("splitrate" + i));
                }
            }


            // Rate rows of the fswyt tab are kept one to one, not per period. A row needs cost
            // items, a split method and a non-empty clearterm to be stored.
            fswytEntry.clear();
            for (DynamicObject object : fswytBlEntry) {
                DynamicObjectCollection sourceCostItems = object.getDynamicObjectCollection("costitem1");
                if (sourceCostItems != null && !sourceCostItems.isEmpty() && object.get("costsplitmethod1") != null
                        && object.get("clearterm1") != null && !"".equals(object.get("clearterm1"))) {
                    DynamicObject addNew = fswytEntry.addNew();
                    DynamicObjectCollection copiedCostItems = addNew.getDynamicObjectCollection("costitem1");
                    for (DynamicObject sourceCostItem : sourceCostItems) {
                        DynamicObject copiedCostItem = copiedCostItems.addNew();
                        copiedCostItem.set("fbasedataid_id", sourceCostItem.get("fbasedataid_id"));
                    }
                    addNew.set("seq", object.get("seq"));
                    // The collection set here is the one just filled from the page row's items.
                    addNew.set("costitem1", copiedCostItems);
                    addNew.set("costsplitmethod1", object.get("costsplitmethod1"));

                    addNew.set("clearterm1", object.get("clearterm1"));
                    addNew.set("basenum1", object.get("basenum1"));
                    addNew.set("splitrate1", object.get("splitrate1"));
                    addNew.set("basenum2", object.get("basenum2"));
                    addNew.set("splitrate2", object.get("splitrate2"));
                    addNew.set("basenum3", object.get("basenum3"));
                    addNew.set("splitrate3", object.get("splitrate3"));
                    addNew.set("basenum4", object.get("basenum4"));
                    addNew.set("splitrate4", object.get("splitrate4"));
                    // Column 0 of the base numbers and rates is stored beside columns 1 to 4.
                    addNew.set("basenum0", object.get("basenum0"));
                    addNew.set("splitrate0", object.get("splitrate0"));
                }
            }

            /**
             * 计算最后合计行信息
             */
            //tree
            fqjftbDbEntry.clear();
            // These are taken from column 0 of the page's total row and named rows, as in
            // reCalcOne.
            BigDecimal estatecosttotal = BigDecimal.ZERO;
            BigDecimal feetotal = BigDecimal.ZERO;
            BigDecimal taxamounttotal = BigDecimal.ZERO;
            BigDecimal landcost = BigDecimal.ZERO;
            BigDecimal costtotal = BigDecimal.ZERO;
            // Each page row becomes clearperiod + 1 stored rows, with "00" for column 0, just as
            // reCalcOne writes them.
            for (DynamicObject object : fqjftbEntry) {
                //按照清算期间存储数据
                for (int i = 0; i <= clearperiod; i++) {
                    DynamicObject addNew = fqjftbDbEntry.addNew();
                    addNew.set("costitem2", object.get("costitem"));
                    addNew.set("rowid2", object.get("rowid"));
                    addNew.set("seq", object.get("seq"));
                    ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                    addNew.set("period2", value == null ? "00" : value.getCode());
                    addNew.set("hsje", object.get("taxamount" + i));
                    addNew.set("bhsje", object.get("notaxamount" + i));
                    if (i == 0) {
                        // Here the total row is recognised by a null cost item, because the page
                        // row has no item. reCalcOne instead uses cost item 0.
                        if (object.get("costitem") == null) {
                            costtotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null
                                && CostItemDataService.COSTITEM_NAME_FDCKFCB.equals(object.getString("costitem.name") )) {
                            estatecosttotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null
                                && CostItemDataService.COSTITEM_NAME_FDCKFFY.equals(object.getString("costitem.name"))) {
                            feetotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null
                                && CostItemDataService.COSTITEM_NAME_SJ.equals(object.getString("costitem.name"))) {
                            taxamounttotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null
                                && CostItemDataService.COSTITEM_NAME_TDCB.equals(object.getString("costitem.name"))) {
                            landcost = object.getBigDecimal("taxamount0");
                        }
                    }
                }
            }

            // The fswyt rows are stored from period 1 only, so this path writes no "00" rows for
            // them, unlike reCalcOne.
            fswytftbDbEntry.clear();
            //non
            for (DynamicObject object : fswytftbEntry) {
                for (int i = 1; i <= clearperiod; i++) {
                    DynamicObject addNew = fswytftbDbEntry.addNew();
                    addNew.set("costitem3", object.get("costitem1"));
                    addNew.set("rowid3", object.get("rowid1"));
                    addNew.set("seq", object.get("seq"));
                    ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                    addNew.set("period3", value == null ? "00" : value.getCode());
                    addNew.set("ptzztaxamount", object.get("ptzztaxamount" + i));
                    addNew.set("ptzznotaxamount", object.get("ptzznotaxamount" + i));
                    addNew.set("fptzztaxamount", object.get("fptzztaxamount" + i));
                    addNew.set("fptzznotaxamount", object.get("fptzznotaxamount" + i));
                    addNew.set("qtlxfctaxamount", object.get("qtlxfctaxamount" + i));
                    addNew.set("qtlxfcnotaxamount", object.get("qtlxfcnotaxamount" + i));
                    addNew.set("fqsyttaxamount", object.get("fqsyttaxamount" + i));
                    addNew.set("fqsytnotaxamount", object.get("fqsytnotaxamount" + i));
                }
            }

            // Without a request context the user id is 0.
            long currUserId = RequestContext.get() != null ? RequestContext.get().getCurrUserId() : 0;
            // Only a new bill gets a bill number, its four key fields, creator data and status
            // "A". An existing bill keeps them.
            if (!exists) {
                Object billno = DraftCommonUtils.getDraftNumber(dynamicObject, orgid);
                dynamicObject.set("billno", billno);
                // The page's primary key becomes the bill id, so the adjustment records saved
                // under mainbillpk below belong to this bill.
                dynamicObject.set("id", mainbillpk);
                dynamicObject.set("org", orgid);
                dynamicObject.set("houseproject", projectId);
                dynamicObject.set("scheme", schemeId);
                dynamicObject.set("version", schemeVersion);

                dynamicObject.set("createtime", new Date());
                dynamicObject.set("creator", currUserId);
                dynamicObject.set("billstatus", "A");
            }
            dynamicObject.set("clearperiod", clearperiod);
            dynamicObject.set("swqsytfl", swqsytfl);
            dynamicObject.set("estatecosttotal", estatecosttotal);
            dynamicObject.set("feetotal", feetotal);
            dynamicObject.set("taxamounttotal", taxamounttotal);
            dynamicObject.set("landcost", landcost);
            dynamicObject.set("costtotal", costtotal);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", currUserId);
            try (TXHandle h = TX.required()) {
                try {
                    // The bill and the adjustment records are saved in one transaction, and the
                    // desk mediator is notified with the saved id. A failure at any step rolls all
                    // of it back.
                    Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    //调整表保存
                    ManualAdjustDetailService.saveDtoToPersistent(adjustRecordDtos, mainbillpk, ADJUST_DETAIL_TABLE);
                    long id = ((DynamicObject) save[0]).getLong("id");
                    DeskServiceMediator.fireBillChange(TCEPT_COST_SPLIT_DRAFT, id);
                } catch (Exception e) {
                    // Any exception marks rollback and is rethrown to the page.
                    h.markRollback();
                    throw e;
                }
            }
        } else {
            // Reached only if the check returns false; nothing is written in that case.
            return false;
        }
        return true;
    }



    /**
     * 保存前校验
     * <p>
     * 1.分摊表合计行的不含税金额减成本调整底稿-成本合计的不含税金额须为0，否则提示差额。
     * 2.分摊表合计行的含税金额减成本调整底稿-成本合计的含税金额须为0，否则提示差额。
     * 3.同组织、方案、版本、项目下不能已存在其他底稿。
     * @param mainbillpk
     * @param fqjftbEntry
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @param formDb
     * @return
     */
    private static boolean checkBeforeSave(Object mainbillpk, DynamicObjectCollection fqjftbEntry, Long orgid, Long projectId, Long schemeId, String version, boolean formDb) {
        // In stored form the total row is the row with no costitem2 and period "00". In page form
        // it is the row with no cost item.
        Optional<DynamicObject> hjRow = fqjftbEntry.stream().filter(a -> {
            return formDb ? a.get("costitem2") == null && "00".equals(a.getString("period2"))
                    : a.get("costitem") == null;
        }).findFirst();
        // Without a total row the amount check is skipped and only the key check runs.
        if (hjRow.isPresent()) {
            BigDecimal taxamount0 = formDb ? hjRow.get().getBigDecimal("hsje") : hjRow.get().getBigDecimal("taxamount0");
            BigDecimal notaxamount0 = formDb ? hjRow.get().getBigDecimal("bhsje") : hjRow.get().getBigDecimal("notaxamount0");
            // The last row of the cost adjustment summary is taken as its total. An empty summary
            // skips the amount check.
            List<Map<String, Object>> cbHjEntryData = CostAdjustDraftService.getCbHjEntryData(orgid, projectId, schemeId, version);
            if (cbHjEntryData != null && cbHjEntryData.size() > 0) {
                Map<String, Object> hjMap = cbHjEntryData.get(cbHjEntryData.size() - 1);
                BigDecimal tzhbhsje = (BigDecimal) hjMap.getOrDefault("tzhbhsje", BigDecimal.ZERO);
                BigDecimal tzhhsje = (BigDecimal) hjMap.getOrDefault("tzhhsje", BigDecimal.ZERO);
                // Example: a tax-exclusive total of 1000.00 against tzhbhsje 998.50 leaves 1.50,
                // which is shown in the message. compareTo ignores scale, so 1000 and 1000.00
                // count as equal.
                BigDecimal notaxDifference = notaxamount0.subtract(tzhbhsje);
                BigDecimal taxDifference = taxamount0.subtract(tzhhsje);

                if (notaxDifference.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("成本分摊表的【合计】不含税金额与“成本调整底稿-成本合计”的不含税金额差额为%s，请调整差额至0后方可保存。", "CostSplitDraftService_1", "taxc-tcept", new Object[0]), notaxDifference.toPlainString()));
                }
                if (taxDifference.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("成本分摊表的【合计】含税金额与“成本调整底稿-成本合计”的含税金额差额为%s，请调整差额至0后方可保存。", "CostSplitDraftService_2", "taxc-tcept", new Object[0]), taxDifference.toPlainString()));
                }
            }
        }
        // The four key fields must be unique across drafts; the current bill is excluded by id.
        QFilter org = new QFilter("org", "=", orgid);
        QFilter scheme = new QFilter("scheme", "=", schemeId);
        QFilter schemeversion = new QFilter("version", "=", version);
        QFilter houseproject = new QFilter("houseproject", "=", projectId);
        if (mainbillpk != null) {
            // The id condition is chained onto the project filter, so it is left out when
            // mainbillpk is null.
            houseproject.and("id", "!=", mainbillpk);
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCEPT_COST_SPLIT_DRAFT
                , "houseproject.name houseproject,scheme.name scheme"
                , new QFilter[]{org, scheme, houseproject, schemeversion});
        if (dynamicObject != null) {
            String versionName = SchemaDataService.queryVersionName(schemeId, version);
            // If the scheme has no version name, the raw version code is shown instead.
            versionName = versionName == null ? version : versionName;
            String houseprojectName = dynamicObject.getString("houseproject") != null ? dynamicObject.getString("houseproject") : "";
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：“%1$s”在“%2$s”中已存在数据，请检查。", "CostSplitDraftService_3", "taxc-tcept", new Object[0]), versionName, houseprojectName));
        }
        // Both checks passed; this is the only way the method returns.
        return true;
    }

    @Override
    public String getBillNumber() {
        // The draft bill key under which the desk framework finds this measure.
        return TCEPT_COST_SPLIT_DRAFT;
    }

    @Override
    public String getFormNumber() {
        return TCEPT_COST_SPLIT_PAGE;
    }

    /**
     * Maps the desk-level field roles to this bill's field names for org, project, scheme,
     * version, bill number, status, modifier and modify time.
     */
    @Override
    public Map<String, String> getInfoSyncField() {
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

    /**
     * Copies a stored draft under a new id and version, together with its manual adjustment
     * records. It saves both in one transaction and returns the handler result for the saved bill.
     */
    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        //底稿复制原始底稿
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_COST_SPLIT_DRAFT);
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject newObj = (DynamicObject) cloneUtils.clone(single);
        long id = single.getLong("id");
        // The copy gets a new id, the new version, a regenerated bill number and status "A". The
        // adjustment records are copied from the old id to the new one, so they follow the copy.
        long newId = DBUtils.getLongId("t_tcept_cost_split_draft");
        newObj.set("id", newId);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        //复制被调整的调整明细记录
        ArrayList<DynamicObject> adjustRecords = ManualAdjustDetailService.copy(ADJUST_DETAIL_TABLE, id, newId);
        //保存
        try (TXHandle h = TX.required()) {
            try {
                // The adjustment records are saved before the bill, in the same transaction, so an
                // error in either discards both.
                SaveServiceHelper.save(adjustRecords.toArray(new DynamicObject[adjustRecords.size()]));
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
                return ServiceResultUtils.returnResultHandler(save[0]);
            } catch (Exception e) {
                // The error is logged, the transaction marked for rollback and the exception
                // rethrown.
                LOGGER.error(e);
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public boolean isSupportRecalc() {
        // This measure supports recalculation through recalc below.
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // Recalculation keeps the manual adjustments (false). A null result, and a bill that does
        // not exist, both fall through to the not-found message.
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            try {
                OperationResult save = CostSplitDraftService.reCalcOne(billpk, false);
                if (save != null) {
                    return AbstractDeskMeasureService.getResultMapFromOpRe(null, save);
                }
            } catch (Exception e) {
                // Any exception, including the KDBizException from the save check, is logged and
                // returned as a failed result carrying its message and code "-1".
                LOGGER.error(e);
                return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", e.getMessage(), null);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。", "CostSplitDraftService_5", "taxc-tcept", new Object[0]), null);
    }


    /**
     * 根据项目的具体信息 获取当前的科目集合 与 已存储的科目集合 有无差集
     * 成本项目有无变动
     *
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @param entryentity2
     * @param costitemFieldSuffix
     * @return
     */
    public static boolean isChangedCostItem(Long org, Long project, Long scheme, String version, DynamicObjectCollection entryentity2, String costitemFieldSuffix) {
        // Compares the stored cost item ids (null items skipped) with the template items of level
        // below 4. Example: stored {1, 2, 3} against current {1, 2, 4} removes 3 and adds 4, so
        // the method returns true. With no cost report it returns false.
        Set<Long> dbSets = entryentity2.stream().map(a -> a.getDynamicObject("costitem" + costitemFieldSuffix)).filter(b -> b != null).map(c -> c.getLong("id")).collect(Collectors.toSet());
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(org, project, scheme, version);
        if (costReport != null) {
            Object costreporttplid = costReport.get("costreporttpl.id");
            List<DynamicObject> costItems = CostReportDataService.queryCostreportTplCostItems(costreporttplid);
            Set<Long> nowSets = costItems.stream().filter(b -> b.getInt("level") < 4).map(c -> c.getLong("id")).collect(Collectors.toSet());
            Sets.SetView<Long> removedItems = Sets.difference(dbSets, nowSets);
            Sets.SetView<Long> addedItems = Sets.difference(nowSets, dbSets);
            return removedItems.size() > 0 || addedItems.size() > 0;
        }
        return false;
    }
}
