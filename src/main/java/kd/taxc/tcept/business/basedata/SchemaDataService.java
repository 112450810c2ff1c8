/*
 * Reads clearing scheme records of tcept_scheme and keeps two ledger entities, tcept_project_desk
 * and tcept_desk_bill_record, in step with each scheme's version rows. The static helpers load a
 * scheme by id, or filter by org, project, enable and status, then search its entryentity rows by
 * versioncode for income and cost version references, version names and the clearing period.
 * syncCreateBill walks each scheme's version rows: it adds a project desk for any version without
 * one, and for every control range entry from DeskService it either builds a new bill record or
 * refreshes the stored one. It gathers everything into two batches and saves them at the end.
 * createVersionAndSyncData appends a version row, saves the scheme and then calls syncCreateBill
 * so the ledgers pick up the new version.
 */
package kd.taxc.tcept.business.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.statistics.DeskService;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;

/**
 * @Description: 土地增值税清算方案数据服务类
 */
public class SchemaDataService {
    private static final String TCEPT_SCHEME = "tcept_scheme";
    public static final String TCEPT_PROJECT_DESK = "tcept_project_desk";
    public static final String TCEPT_DESK_BILL_RECORD = "tcept_desk_bill_record";

    /**
     * 查找上一个最近启用的方案
     *
     * @param orgid     组织id
     * @param projectid 项目id
     * @return
     */
    public static Long queryLastScheme(Long orgid, Long projectid) {
        QFilter taxorg = new QFilter("org", QCP.equals, orgid);
        QFilter enable = new QFilter("enable", QCP.equals, "1");
        QFilter status = new QFilter("status", QCP.equals, "C");
        QFilter project = new QFilter("project", QCP.equals, projectid);
        // Sorting by modifytime descending puts the newest matching scheme in row 0. Null comes
        // back when no scheme for this org and project passes the enable and status filters.
        DynamicObjectCollection rows = QueryServiceHelper.query(TCEPT_SCHEME, "id", new QFilter[]{taxorg, project, enable, status}, "modifytime desc");

        return rows.size() == 0 ? null : rows.get(0).getLong("id");
    }

    /**
     * 查询方案是否剩余土地重新公摊
     *
     * @param schemeId
     * @return
     */
    public static Boolean querySchemeReshareofuncleart(Long schemeId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, TCEPT_SCHEME);
        String reshareofunclear = dynamicObject.getString("reshareofunclear");
        // The result is true only when the stored flag is exactly "1", so an empty or any other
        // value gives false.
        return "1".equals(reshareofunclear);
    }

    /**
     * 查询方案是否相同清算旧房地产
     *
     * @param schemeId
     * @return
     */
    public static Boolean querySchemeSameclearofcost(Long schemeId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, TCEPT_SCHEME);
        String sameclearofcost = dynamicObject.getString("sameclearofcost");
        // Uses the same rule as querySchemeReshareofuncleart: only the exact text "1" gives true.
        return "1".equals(sameclearofcost);
    }

    /**
     * 查找所有方案的版本号及版本名称
     *
     * @return (方案id+版本号):版本名称
     */
    public static Map<String, String> queryVersionNameMap() {
        // Selecting entryentity fields joins header and entries, so there is one row per version
        // row. The key joins the scheme id and versioncode with no separator: id 100 and code
        // "S-0001" give "100S-0001". A blank name becomes "", and on a duplicate key the first row
        // is kept, so toMap does not throw.
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_SCHEME, "id, entryentity.versioncode versioncode, entryentity.versionname versionname",
                QFilter.isNotNull("id").toArray());
        return query.stream().collect(Collectors.toMap(row -> row.getString("id") + row.getString("versioncode"), second ->
                        StringUtil.isNotEmpty(second.getString("versionname")) ? second.getString("versionname") : "",
                (existing, replacement) -> existing));
    }

    /**
     * Unlike the static helpers this is an instance method. It lists version rows of every scheme,
     * drops rows with an empty versioncode, and keeps repeats as separate items.
     */
    public List<ComboItem> queryVersionComboItems() {
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_SCHEME, "id, entryentity.versioncode versioncode, entryentity.versionname versionname",
                QFilter.isNotNull("id").toArray());
        return query.stream()
                .filter(row -> StringUtil.isNotEmpty(row.getString("versioncode")))
                .map(row -> new ComboItem(new LocaleString(row.getString("versionname")), row.getString("versioncode")))
                .collect(Collectors.toList());
    }

    /**
     * 查收入版本
     *
     * @param scheme  方案id
     * @param version 版本号
     * @return
     */
    public static Long queryVersionEntryIncomeVer(Long scheme, String version) {
        // Returns 0 rather than null when the scheme or version row is not found. getLong on
        // "incomever.id" reads the id of the referenced income version.
        DynamicObject dynamicObject = queryVersionEntry(scheme, version);
        if (dynamicObject != null) {
            return dynamicObject.getLong("incomever.id");
        }
        return 0L;
    }

    /**
     * 查找成本版本
     *
     * @param scheme  方案id
     * @param version 版本号
     * @return
     */
    public static Long queryVersionEntryCostVer(Long scheme, String version) {
        // Same lookup as queryVersionEntryIncomeVer, but it reads the cost version reference; 0
        // means no matching row.
        DynamicObject dynamicObject = queryVersionEntry(scheme, version);
        if (dynamicObject != null) {
            return dynamicObject.getLong("costver.id");
        }
        return 0L;
    }

    /**
     * 查找分录信息
     *
     * @param scheme  方案id
     * @param version 版本号
     * @return
     */
    public static DynamicObject queryVersionEntry(Long scheme, String version) {
        // Loads the whole scheme through querySchemeSingle and scans its version rows in stored
        // order; the first equal versioncode wins. A null id, an unknown scheme, a null version or
        // no match all give null.
        DynamicObject dynamicObject = querySchemeSingle(scheme);
        if (dynamicObject != null && version != null) {
            Optional<DynamicObject> first = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> version.equals(row.getString("versioncode"))).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }


    /**
     * Scans the rows the same way as queryVersionEntry but returns the versionname. Here version
     * is compared without a null check, so callers must pass a non-null code.
     */
    public static String queryVersionName(Long scheme, String version) {
        DynamicObject dynamicObject = querySchemeSingle(scheme);
        if (dynamicObject != null) {
            Optional<String> first = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> version.equals(row.getString("versioncode"))).map(row -> row.getString("versionname")).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }


    /**
     * 查询单个方案信息
     *
     * @param schemeId
     * @return
     */
    public static DynamicObject querySchemeSingle(Long schemeId) {
        // The exists check means an unknown id returns null instead of being loaded. A null id
        // short-circuits before any query runs.
        if (schemeId != null && QueryServiceHelper.exists(TCEPT_SCHEME, schemeId)) {
            return BusinessDataServiceHelper.loadSingle(schemeId, TCEPT_SCHEME);
        }
        return null;
    }

    /**
     * 查找清算周期的结束月份
     *
     * @param schemeId 方案id
     * @return
     */
    public static int querySchemeClearperiod(Long schemeId) {
        // The stored text is parsed through BigDecimal and truncated by intValue, so "12" gives 12
        // and "6.0" gives 6. A null id or a scheme that does not load gives 1.
        if (schemeId != null) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, TCEPT_SCHEME);
            if (scheme != null) {
                // 结束月份时间
                String clearperiod = scheme.getString("clearperiod");
                return new BigDecimal(clearperiod).intValue();
            }
        }
        return 1;
    }

    /**
     * 查找清算周期的结束月份
     *
     * @param orgId     组织id
     * @param projectId 项目id
     * @param schemeId  方案id
     * @return
     */
    public static int querySchemeClearperiod(Long orgId, Long projectId, Long schemeId) {
        // Reads the same field as the one-argument overload, but only from a scheme that also
        // matches the org and project and passes the enable and status filters. Integer.parseInt
        // requires a plain integer text. When nothing matches the result is 0, not 1.
        QFilter q1 = new QFilter("id", QCP.equals, schemeId);
        QFilter q2 = new QFilter("org", QCP.equals, orgId);
        QFilter q3 = new QFilter("project", QCP.equals, projectId);
        QFilter q4 = new QFilter("enable", QCP.equals, "1");
        QFilter q5 = new QFilter("status", QCP.equals, "C");

        DynamicObject object = QueryServiceHelper.queryOne(TCEPT_SCHEME, "clearperiod", new QFilter[]{q1, q2, q3, q4, q5});
        return object != null ? Integer.parseInt(object.getString("clearperiod")) : 0;
    }


    /**
     * 结束月份
     *
     * @param clearperiod
     * @return
     */
    public static List<ComboItem> getItemsByClearPeriod(int clearperiod) {
        return ClearPeriodEnum.getClearPeriods(clearperiod);
    }

    public void syncCreateBill(DynamicObject[] dataEntities) {
        // Both collections gather rows across every passed scheme, so each entity type is written
        // in a single save call at the end.
        DynamicObjectCollection projectDesks = new DynamicObjectCollection(); // 分版本同步
        DynamicObjectCollection billRecordDesks = new DynamicObjectCollection(); // 分账单类型同步
        for (DynamicObject dataEntity : dataEntities) {
            // 1. 查询该方案中存在的版本号集合
            long orgId = dataEntity.getDynamicObject("org").getLong("id");
            long projectId = dataEntity.getDynamicObject("project").getLong("id");
            long schemeId = dataEntity.getLong("id");
            // These lookups read ledgers already stored for this org, project and scheme. Project
            // desks are matched by billno, which holds a versioncode, and bill records by
            // "versioncode_billmetanumber".
            List<String> existsVersionInfoOfProjectDesks = getExistsVersionInfoOfProjectDesk(orgId, projectId, schemeId);
            List<String> existsVersionInfoOfBillRecords = getExistsVersionInfoOfBillRecordKey(orgId, projectId, schemeId);
            Map<String, Map<String, DynamicObject>> existsVersionInfoOfBillRecordMap = getExistsVersionInfoOfBillRecordMap(orgId, projectId, schemeId);

            // 2. 获取该方案中全部版本号集合
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            // The control range list is fetched once per scheme. Its order sets controlseq: index
            // 0 becomes seq 1.
            List<DynamicObject> controlRange = new DeskService().getControlRange();
            for (DynamicObject entryrow : entryentity) {
                // 3. 若不存在，则创建初始化数据台账
                if (!existsVersionInfoOfProjectDesks.contains(entryrow.getString("versioncode"))) {
                    projectDesks.add(initProjectDesk(dataEntity, entryrow));
                }

                // 4. 按照控制范围集合进行版本与控制范围的记录创建
                for (int i = 0; i < controlRange.size(); i++) {
                    DynamicObject recordMeta = controlRange.get(i);
                    String number = recordMeta.getString("number");
                    String name = recordMeta.getString("name");
                    // Version "S-0001" with control number "X" gives the key "S-0001_X". If that
                    // key is not stored, a new record is built.
                    if (!existsVersionInfoOfBillRecords.contains(entryrow.getString("versioncode") + "_" + number)) {
                        DynamicObject item = initBillRecordDesk(dataEntity, entryrow, i + 1, number, name);
                        billRecordDesks.add(item);
                    } else{
                        // The stored record is found by billmetanumber and then by version. It
                        // gets its seq, bill name and version name refreshed, so a reordered or
                        // renamed control range entry reaches stored records. If either lookup
                        // misses, nothing is queued for that pair.
                        Map<String, DynamicObject> map = existsVersionInfoOfBillRecordMap.get(number);
                        if(map!=null) {
                            DynamicObject versionRecord = map.get(entryrow.getString("versioncode"));
                            if(versionRecord!=null) {
                                DynamicObject item = updateBillRecordDesk(versionRecord, entryrow, i + 1, name);
                                item.set("version", entryrow.getString("versioncode"));
                                item.set("versionname", entryrow.getString("versionname"));
                                billRecordDesks.add(item);
                            }
                        }
                    }
                }
            }


        }

        // Saving is skipped for an empty batch. Project desks are written before bill records.
        if (!CollectionUtils.isEmpty(projectDesks)) {
            SaveServiceHelper.save(projectDesks.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(billRecordDesks)) {
            SaveServiceHelper.save(billRecordDesks.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Changes the passed record in place and returns the same object. The caller then sets version
     * and versionname on it.
     */
    private DynamicObject updateBillRecordDesk(DynamicObject dynamicObject, DynamicObject entryrow, int seq, String name) {
        dynamicObject.set("controlseq", seq);
        dynamicObject.set("billname", name);
        return dynamicObject;
    }

    // 获取key - map<version,record>
    private Map<String, Map<String, DynamicObject>> getExistsVersionInfoOfBillRecordMap(long orgId, long projectId, long schemeId) {
        // Full records are loaded, not just query rows, so they can be changed and saved again.
        // The outer map is keyed by billmetanumber and the inner one by version: records A/S-0001
        // and A/S-0002 give {A:{S-0001:r1, S-0002:r2}}. If two records share both keys, the later
        // one in load order is kept.
        DynamicObjectCollection query = getBillRecord(orgId, projectId, schemeId);
        List<Object> ids = query.stream().map(row -> row.get("id")).collect(Collectors.toList());
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));
        Map<String, List<DynamicObject>> firstGroup = Arrays.stream(load).collect(Collectors.groupingBy(
                row -> row.getString("billmetanumber")));
        HashMap<String, Map<String, DynamicObject>> hashMap = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entry : firstGroup.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            Map<String, DynamicObject> versionMap = new HashMap<>(8);
            for (DynamicObject billRecord : value) {
                versionMap.put(billRecord.getString("version"), billRecord);
            }
            hashMap.put(key, versionMap);
        }
        return hashMap;
    }


    private List<String> getExistsVersionInfoOfProjectDesk(long orgId, long projectId, long schemeId) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("project", QCP.equals, projectId);
        QFilter q3 = new QFilter("scheme", QCP.equals, schemeId);
        // billno holds the versioncode written by initProjectDesk, which is why this list is
        // compared against entry versioncodes. An empty result gives a new empty list.
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_PROJECT_DESK, "billno", new QFilter[]{q1, q2, q3});
        if (!CollectionUtils.isEmpty(query)) {
            return query.stream().map(s -> s.getString("billno")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private List<String> getExistsVersionInfoOfBillRecordKey(long orgId, long projectId, long schemeId) {
        DynamicObjectCollection query = getBillRecord(orgId, projectId, schemeId);
        if (!CollectionUtils.isEmpty(query)) {
            // The key format must match the one built in syncCreateBill: version, "_", then
            // billmetanumber.
            return query.stream().map(s -> s.getString("version") + "_" + s.getString("billmetanumber")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private DynamicObjectCollection getBillRecord(long orgId, long projectId, long schemeId) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("project", QCP.equals, projectId);
        QFilter q3 = new QFilter("scheme", QCP.equals, schemeId);
        // This query feeds both the key list and the record map. It selects only the key fields
        // and the id needed for loading.
        return QueryServiceHelper.query(TCEPT_DESK_BILL_RECORD, "version,billmetanumber,id", new QFilter[]{q1, q2, q3});
    }

    private DynamicObject initProjectDesk(DynamicObject dataEntity, DynamicObject object) {
        // The new desk starts with billstatus "A". Org and project are stored as ids read from the
        // scheme's references, so those references must be loaded on dataEntity.
        DynamicObject projectDesk = BusinessDataServiceHelper.newDynamicObject(TCEPT_PROJECT_DESK);
        projectDesk.set("billno", object.getString("versioncode"));
        projectDesk.set("versionname", object.getString("versionname"));
        projectDesk.set("billstatus", "A");
        projectDesk.set("org", dataEntity.getDynamicObject("org").getLong("id"));
        projectDesk.set("project", dataEntity.getDynamicObject("project").getLong("id"));
        projectDesk.set("scheme", dataEntity.getLong("id"));
        return projectDesk;
    }

    private DynamicObject initBillRecordDesk(DynamicObject dataEntity, DynamicObject object, int seq, String number,
                                             String name) {
        // Copies the scheme identity and version, the control range number and name, the current
        // user and the current time. createstatus starts at "wbz", and seq is the 1-based position
        // in the control range.
        DynamicObject deskBillRecord = BusinessDataServiceHelper.newDynamicObject(TCEPT_DESK_BILL_RECORD);
        deskBillRecord.set("org", dataEntity.getDynamicObject("org").getLong("id"));
        deskBillRecord.set("project", dataEntity.getDynamicObject("project").getLong("id"));
        deskBillRecord.set("scheme", dataEntity.getLong("id"));
        deskBillRecord.set("version", object.getString("versioncode"));
        deskBillRecord.set("versionname", object.getString("versionname"));
        deskBillRecord.set("billmetanumber", number);
        deskBillRecord.set("billname", name);
        deskBillRecord.set("creater", RequestContext.get().getCurrUserId());
        deskBillRecord.set("createdate", new Date());
        deskBillRecord.set("controlseq", seq);
        deskBillRecord.set("createstatus", "wbz");
        return deskBillRecord;
    }

    /**
     * 创建版本并同步数据台账
     *
     * @param scheme
     * @return
     */
    public String createVersionAndSyncData(Long scheme, String versionname) {
        // The method returns the versioncode of the row it adds.
        String newVersion = "";
        DynamicObject object = BusinessDataServiceHelper.loadSingle(scheme, TCEPT_SCHEME);
        String number = object.getString("number");
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            // For a scheme with no version rows, the first row gets number plus "-0001", seq 1 and
            // the name "V1": scheme number "FA01" gives "FA01-0001". The versionname argument is
            // not used in this branch.
            DynamicObject initRow = entryentity.addNew();
            String versioncode = String.format("%1$s-%2$s", number, "0001");
            initRow.set("versioncode", versioncode);
            initRow.set("seq", 1);
            initRow.set("versionname", "V1");
            newVersion = versioncode;
        } else {
            // 先查询当前版本信息
            Optional<DynamicObject> original = entryentity.stream().filter(row -> versionname.equals(row.getString("versionname"))).findFirst();
            if (!original.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("找不到此版本号，请确认方案版本号是否被删除。", "SchemaDataService_0", "taxc-tcept", new Object[0]));
            }
            // 按照id比较，获取id最大的行
            DynamicObject maxIdRow = entryentity.stream().max(Comparator.comparing(row -> row.getLong("id"))).get();
            DynamicObject newRow = entryentity.addNew();
            String[] codeParts = maxIdRow.getString("versioncode").split("-");
            String[] nameParts = maxIdRow.getString("versionname").split("V");
            // The code suffix is the last "-" part plus one, padded to four digits: "FA01-0007"
            // gives "FA01-0008", and 9999 gives "10000" because %04d only sets a minimum width.
            // The name uses the text after "V": "V7" splits to "" and "7", giving "V8".
            String increaseCode = String.format("%04d", Integer.parseInt(codeParts[codeParts.length - 1]) + 1);
            Integer newvername = Integer.parseInt(nameParts[1]) + 1;
            String versioncode = String.format("%1$s-%2$s", number, increaseCode);
            newRow.set("versioncode", versioncode);
            newRow.set("seq", maxIdRow.getInt("seq") + 1);
            newRow.set("versionname", String.format("%1$s%2$s", "V", newvername));
            newRow.set("incomever", original.get().get("incomever"));
            newRow.set("costver", original.get().get("costver"));
            newVersion = versioncode;
        }
        // The scheme, with its new row, is saved first. syncCreateBill then creates the desk and
        // bill records for any version that has none.
        SaveServiceHelper.save(new DynamicObject[]{object});
        this.syncCreateBill(new DynamicObject[]{object});
        return newVersion;
    }
}
