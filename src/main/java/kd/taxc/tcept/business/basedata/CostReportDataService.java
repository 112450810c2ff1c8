package kd.taxc.tcept.business.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostReportDataService {
    private static final String TDM_COSTREPORT = "tdm_costrpt";
    private static final String TDM_COSTITEM = "tdm_costitem";
    private static final String TDM_COSTREPORT_TPL = "tdm_costtpl";


    /**
     * 根据成本项目获取各级编码集合
     *
     * @param costitemIds
     * @return 包含各级成本项目编码的集合
     */
    public static Set<String> queryCostItemsUpLevelNumbers(Collection<Object> costitemIds) {
        // Query the entity to get all cost items by their IDs
        DynamicObject[] load = BusinessDataServiceHelper.load(costitemIds.toArray(), MetadataServiceHelper.getDataEntityType(TDM_COSTITEM));
        // Use a HashSet to store unique numbers after splitting
        HashSet<String> set = new HashSet<>();
        // Iterate over each DynamicObject (cost item) in the array
        for (DynamicObject dynamicObject : load) {
            // Get the longnumber of the cost item (hierarchical structure)
            String longnumber = dynamicObject.getString("longnumber");
            // If longnumber is null, skip processing
            if (longnumber == null) {
                continue;
            }

            // Split the longnumber by the delimiter '.' to get hierarchical level
            String[] split = longnumber.split("\\.");

            // Add each split level to the set
            for (String s : split) {
                set.add(s);
            }
        }
        // Return the set containing unique numbers at all levels
        return set;
    }


    /**
     * @param id 模板ID
     * @return 模板下的子项
     */
    public static List<DynamicObject> queryCostreportTplCostItems(Object id) {
        // Template entries without a cost item are skipped. The rest are loaded in a single batch.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, TDM_COSTREPORT_TPL);
        List<Object> ids = object.getDynamicObjectCollection("entryentity").stream().filter(entry -> entry.getDynamicObject("costitem") != null).map(entry -> entry.get("costitem.id")).collect(Collectors.toList());
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(TDM_COSTITEM));
        return Arrays.stream(load).collect(Collectors.toList());
    }

    /**
     * 成本核算 信息采集表
     *
     * @param orgid
     * @param projectid
     * @return 成本核算 信息采集表
     */
    public static DynamicObject queryAllPeriodData(Long orgid, Long projectid, Long schemeId, String version) {
        // The report must be created by this org for this project, have status C and enable 1, and
        // carry the cost version resolved from the scheme and version.
        QFilter taxorg = new QFilter("createorg", "=", orgid);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter project = new QFilter("taxproject", "=", projectid);
        Long costVer = SchemaDataService.queryVersionEntryCostVer(schemeId, version);
        QFilter qFilter = new QFilter("version", "=", costVer);
        DynamicObject queryOne = QueryServiceHelper.queryOne(CostReportDataService.TDM_COSTREPORT, "id", new QFilter[]{taxorg, project, enable, status, qFilter});
        if (queryOne != null) {
            // The query only finds the id, and the full report is then loaded by that id.
            return BusinessDataServiceHelper.loadSingle(queryOne.get("id"), MetadataServiceHelper.getDataEntityType(TDM_COSTREPORT));
        }
        return null;
    }

    /**
     * @param orgid
     * @param projectid
     * @return 成本核算 信息采集表 对应的 成本表模板 自定义科目
     */
    public static List<DynamicObject> queryCostItemOfTplByReport(Long orgid, Long projectid, Long schemeId, String version) {
        DynamicObject costReport = queryAllPeriodData(orgid, projectid, schemeId, version);
        // Returns an empty list when no report matches.
        if (costReport != null) {
            Object costreporttplid = costReport.get("costreporttpl.id");
            return queryCostreportTplCostItems(costreporttplid);
        }
        return new ArrayList<>();
    }

    /**
     * 成本核算 信息采集表 中出现的 三级及以内成本项目里 没有下级的成本项目 id
     *
     * @param org
     * @param houseproject
     * @return
     */
    public static Set<Object> getLastLevelCostItemIdsByUniq(Object org, Object houseproject, Long schemeId, String version) {
        // Unlike queryAllPeriodData, status and enable are not filtered here.
        Long costVer = SchemaDataService.queryVersionEntryCostVer(schemeId, version);
        QFilter qFilter = new QFilter("createorg", "=", org);
        QFilter qFilter2 = new QFilter("taxproject", "=", houseproject);
        QFilter qFilter3 = new QFilter("version", "=", costVer);
        DynamicObjectCollection queryResult = QueryServiceHelper.query(TDM_COSTREPORT, "entryentity.costitem costitem", new QFilter[]{qFilter, qFilter2, qFilter3});
        Set<Object> costitemIds = queryResult.stream().map(row -> row.get("costitem")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", costitemIds);
        // Only cost items at level 3 or above in the hierarchy are kept.
        QFilter levelFilter = new QFilter("level", "<=", 3);
        queryResult = QueryServiceHelper.query(TDM_COSTITEM, "id,parent", new QFilter[]{idFilter, levelFilter});
        // Records every id that is a parent of a selected item. The merge keeps the first value,
        // so repeated parents do not make toMap throw.
        Map<Object, String> parentMap = queryResult.stream().collect(Collectors.toMap(row -> row.get("parent"), row -> "1", (existing, replacement) -> existing));
        Iterator<DynamicObject> iterator = queryResult.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            // Removes items that are parents of other selected items. Example: A, B under A, and C
            // under B leave only C. An item counts as a leaf only relative to this selection.
            if (parentMap.containsKey(next.get("id"))) {
                iterator.remove();
            }
        }
        return queryResult.stream().map(row -> row.get("id")).collect(Collectors.toSet());
    }

}
