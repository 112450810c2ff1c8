/*
 * Builds and maintains the cost-item adjustment draft bill. Entity-adjustment rows are derived
 * from the matching income draft and merged with the bill's manual adjustment rows, and both are
 * rolled onto the cost report template's items to produce a three-level cost summary ending in a
 * total row. Data moves as lists of field-name maps: calcStxsTz and the entry readers produce
 * them, calcCbHj and callBillAll combine them, and the set...EntryEntity methods write them back
 * into the bill's entries. Plugins registered under the extension point can add entity-adjustment
 * rows and copy extra fields between maps and entries. reCalc ties these steps together for a
 * saved bill: it refuses bills not in status A or whose template cost items changed, then
 * recomputes, saves and fires a bill-change notice.
 */
package kd.taxc.tcept.business.draft;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.extpoint.ICostAdjustDraftExtService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 成本项目调整底稿业务服务
 */
public class CostAdjustDraftService implements AbstractDeskMeasureService {
    /** 扩展点 */
    public static final String TCEPT_COST_ADJ_DRAFT_EXTPLUGIN = "TAXC_TCEPT_COST_ADJ_DRAFT_EXTPLUGIN";
    /** 业务实体 */
    public static final String ENTITY_KEY = "tcept_cost_adj_draft";


    /**
     * 生成实体调整的entryentity数据
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> calcStxsTz(Long org, Long project, Long scheme, String version){
        // Each map is one entity-adjustment row keyed by this draft's entry field names. The list
        // stays empty when no income draft matches the four keys, though plugins may still add
        // rows.
        List<Map<String, Object>> stxstz = new ArrayList<>();
        DynamicObject incomeDraft = IncomeAdjustDraftService.queryIncomeDraftByUniq(org, project, scheme, version);
        if (incomeDraft != null){
            // Entity adjustments come from the income draft's entryentity1, with one candidate row
            // per entry.
            DynamicObjectCollection stxsEntry = incomeDraft.getDynamicObjectCollection("entryentity1");
            for (DynamicObject dynamicObject : stxsEntry) {
                // Income rows without a cost item type are skipped, since the summary groups
                // adjustment rows by cost item.
                if (dynamicObject.get("costitemtype") != null){
                    Map<String, Object> map = new HashMap<>();
                    // Every row built here gets the fixed type "stxs". The income draft's
                    // clearterm1, stxscosttotal and stxscostnotax map onto this draft's clearterm,
                    // with-tax amount and without-tax amount.
                    map.put("costadtype", "stxs");
                    map.put("clearterm", dynamicObject.get("clearterm1"));
                    // getLong stores the item id as a Long, which is the key calcCbHj later groups
                    // entity adjustments on.
                    map.put("costitem", dynamicObject.getLong("costitemtype.id"));
                    map.put("sgtzzhsje", dynamicObject.get("stxscosttotal"));
                    map.put("sgtzzbhsje", dynamicObject.get("stxscostnotax"));
                    stxstz.add(map);
                }
            }
        }
        // 获取扩展服务接口，执行扩展计算
        List<ICostAdjustDraftExtService> extServiceList = getCostAdjustDraftExtServices();
        // 执行扩展计算逻辑
        extServiceList.forEach(service -> service.calcStxsTz(org, project, scheme, stxstz));
        // Plugins receive this same mutable list, so the returned list reflects any rows they
        // appended, changed or removed. The version is not passed to them.
        return stxstz;
    }

    /**
     * 获取扩展服务接口
     * @return
     */
    public static List<ICostAdjustDraftExtService> getCostAdjustDraftExtServices() {
        // 获取扩展服务接口创建扩展点
        PluginProxy<ICostAdjustDraftExtService> pluginProxy = PluginProxy.create(ICostAdjustDraftExtService.class, TCEPT_COST_ADJ_DRAFT_EXTPLUGIN);
        // 获取扩展服务接口
        return pluginProxy.getPlugins();
    }

    /**
     * 生成成本汇总的entryentity数据
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @param stxsTz
     * @param cbsgtz
     * @return List<Map<String, Object>>
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> calcCbHj(Long orgid, Long projectId, Long schemeId, String version, List<Map<String, Object>> stxsTz, List<Map<String, Object>> cbsgtz){
        // Rows are appended in template order. Afterwards the level roll-ups overwrite parent
        // amounts and calcHjRow appends a total row, so even with no cost report the list ends
        // with one total row of zeros.
        List<Map<String, Object>> cbhj = new ArrayList<>();
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(orgid, projectId, schemeId, version);

        // Without a cost report no template items are known, so no item rows are built and both
        // adjustment lists are ignored.
        if (costReport != null){
            // 成本报表期间数据
            Map<Object, List<DynamicObject>> costReportsHz = new HashMap<>(32);
            // Report rows are bucketed by cost item id so that each template item can sum all of
            // its period rows; an item reported in several periods has several rows here.
            DynamicObjectCollection entryentity = costReport.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                Object costitemId = object.get("costitem.id");
                // getOrDefault followed by put registers a new list the first time an id is seen
                // and reuses that list afterwards.
                List<DynamicObject> periodDataList = costReportsHz.getOrDefault(costitemId, new ArrayList<>());
                periodDataList.add(object);
                costReportsHz.put(costitemId, periodDataList);
            }
            // 实体调整生成的数据
            Map<Object, List<Map<String, Object>>> stxsCostitem = stxsTz.stream().collect(Collectors.groupingBy(
                    row -> row.get("costitem")
            ));
            // 成本调整手工调整生成的数据
            Map<Object, List<Map<String, Object>>> cbsgtzCostitem = cbsgtz.stream().collect(Collectors.groupingBy(
                    row -> row.get("costitem1")
            ));
            // 循环模板成本项目
            Object costreporttplid = costReport.get("costreporttpl.id");
            // The template's item list drives the rows, so an item with no report rows and no
            // adjustments still appears, with zero amounts.
            List<DynamicObject> costItems = CostReportDataService.queryCostreportTplCostItems(costreporttplid);
            for (DynamicObject cbbbitem : costItems) {
                // Only items with a level below 4 get a row. Report amounts and adjustments booked
                // against a deeper item id are left out of the summary.
                if (cbbbitem.getInt("level") < 4){
                    HashMap<String, Object> map = new HashMap<>();
                    Object key = cbbbitem.get("id");
                    // 成本报表期间汇总数据
                    List<DynamicObject> periodDataList = costReportsHz.getOrDefault(key, new ArrayList<>());
                    // Pre-adjustment amounts come from the report: taxamount sums into the
                    // with-tax figure and amount into the without-tax one.
                    HashMap<String, BigDecimal> totalAmount = accumulatePeriodDataList(periodDataList);
                    BigDecimal tzqhsje = totalAmount.get("tzqhsje");
                    BigDecimal tzqbhsje = totalAmount.get("tzqbhsje");
                    // The adjustment columns add entity-adjustment and manual-adjustment amounts
                    // for the same item. For example, 200 from the income draft plus -50 entered
                    // manually gives 150.
                    BigDecimal sgtzzhsje3 = BigDecimal.ZERO;
                    BigDecimal sgtzzbhsje4 = BigDecimal.ZERO;
                    List<Map<String, Object>> stxslist = stxsCostitem.get(key);
                    if (stxslist != null){
                        for (Map<String, Object> objectMap : stxslist) {
                            // The casts expect BigDecimal amounts; a null amount makes add throw.
                            sgtzzhsje3 = sgtzzhsje3.add((BigDecimal)objectMap.get("sgtzzhsje"));
                            sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal)objectMap.get("sgtzzbhsje"));
                        }
                    }
                    // Manual rows are matched through their costitem1 id against the same template
                    // item key.
                    List<Map<String, Object>> cbsgtzList = cbsgtzCostitem.get(key);
                    if (cbsgtzList != null){
                        for (Map<String, Object> objectMap : cbsgtzList) {
                            sgtzzhsje3 = sgtzzhsje3.add((BigDecimal)objectMap.get("sgtzzhsje1"));
                            sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal)objectMap.get("sgtzzbhsje1"));
                        }
                    }
                    map.put("costitemname", formatCostItemName(cbbbitem.getString("name"), cbbbitem.getInt("level")));
                    map.put("costitem2", key);
                    map.put("tzqhsje", tzqhsje);
                    map.put("tzqbhsje", tzqbhsje);
                    map.put("sgtzzhsje3", sgtzzhsje3);
                    map.put("sgtzzbhsje4", sgtzzbhsje4);
                    // The after-adjustment amount is adjustment plus pre-adjustment; for example,
                    // pre 1000 and adjustment 150 give 1150.
                    map.put("tzhhsje", sgtzzhsje3.add(tzqhsje));
                    map.put("tzhbhsje", sgtzzbhsje4.add(tzqbhsje));

                    // parentid and level are working fields for the roll-ups and the total row;
                    // calcHjRow strips them before the rows reach the bill.
                    map.put("parentid", cbbbitem.get("parent.id"));
                    map.put("level", cbbbitem.getInt("level"));
                    cbhj.add(map);
                }
            }
        }
        // 三级合计成本
        accumulateCbhjByLevel(cbhj, 3, 2);
        // 二级合计成本
        accumulateCbhjByLevel(cbhj, 2, 1);

        // 计算合计行
        calcHjRow(cbhj);

        // The roll-ups run level 3 into 2 before level 2 into 1, so that level-1 rows include
        // their grandchildren. calcHjRow must run last because it removes the level field the
        // roll-ups read.
        return cbhj;
    }

    /**
     * 成本项目名称每级前加入一个TAB键
     * @param name
     * @param level
     * @return
     */
    private static Object formatCostItemName(String name, int level) {
        // Each level above 1 adds one leading tab: level 3 gets two tabs and level 2 one, while
        // level 1 or lower keeps the name as is.
        if (level > 1){
            for (int i = 0; i < level-1; i++) {
                name = "\t" + name;
            }
        }
        return name;
    }

    /**
     * 计算合计
     * @param cbhj
     */
    @SuppressWarnings("unlikely-arg-type")
    private static void calcHjRow(List<Map<String, Object>> cbhj) {
        // Only level-1 rows feed the total, because after the roll-ups they already include any
        // descendants; adding lower levels as well would count those amounts twice.
        BigDecimal tzqhsje = BigDecimal.ZERO;
        BigDecimal tzqbhsje = BigDecimal.ZERO;
        BigDecimal sgtzzhsje3 = BigDecimal.ZERO;
        BigDecimal sgtzzbhsje4 = BigDecimal.ZERO;
        BigDecimal tzhhsje = BigDecimal.ZERO;
        BigDecimal tzhbhsje = BigDecimal.ZERO;
        for (Map<String, Object> map : cbhj) {
            if ((int)map.get("level") == 1){
                tzqhsje = tzqhsje.add((BigDecimal)map.get("tzqhsje"));
                tzqbhsje = tzqbhsje.add((BigDecimal)map.get("tzqbhsje"));
                sgtzzhsje3 = sgtzzhsje3.add((BigDecimal)map.get("sgtzzhsje3"));
                sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal)map.get("sgtzzbhsje4"));
                tzhhsje = tzhhsje.add((BigDecimal)map.get("tzhhsje"));
                tzhbhsje = tzhbhsje.add((BigDecimal)map.get("tzhbhsje"));
            }
            // Both working fields are removed from every row, not only level-1 rows, so the maps
            // hold only entry fields when written back.
            map.remove("parentid");
            map.remove("level");
        }
        HashMap<String, Object> hjRowMap = new HashMap<>();
        // The caption is loaded through the resource manager so that it follows the user's
        // language.
        hjRowMap.put("costitemname", ResManager.loadKDString("合计", "CostAdjustDraftService_0", "taxc-tcept"));
        // costitem2 0L marks the total row; setCbhjEntryEntity uses this marker to copy the totals
        // onto the bill header.
        hjRowMap.put("costitem2", 0L);
        hjRowMap.put("tzqhsje", tzqhsje);
        hjRowMap.put("tzqbhsje", tzqbhsje);
        hjRowMap.put("sgtzzhsje3", sgtzzhsje3);
        hjRowMap.put("sgtzzbhsje4", sgtzzbhsje4);
        // The total's after-adjustment amounts are recomputed as summed adjustment plus summed
        // pre-adjustment.
        hjRowMap.put("tzhhsje", sgtzzhsje3.add(tzqhsje));
        hjRowMap.put("tzhbhsje", sgtzzbhsje4.add(tzqbhsje));

        // Appending the total last places it after all item rows.
        cbhj.add(hjRowMap);
    }

    /**
     * 累计各级合计成本
     * @param cbhj
     * @param from
     * @param to
     */
    @SuppressWarnings("unlikely-arg-type")
    private static void accumulateCbhjByLevel(List<Map<String, Object>> cbhj, int from, int to) {
        // Level-`from` rows are grouped by parent id and then matched against each level-`to`
        // row's costitem2. groupingBy rejects a null parentid.
        Map<Object, List<Map<String, Object>>> parentidMap = cbhj.stream().filter(row -> (int) row.get("level") == from).collect(Collectors.groupingBy(
                row -> row.get("parentid")
        ));
        // Each level-to row whose costitem2 matches some child's parentid has all six amounts
        // replaced by its children's sums. A row without children keeps the amounts computed for
        // it directly.
        for (Map<String, Object> objectMap : cbhj) {
            if ((int)objectMap.get("level") == to){
                BigDecimal tzqhsje = BigDecimal.ZERO;
                BigDecimal tzqbhsje = BigDecimal.ZERO;
                BigDecimal sgtzzhsje3 = BigDecimal.ZERO;
                BigDecimal sgtzzbhsje4 = BigDecimal.ZERO;
                BigDecimal tzhhsje = BigDecimal.ZERO;
                BigDecimal tzhbhsje = BigDecimal.ZERO;
                Object key = objectMap.get("costitem2");
                List<Map<String, Object>> maps = parentidMap.get(key);
                if (maps != null){
                    for (Map<String, Object> map : maps) {
                        tzqhsje = tzqhsje.add((BigDecimal)map.get("tzqhsje"));
                        tzqbhsje = tzqbhsje.add((BigDecimal)map.get("tzqbhsje"));
                        sgtzzhsje3 = sgtzzhsje3.add((BigDecimal)map.get("sgtzzhsje3"));
                        sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal)map.get("sgtzzbhsje4"));
                        tzhhsje = tzhhsje.add((BigDecimal)map.get("tzhhsje"));
                        tzhbhsje = tzhbhsje.add((BigDecimal)map.get("tzhbhsje"));
                    }
                    // For example, children with pre-adjustment 100 and 50 and adjustments 10 and
                    // -5 give the parent 150 and 5.
                    objectMap.put("tzqhsje", tzqhsje);
                    objectMap.put("tzqbhsje", tzqbhsje);
                    objectMap.put("sgtzzhsje3", sgtzzhsje3);
                    objectMap.put("sgtzzbhsje4", sgtzzbhsje4);
                    // The after-adjustment values are recomputed from the summed parts, so the
                    // parent in that example gets 155.
                    objectMap.put("tzhhsje", sgtzzhsje3.add(tzqhsje));
                    objectMap.put("tzhbhsje", sgtzzbhsje4.add(tzqbhsje));
                }
            }
        }
    }

    /**
     * Sums one cost item's report period rows into the two pre-adjustment amounts, under the keys
     * the summary row reads. An empty list yields zero for both.
     */
    private static HashMap<String, BigDecimal> accumulatePeriodDataList(List<DynamicObject> periodDataList) {
        BigDecimal tzqhsje = BigDecimal.ZERO;
        BigDecimal tzqbhsje = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : periodDataList) {
            tzqhsje = tzqhsje.add(dynamicObject.getBigDecimal("taxamount"));
            tzqbhsje = tzqbhsje.add(dynamicObject.getBigDecimal("amount"));
        }
        HashMap<String, BigDecimal> map = new HashMap<>();
        map.put("tzqhsje", tzqhsje);
        map.put("tzqbhsje", tzqbhsje);
        return map;
    }


    /**
     * 获取成本调整跟底稿所有数据
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @param cbsgtz
     * @return Map, key表示单据字段, value表示要设置的值
     */
    public static Map<String, List> callBillAll(Long org, Long project, Long scheme, String version, List<Map<String, Object>> cbsgtz){
        // Results are keyed by entry: stxstz for entity adjustments, cbsgtz for manual adjustments
        // and cbhj for the summary.
        HashMap<String, List> map = new HashMap<>();
        // All three dimension ids are needed to find the income draft and the cost report; version
        // is passed on without a check.
        if (org != null && project != null && scheme != null){
            List<Map<String, Object>> stxstz = calcStxsTz(org, project, scheme, version);
            List<Map<String, Object>> cbhj = calcCbHj(org, project, scheme, version, stxstz, cbsgtz);
            map.put("stxstz", stxstz);
            map.put("cbsgtz", cbsgtz);
            map.put("cbhj", cbhj);
        }else {
            map.put("stxstz", new ArrayList<>(0));
            map.put("cbsgtz", cbsgtz);
            map.put("cbhj", new ArrayList<>(0));
        }
        return map;
    }

    /**
     * 成本项目调整底稿手工调整数据
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> getCbsgTzEntryData(Long orgid, Long projectId, Long schemeId, String version){
        // Reads the saved draft's manual adjustment entry, entryentity1, and returns an empty list
        // when no draft matches.
        DynamicObject dynamicObject = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (dynamicObject != null){
            DynamicObjectCollection cbsgEntity = dynamicObject.getDynamicObjectCollection("entryentity1");
            // 手工调整
            return getCbsgTzEntryData(cbsgEntity);
        }
        return new ArrayList<>();
    }

    /**
     * 成本项目调整底稿手工调整数据
     * @param cbsgEntity
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> getCbsgTzEntryData(DynamicObjectCollection cbsgEntity){
        List<Map<String, Object>> cbsgtz= new ArrayList<>();
        for (DynamicObject dynamicObject : cbsgEntity) {
            Map<String, Object> map = new HashMap<>();
            map.put("costadtype1", dynamicObject.get("costadtype1"));
            // costitem1 is reduced to its id as a Long, which is the key calcCbHj groups manual
            // adjustments on.
            map.put("costitem1", dynamicObject.getLong("costitem1.id"));
            map.put("sgtzzhsje1", dynamicObject.get("sgtzzhsje1"));
            map.put("sgtzzbhsje1", dynamicObject.get("sgtzzbhsje1"));
            map.put("comments", dynamicObject.get("comments"));
            cbsgtz.add(map);
        }
        return cbsgtz;
    }

    /**
     * 成本项目调整底稿成本合计数据
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @return
     */
    public static List<Map<String, Object>> getCbHjEntryData(Long orgid, Long projectId, Long schemeId, String version){
        // Reads the saved summary entry, entryentity2, and returns an empty list when no draft
        // matches.
        DynamicObject dynamicObject = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (dynamicObject != null){
            DynamicObjectCollection cbhjEntity = dynamicObject.getDynamicObjectCollection("entryentity2");
            // 合计成本
            return getCbHjEntryData(cbhjEntity);
        }
        return new ArrayList<>();
    }
    /**
     * 成本项目调整底稿成本合计数据
     * @param cbhjEntity
     * @return
     */
    public static List<Map<String, Object>> getCbHjEntryData(DynamicObjectCollection cbhjEntity){
        List<Map<String, Object>> cbhj = new ArrayList<>();
        for (DynamicObject dynamicObject : cbhjEntity) {
            Map<String, Object> map = new HashMap<>();
            map.put("costitemname", dynamicObject.get("costitemname"));
            // costitem2 is copied as read from the entry, not reduced to an id as in the other
            // readers.
            map.put("costitem2", dynamicObject.get("costitem2"));
            map.put("tzqhsje", dynamicObject.get("tzqhsje"));
            map.put("tzqbhsje", dynamicObject.get("tzqbhsje"));
            map.put("sgtzzhsje3", dynamicObject.get("sgtzzhsje3"));
            map.put("sgtzzbhsje4", dynamicObject.get("sgtzzbhsje4"));
            map.put("tzhhsje", dynamicObject.get("tzhhsje"));
            map.put("tzhbhsje", dynamicObject.get("tzhbhsje"));
            cbhj.add(map);
        }
        return cbhj;
    }

    /**
     * Replaces every row of the entity-adjustment entry with one new row per map, in list order.
     */
    public static void setStxsEntryEntity(DynamicObjectCollection stxsEntry, List<Map<String, Object>> stxstz) {
        // Clearing first means that rows no longer produced are dropped rather than kept beside
        // the new ones.
        stxsEntry.clear();
        for (int i = 0; i < stxstz.size(); i++) {
            Map<String, Object> map = stxstz.get(i);
            DynamicObject dynamicObject = stxsEntry.addNew();
            // 获取扩展服务接口
            List<ICostAdjustDraftExtService> extServiceList = getCostAdjustDraftExtServices();
            // 执行扩展字段赋值逻辑
            extServiceList.forEach(service -> service.setStxsTzFieldDataToDynamic(dynamicObject, map));
            // The standard fields are set after the plugins run, so a plugin that writes one of
            // these five fields has its value overwritten.
            dynamicObject.set("costadtype", map.get("costadtype"));
            dynamicObject.set("clearterm", map.get("clearterm"));
            dynamicObject.set("costitem", map.get("costitem"));
            dynamicObject.set("sgtzzhsje", map.get("sgtzzhsje"));
            dynamicObject.set("sgtzzbhsje", map.get("sgtzzbhsje"));
        }
    }

    /**
     * 查询单据
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @return DynamicObject
     */
    public static DynamicObject queryCostAdjustDraft(Long orgid, Long projectId, Long schemeId, String version){
        // The id is looked up first by the four keys, and then the full bill with its entries is
        // loaded by that id. The method returns null when nothing matches.
        QFilter org = new QFilter("org", "=", orgid);
        QFilter project = new QFilter("houseproject", "=", projectId);
        QFilter scheme = new QFilter("scheme", "=", schemeId);
        QFilter versionQF = new QFilter("version", "=", version);
        DynamicObject idRow = QueryServiceHelper.queryOne(ENTITY_KEY, "id", new QFilter[]{org, project, scheme, versionQF});
        if (idRow != null){
            return BusinessDataServiceHelper.loadSingle(idRow.get("id"), MetadataServiceHelper.getDataEntityType(ENTITY_KEY));
        }
        return null;
    }

    /**
     * 成本项目调整底稿实体调整数据
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     * @return
     */
    public static List<Map<String, Object>> getStxsTzEntryData(Long orgid, Long projectId, Long schemeId, String version){
        DynamicObject dynamicObject = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (dynamicObject != null){
            DynamicObjectCollection stxsEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            // 实体调整
            return getStxsTzEntryData(stxsEntry);
        }
        return new ArrayList<>();
    }

    /**
     * 成本项目调整底稿实体调整数据
     * @param stxsEntry
     * @return
     */
    public static List<Map<String, Object>> getStxsTzEntryData(DynamicObjectCollection stxsEntry){

        // Builds maps with the same keys that calcStxsTz produces, so that saved rows and computed
        // rows share one shape.
        List<Map<String, Object>> cbsgtz= new ArrayList<>();
        for (DynamicObject dynamicObject : stxsEntry) {
            Map<String, Object> map = new HashMap<>();
            map.put("costadtype", dynamicObject.get("costadtype"));
            map.put("clearterm", dynamicObject.get("clearterm"));
            map.put("costitem", dynamicObject.getLong("costitem.id"));
            map.put("sgtzzhsje", dynamicObject.get("sgtzzhsje"));
            map.put("sgtzzbhsje", dynamicObject.get("sgtzzbhsje"));
            // 获取扩展服务接口
            List<ICostAdjustDraftExtService> extServiceList = getCostAdjustDraftExtServices();
            // 执行扩展字段取值逻辑
            extServiceList.forEach(service -> service.setStxsTzFieldDataToMap(dynamicObject, map));
            // Plugins fill their fields after the standard ones, so they can also overwrite those
            // before the map is added.
            cbsgtz.add(map);
        }
        return cbsgtz;
    }


    /**
     * Replaces the summary entry with the given rows. On the total row it also copies the with-tax
     * totals onto the bill header.
     */
    public static void setCbhjEntryEntity(DynamicObjectCollection cbhjEntry, List<Map<String, Object>> cbhj) {
        cbhjEntry.clear();
        for (int i = 0; i < cbhj.size(); i++) {
            Map<String, Object> map = cbhj.get(i);
            DynamicObject dynamicObject = cbhjEntry.addNew();
            dynamicObject.set("costitemname", map.get("costitemname"));
            dynamicObject.set("costitem2", map.get("costitem2"));
            dynamicObject.set("tzqhsje", map.get("tzqhsje"));
            dynamicObject.set("tzqbhsje", map.get("tzqbhsje"));
            dynamicObject.set("sgtzzhsje3", map.get("sgtzzhsje3"));
            dynamicObject.set("sgtzzbhsje4", map.get("sgtzzbhsje4"));
            dynamicObject.set("tzhhsje", map.get("tzhhsje"));
            dynamicObject.set("tzhbhsje", map.get("tzhbhsje"));
            // The cast expects costitem2 to be a Long. The 0L marker from calcHjRow identifies the
            // total row, whose with-tax pre-adjustment, adjustment and after-adjustment amounts go
            // to the parent bill's befortaxamount, adjamount and aftertaxamount.
            if (0L == (long)map.get("costitem2")){
                // 调整前金额
                ((DynamicObject)cbhjEntry.getParent()).set("befortaxamount", map.get("tzqhsje"));
                // 调增（减）
                ((DynamicObject)cbhjEntry.getParent()).set("adjamount", map.get("sgtzzhsje3"));
                // 调整后金额
                ((DynamicObject)cbhjEntry.getParent()).set("aftertaxamount", map.get("tzhhsje"));
            }
        }
    }

    /**
     * 重算底稿，重新计算底稿，保存单据
     * @param billid
     * @return OperationResult
     */
    public static OperationResult reCalc(Long billid){
        // Returns null when no bill has this id; recalc turns that into a not-found result.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billid, ENTITY_KEY);
        if (dynamicObject != null){
            long org = dynamicObject.getLong("org.id");
            long project = dynamicObject.getLong("houseproject.id");
            long scheme = dynamicObject.getLong("scheme.id");
            String version = dynamicObject.getString("version");
            String billStatus = dynamicObject.getString("billstatus");
            // Only bills in status A, which the message calls staged, may be recalculated. Any
            // other status returns a fatal result before anything changes.
            if (!"A".equals(billStatus)){
                return OperationResultHelper.getFatalErrorOperateResult(
                        "reclac" ,
                        Collections.singletonList(
                                ResManager.loadKDString("只能选“暂存”的单据。", "CostAdjustDraftService_3", "taxc-tcept")),
                        "" ,
                        1,
                        new ArrayList<>());
            }
            DynamicObjectCollection entryentity2 = dynamicObject.getDynamicObjectCollection("entryentity2");
            // When the saved summary's cost items differ from the current template's,
            // recalculation is refused and the user is told to reset the draft.
            boolean changedCostItem = isChangedCostItem(org, project, scheme, version, entryentity2);
            if (changedCostItem){
                return OperationResultHelper.getFatalErrorOperateResult(
                        "reclac" ,
                        Collections.singletonList(
                                ResManager.loadKDString("成本报表中的成本项目已变更，请重置底稿。", "CostAdjustDraftService_1", "taxc-tcept")),
                        "" ,
                        1,
                        new ArrayList<>());
            }

            // Recalculation changes only the loaded object in memory; nothing is stored until the
            // save operation below.
            doRecalc(dynamicObject);

            // 保存单据
            OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY_KEY, new DynamicObject[]{dynamicObject}, OperateOption.create());
            // 保存成功后通知单据变更
            if(save.isSuccess()){
                // Listeners are notified only after a successful save; a failed save result is
                // returned unchanged.
                DeskServiceMediator.fireBillChange(ENTITY_KEY,billid);
            }
            return save;
        }
        return null;
    }

    /**
     * Manual adjustments are kept from the bill's own entry, while entity adjustments and the
     * summary are rebuilt from the income draft and cost report. All results are written back into
     * the same object.
     */
    private static void doRecalc(DynamicObject dynamicObject) {
        Long orgid = (Long) (dynamicObject.get("org.id"));
        Long projectId = (Long) (dynamicObject.get("houseproject.id"));
        Long schemeId = (Long) (dynamicObject.get("scheme.id"));
        String version = dynamicObject.getString("version");
        List<Map<String, Object>> cbsgtz = getCbsgTzEntryData(dynamicObject.getDynamicObjectCollection("entryentity1"));
        Map<String, List> resultListMap = callBillAll(orgid, projectId, schemeId, version, cbsgtz);
        setStxsEntryEntity(dynamicObject.getDynamicObjectCollection("entryentity"), resultListMap.get("stxstz"));
        setCbhjEntryEntity(dynamicObject.getDynamicObjectCollection("entryentity2"), resultListMap.get("cbhj"));
    }

    @Override
    public String getBillNumber() {
        // The entity key serves as the bill number, which recalc also uses for its existence
        // check.
        return ENTITY_KEY;
    }

    @Override
    public Map<String, String> getInfoSyncField() {
        // Maps the generic field keys expected by the service contract onto this bill's field
        // names; the modify-date key points at modifytime.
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
    public Map<String,Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        // The source bill is cloned, and clearing the id makes the save insert a new bill rather
        // than overwrite the source.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, ENTITY_KEY);
        DynamicObject newObj = (DynamicObject)new CloneUtils(false, true).clone(single);
        newObj.set("id",null);
        newObj.set("version",newVersion);
        // The bill number for the clone is generated using the source bill's org.
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno",billno);
        // 将单据状态置为暂存
        newObj.set("billstatus","A");
        // The status is reset to A so that the copy starts staged, which reCalc requires. The
        // returned map is built from the first saved object.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        return ServiceResultUtils.returnResultHandler(save[0]);
    }

    /**
     * 是否支持重算
     */
    @Override
    public boolean isSupportRecalc() {
        // Declares that recalc below is available for this bill type.
        return true;
    }

    /**
     * 重算
     */
    @Override
    public Map<String,Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // The existence check gives a missing bill a not-found result. A null from reCalc, for a
        // bill that disappeared in the meantime, falls through to the same result.
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            OperationResult save = reCalc(billpk);
            if (save != null) {
                // Any OperationResult, failed or successful, is converted into the result map.
                return AbstractDeskMeasureService.getResultMapFromOpRe(null, save);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。", "CostAdjustDraftService_2", "taxc-tcept"),null);
    }

    /**
     * 成本项目是否发生了变更
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @param entryentity2
     * @return
     */
    @SuppressWarnings("unlikely-arg-type")
    public static boolean isChangedCostItem(Long org, Long project, Long scheme, String version, DynamicObjectCollection entryentity2){
        // Saved item ids come from the summary rows' costitem2 references; rows with no reference
        // are skipped.
        Set<Long> dbSets = entryentity2.stream().map(row -> row.getDynamicObject("costitem2"))
                .filter(costItem -> costItem != null)
                .map(costItem -> costItem.getLong("id"))
                .collect(Collectors.toSet());

        DynamicObject costReport = CostReportDataService.queryAllPeriodData(org, project, scheme, version);

        // Without a cost report the current set stays empty, so every saved item counts as
        // removed. If there are no saved items either, the result is unchanged.
        Set<Long> nowSets = new HashSet<>(4);
        if (costReport != null){
            Object costreporttplid = costReport.get("costreporttpl.id");
            List<DynamicObject> costItems = CostReportDataService.queryCostreportTplCostItems(costreporttplid);
            // Applies the same below-level-4 filter as calcCbHj, so both sets cover the same
            // template items.
            nowSets = costItems.stream().filter(costItem -> costItem.getInt("level") < 4)
                    .map(costItem -> costItem.getLong("id"))
                    .collect(Collectors.toSet());
        }
        // A difference in either direction counts. Saved {1,2,3} against template {1,2,4} has item
        // 3 removed and returns true, while equal sets return false; order and duplicates do not
        // matter because both are sets.
        Sets.SetView<Long> removedItems = Sets.difference(dbSets, nowSets);
        if (removedItems.size() > 0){
            return true;
        }
        Sets.SetView<Long> addedItems = Sets.difference(nowSets, dbSets);
        if (addedItems.size() > 0){
            return true;
        }
        return false;
    }
}
