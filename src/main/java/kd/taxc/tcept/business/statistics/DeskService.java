/*
 * Keeps a per-tax-bill tracking record for each organization, project, scheme and version in step
 * with the tax bills it tracks, and runs batch actions over those bills through per-bill-type
 * plugins. The bill plugins call back on bill change or delete, and this code copies identifying
 * and status fields from the bill onto the matching record. Batch submit, unsubmit, audit, unaudit
 * and version copy load a project's records, sort them by controlseq, and call the plugin for each
 * record that holds a bill. Records are grouped by the key org, project, scheme and version. The
 * project desk's billno acts as the version value on its records.
 */
package kd.taxc.tcept.business.statistics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.common.exception.TceptBizException;

/**
 * description:企业工作台服务
 *
 */
public class DeskService {


    private static final Log LOGGER = LogFactory.getLog(DeskService.class);

    /**
     * Entity of the project desk rows; each row carries org, project, scheme, versionname and
     * billstatus, and its billno is matched against the version field of bill records.
     */
    public static final String TCEPT_PROJECT_DESK = "tcept_project_desk";
    /**
     * Entity of the bill records: one row per bill type (billmetanumber) within an org, project,
     * scheme and version key, holding controlseq, billid, cbillno, billstate, createstatus,
     * calcstatus, billmodifier and billmodifydate.
     */
    public static final String TCEPT_DESK_BILL_RECORD = "tcept_desk_bill_record";
    /**
     * Used only by copySuite, to create the new version and get its version code.
     */
    private SchemaDataService schemaDataService = new SchemaDataService();

    /**
     * 字段对应的关系
     */
    private static final Map<String, String> FIELD_MAP = new HashMap<String, String>() {{
        // Lookup is two steps: record field, then this map's key, then the plugin's
        // getInfoSyncField map, which gives the field name on the bill. For example, "cbillno"
        // maps to "billno_field_key", and the plugin maps that key to its own bill-number field. A
        // plugin without a key yields a null field name.
        put("org", "org_field_key");
        put("project", "project_field_key");
        put("scheme", "scheme_field_key");
        put("version", "version_field_key");
        put("cbillno", "billno_field_key");
        put("billstate", "billstatus_field_key");
        put("billmodifier", "modifier_field_key");
        put("billmodifydate", "modifydate_field_key");

    }};

    /**
     * 各个税种生成单据或回填单据时回调
     *
     * @param billnumber
     * @param billid
     */
    public void respondBillChange(String billnumber, Long billid) {
        LOGGER.info("DeskService-respondBillChange 请求参数：billnumber:{},billid:{}", billnumber, billid);
        // A null billnumber makes the callback do nothing; a non-null one needs a bill with that
        // id to load, since sourceBill is dereferenced below.
        if (billnumber != null) {
            //源单
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billid, billnumber);
            // Throws TceptBizException when no plugin is registered for this bill type.
            IDeskMeasureService billService = getBillService(billnumber);
            Map<String, String> infoSyncFieldMap = billService.getInfoSyncField();
            QFilter qFilter = new QFilter("billmetanumber", "=", billnumber);
            // Org, project and scheme are reference fields on the bill, so their ids are read
            // through the ".id" suffix; version below is read as a plain value.
            QFilter qFilter1 = new QFilter("org", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("org")) + ".id"));
            QFilter qFilter2 = new QFilter("project", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("project")) + ".id"));
            QFilter qFilter3 = new QFilter("scheme", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("scheme")) + ".id"));
            QFilter qFilter4 = new QFilter("version", "=", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("version"))));
            //关联的
            DynamicObject deskRecord = QueryServiceHelper.queryOne(TCEPT_DESK_BILL_RECORD, "id,org,project,scheme,version,controlseq,billmetanumber", new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3, qFilter4});
            if (deskRecord != null) {
                Object org = deskRecord.get("org");
                Object project = deskRecord.get("project");
                Object scheme = deskRecord.get("scheme");
                Object version = deskRecord.get("version");
                //评估单的顺序号
                int seq = deskRecord.getInt("controlseq");
                //此次产生的单据及同条件下更新到后续节点
                DynamicObject[] load = getBillRecordByBizUniq(org, project, scheme, version);
                // Each record in the same key group is checked. The record of this bill type gets
                // the new bill's data. Others are only flagged "xjs" when their controlseq is
                // larger than the changed record's and they already hold a nonzero billid.
                // Example: changed record seq 2; records seq 1, seq 3 with billid 0 and seq 4 with
                // billid 55, so only seq 4 is flagged.
                for (DynamicObject billrecord : load) {
                    int controlseq = billrecord.getInt("controlseq");
                    Long currentBillid = billrecord.getLong("billid");
                    if (billnumber.equals(billrecord.get("billmetanumber"))) {
                        //同一税种，当前修改单的状态更新
                        billrecord.set("billid", billid);
                        billrecord.set("cbillno", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("cbillno"))));
                        billrecord.set("billstate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billstate"))));
                        // createstatus "ybz" and calcstatus "wxjs" are the same codes copySuite
                        // and syncBillInfo write for a record that holds a bill.
                        billrecord.set("createstatus", "ybz");
                        billrecord.set("calcstatus", "wxjs");
                        billrecord.set("billmodifier", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifier"))));
                        billrecord.set("billmodifydate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifydate"))));
                    } else if (controlseq > seq && currentBillid != null && currentBillid != 0L) {
                        //顺序号更大且已生成单据的后续节点需重新计算
                        billrecord.set("calcstatus", "xjs");
                    }
                }
                // The whole key group is saved, including records that were left unchanged.
                LOGGER.info("DeskService-respondBillChange 完成：billnumber:{},billid:{}，执行保存", billnumber, billid);
                //存在 保存
                SaveServiceHelper.save(load);
            }
        }
    }

    /**
     * 各个税种删除单据时回调
     *
     * @param billnumber
     * @param org
     * @param project
     * @param scheme
     * @param version
     */
    public void respondBillDelete(String billnumber, Long org, Long project, Long scheme, String version) {
        LOGGER.info("DeskService-respondBillDelete 请求参数：billnumber:{},org:{},project:{},scheme:{},version:{}", billnumber, org, project, scheme, version);
        // The key is passed in directly rather than read from a bill; a null billnumber does
        // nothing.
        if (billnumber != null) {
            DynamicObject[] load = getBillRecordByBizUniq(org, project, scheme, version);

            // Nothing is changed or saved unless a record of this bill type exists in the key
            // group.
            Optional<DynamicObject> first = Arrays.stream(load).filter(a -> billnumber.equals(a.getString("billmetanumber"))).findFirst();
            if (first.isPresent()) {
                //评估单的顺序号
                DynamicObject deletedBill = first.get();
                int seq = deletedBill.getInt("controlseq");
                for (DynamicObject billrecord : load) {
                    int controlseq = billrecord.getInt("controlseq");
                    // Clears the bill-derived fields of each record of this bill type and sets
                    // createstatus back to "wbz", the code existNoEdit looks for.
                    if (billnumber.equals(billrecord.get("billmetanumber"))) {
                        //同一税种，当前修改单的状态更新
                        billrecord.set("billid", null);
                        billrecord.set("cbillno", null);
                        billrecord.set("billstate", null);
                        billrecord.set("createstatus", "wbz");
                        billrecord.set("calcstatus", null);
                        billrecord.set("billmodifier", null);
                        billrecord.set("billmodifydate", null);
                    }
                    LOGGER.info("DeskService-respondBillDelete 完成：billnumber:{},org:{},project:{},scheme:{},version:{} 执行保存", billnumber, org, project, scheme, version);
                    SaveServiceHelper.save(load);
                }
            }
        }
    }

    /**
     * Deletes the bills behind the given record ids through their plugins and clears those
     * records. Records with billid 0 are left as they are.
     */
    public Map<String, Object> deleteMulti(Object[] schemeVerRecPk) {
        LOGGER.info("DeskService-deleteMulti：schemeVerRecPk:{}", JsonUtil.toJson(schemeVerRecPk));
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeVerRecPk, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));

        for (DynamicObject billrecord : load) {
            String billmetanumber = billrecord.getString("billmetanumber");
            // getLong gives 0 when the record holds no bill, which is the value tested below.
            long billid = billrecord.getLong("billid");
            //数据存在
            if (billid != 0) {
                IDeskMeasureService billService = getBillService(billmetanumber);
                //删除业务单据
                Map<String, Object> delete = billService.delete(billid);
                // Only an explicit Boolean.TRUE under "success" counts; a missing key or any other
                // value takes the failure branch.
                if (Boolean.TRUE.equals(delete.getOrDefault("success", Boolean.FALSE))) {
                    billrecord.set("billid", null);
                    billrecord.set("cbillno", null);
                    billrecord.set("billstate", null);
                    billrecord.set("createstatus", "wbz");
                    billrecord.set("calcstatus", null);
                    billrecord.set("billmodifier", null);
                    billrecord.set("billmodifydate", null);
                } else {
                    // The plugin's message is used if present, otherwise a localized default.
                    // Throwing here happens before the save below, so none of the loaded records
                    // are saved by this call.
                    String message = (String) delete.getOrDefault("message", ResManager.loadKDString("删除失败。", "DeskService_0", "taxc-tcept", new Object[0]));
                    throw new KDBizException(message);
                }
            }
        }
        LOGGER.info("DeskService-deleteMulti 完成开始保存：schemeVerRecPk:{},savesize:{}", JsonUtil.toJson(schemeVerRecPk), load.length);
        // Saves every loaded record, cleared or not.
        SaveServiceHelper.save(load);
        return ServiceResultUtils.returnResultHandler(true);
    }

    /**
     * 按顺序串行复制单据到新版本
     *
     * @param projectRecPk 企业工作台项目id
     */
    public Map<String, Object> copySuite(Long projectRecPk) {
        LOGGER.info("DeskService-copySuite：projectRecPk:{}", JsonUtil.toJson(projectRecPk));
        // Everything runs in one TX.required transaction; any exception marks it for rollback and
        // is rethrown to the caller.
        try (TXHandle h = TX.required()) {
            try {
                // Finds the record ids belonging to the project desk's key, whose version is the
                // desk's billno.
                Object[] schemeVerRecPk = getBillRecordIdByProjectRecordId(Collections.singletonList(projectRecPk));
                //源数据
                DynamicObject[] load = BusinessDataServiceHelper.load(schemeVerRecPk, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));

                DynamicObject projectDesk = getProjectDesk(projectRecPk);
                //生成新版本
                String newversion = schemaDataService.createVersionAndSyncData(projectDesk.getDynamicObject("scheme").getLong("id"), projectDesk.getString("versionname"));
                Object recordorg = projectDesk.get("org.id");
                Object recordproject = projectDesk.get("project.id");
                Object recordscheme = projectDesk.get("scheme.id");
                //新数据
                DynamicObject[] newLoad = getBillRecordByBizUniq(recordorg, recordproject, recordscheme, newversion);
                // Maps the new version's records by bill type. If two share a bill type the first
                // is kept, so a record of that bill type is filled at most once.
                Map<String, DynamicObject> newMap = Arrays.stream(newLoad).collect(Collectors.toMap(a -> a.getString("billmetanumber"), b -> b, (m, n) -> m));
                //按顺序执行
                List<DynamicObject> sortedRecords = Arrays.stream(load).sorted(Comparator.comparing(s -> s.getInt("controlseq"))).collect(Collectors.toList());
                List<Map<String, Object>> results = new ArrayList<>(16);
                for (DynamicObject billrecord : sortedRecords) {
                    String billmetanumber = billrecord.getString("billmetanumber");
                    IDeskMeasureService billService = getBillService(billmetanumber);
                    //从源单回填
                    Map<String, String> infoSyncFieldMap = billService.getInfoSyncField();
                    Long org = billrecord.getLong("org.id");
                    Long project = billrecord.getLong("project.id");
                    Long scheme = billrecord.getLong("scheme.id");
                    String version = billrecord.getString("version");
                    //源id
                    Long billid = billrecord.getLong("billid");
                    // Records without a bill have nothing to copy.
                    if (billid == null || billid == 0) {
                        continue;
                    }
                    //生成单据并且保存
                    Map<String, Object> copy = billService.copy(billid, org, project, scheme, version, newversion);
                    results.add(copy);
                    if (Boolean.TRUE.equals(copy.getOrDefault("success", Boolean.FALSE))) {
                        DynamicObject sourceBill = (DynamicObject) copy.get("data");
                        //sourceBill 和 newMap都存在回填数据
                        if (sourceBill != null && newMap.get(billmetanumber) != null) {
                            DynamicObject newbillrecord = newMap.get(billmetanumber);
                            //同一税种，当前修改单的状态更新
                            newbillrecord.set("billid", sourceBill.get("id"));
                            newbillrecord.set("cbillno", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("cbillno"))));
                            newbillrecord.set("billstate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billstate"))));
                            newbillrecord.set("createstatus", "ybz");
                            newbillrecord.set("calcstatus", "wxjs");
                            newbillrecord.set("billmodifier", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifier"))));
                            newbillrecord.set("billmodifydate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifydate"))));
                        }
                    }
                }
                // Only the new version's records are saved; the source records are not modified
                // here.
                if (newLoad != null && newLoad.length > 0) {
                    SaveServiceHelper.save(newMap.values().toArray(new DynamicObject[newMap.size()]));
                }
                // Results are split by their "success" value. Any failure messages are joined with
                // "=====>" for the log, and a generic failure result is returned after the new
                // records were already saved above.
                Map<Boolean, List<Map<String, Object>>> result = results.stream().collect(Collectors.groupingBy(s -> (Boolean) s.get("success")));
                if (result.containsKey(false)){
                    String message = result.get(false).stream().map(s -> (String) s.get("message")).collect(Collectors.joining("=====>"));
                    LOGGER.info(String.format("DeskService-copySuite info :projectRecPk:%s,message:{}", projectRecPk), message);
                    return ServiceResultUtils.returnResultHandler(false, "-1", ResManager.loadKDString("数据操作失败。", "DeskService_1", "taxc-tcept", new Object[0]), null);
                }
                return ServiceResultUtils.returnResultHandler(true);
            } catch (Exception e) {
                LOGGER.error(String.format("DeskService-copySuite error :projectRecPk:%s", projectRecPk), e);
                h.markRollback();
                throw e;
            }
        }
    }

    public Map<String, Object> deleteSuite(List<Long> projectRecPk) {


        return ServiceResultUtils.returnResultHandler(true);
    }

    /**
     * Each suite operation passes the plugin call and the desk billstatus written on success:
     * submit writes "B", audit "C", and unsubmit and unaudit both write "A".
     */
    public Map<String, Object> submitSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.submit(id),"B");
    }

    public Map<String, Object> unsubmitSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.unsubmit(id),"A");
    }

    public Map<String, Object> auditSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.audit(id),"C");
    }

    public Map<String, Object> unauditSuite(List<Long> projectRecPk) {
        return operatorSuite(projectRecPk, (id, billService) -> billService.unaudit(id),"A");
    }

    public Map<String, Object> operatorByTransaction(Long projectId, BiFunction<Long, IDeskMeasureService, Map<String, Object>> function, String billstatus) {
        // Runs one project's operation in a TX.required transaction. Records are loaded, sorted by
        // controlseq and the plugin function applied to each one holding a bill. Then the records
        // are refreshed from their bills and the desk status is set.
        try (TXHandle h = TX.required()) {
            try {
                Object[] ids = getBillRecordIdByProjectRecordId(Lists.newArrayList(projectId));
                DynamicObject[] loads = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));
                List<DynamicObject> orderData = Arrays.stream(loads).sorted(Comparator.comparing(s -> s.getInt("controlseq"))).collect(Collectors.toList());
                List<Map<String, Object>> collect = new ArrayList<>();
                for (DynamicObject billrecord : orderData) {
                    //数据存在
                    if (billrecord.getLong("billid") != 0) {
                        String billmetanumber = billrecord.getString("billmetanumber");
                        IDeskMeasureService billService = getBillService(billmetanumber);
                        long billid = billrecord.getLong("billid");
                        Map<String, Object> result = function.apply(billid, billService);
                        collect.add(result);
                    }
                }
                // Results are grouped by their "success" value, which is cast to Boolean for each
                // result.
                Map<Boolean, List<Map<String, Object>>> result = collect.stream().collect(Collectors.groupingBy(s -> (Boolean) s.get("success")));
                if (result.containsKey(false)) {
                    // A failure with a bill in "data" is shown as display name, bill number and
                    // message, e.g. "Name：【B001】msg". Failures without data show only their
                    // message, and lines are joined with newlines.
                    String message = result.get(false).stream().map(s -> {
                        DynamicObject data = (DynamicObject) s.get("data");
                        if (data != null) {
                            String billno = data.getString("billno");
                            String name = data.getDynamicObjectType().getDisplayName().getLocaleValue();
                            String msg = (String) s.get("message");
                            return String.format("%s：【%s】%s", name, billno, msg);
                        } else {
                            return (String) s.get("message");
                        }
                    }).collect(Collectors.joining("\n"));
                    LOGGER.info(String.format("DeskService-operatorSuite info :projectRecPk:%s", projectId), message);
                    // Any failed plugin call marks the transaction for rollback and returns the
                    // joined messages; the desk status and records are not saved.
                    h.markRollback();
                    return ServiceResultUtils.returnResultHandler(false, "-1", message, null);
                }

                // Runs only after every call succeeded, so the records pick up the bills' updated
                // numbers, states and modifiers.
                DynamicObject[] syncBillInfo = syncBillInfo(loads);
                DynamicObject projectDesk = BusinessDataServiceHelper.loadSingle(projectId, EntityMetadataCache.getDataEntityType(TCEPT_PROJECT_DESK));
                //操作成功后更新单据状态
                projectDesk.set("billstatus", billstatus);

                SaveServiceHelper.save(new DynamicObject[]{projectDesk});
                SaveServiceHelper.save(syncBillInfo);
                return ServiceResultUtils.returnResultHandler(true);
            } catch (Exception e) {
                LOGGER.error(String.format("DeskService-operatorSuite error :projectRecPk:%s", projectId), e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * @param projectRecPk 企业工作台项目id
     * @param function     业务服务接口
     * @return
     */
    public Map<String, Object> operatorSuite(List<Long> projectRecPk, BiFunction<Long, IDeskMeasureService, Map<String, Object>> function, String billstatus) {
        // Projects are handled one by one, each through its own operatorByTransaction call.
        // Failure results from all projects are merged into one message. An exception from any
        // project stops the remaining ones and yields a generic localized error instead.
        try {
            List<Map<String, Object>> collect = projectRecPk.stream().map(projectId -> operatorByTransaction(projectId, function, billstatus)).collect(Collectors.toList());
            Map<Boolean, List<Map<String, Object>>> result = collect.stream().collect(Collectors.groupingBy(s -> (Boolean) s.get("success")));
            if (result.containsKey(false)) {
                String message = result.get(false).stream().map(s -> {
                    DynamicObject data = (DynamicObject) s.get("data");
                    if (data != null) {
                        String billno = data.getString("billno");
                        String name = data.getDynamicObjectType().getDisplayName().getLocaleValue();
                        String msg = (String) s.get("message");
                        return String.format("%s：【%s】%s", name, billno, msg);
                    } else {
                        return (String) s.get("message");
                    }
                }).collect(Collectors.joining("\n"));
                return ServiceResultUtils.returnResultHandler(false, "-1", message, null);
            }
            return ServiceResultUtils.returnResultHandler(true);
        } catch (Exception e) {
            LOGGER.error(e);
            return ServiceResultUtils.returnResultHandler(false, "-1", ResManager.loadKDString("操作异常，请联系管理员。", "DeskService_3", "taxc-tcept", new Object[0]), null);
        }
    }

    /**
     * 保存更新同步字段
     *
     * @param loads
     * @return
     */
    private DynamicObject[] syncBillInfo(DynamicObject[] loads) {
        // Mutates and returns the same array. Each record with a nonzero billid whose bill still
        // loads gets the bill's id and sync fields. Records whose bill no longer loads keep their
        // old values.
        for (DynamicObject billrecord : loads) {
            if (billrecord.getLong("billid") != 0) {
                String billmetanumber = billrecord.getString("billmetanumber");
                IDeskMeasureService billService = getBillService(billmetanumber);
                long billid = billrecord.getLong("billid");
                DynamicObject sourceBill = getSourceBill(billmetanumber, billid);
                if (sourceBill != null) {
                    //从源单回填
                    Map<String, String> infoSyncFieldMap = billService.getInfoSyncField();
                    // The id is taken from the loaded bill rather than kept from the record.
                    billrecord.set("billid", sourceBill.get("id"));
                    billrecord.set("cbillno", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("cbillno"))));
                    billrecord.set("billstate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billstate"))));
                    billrecord.set("createstatus", "ybz");
                    billrecord.set("calcstatus", "wxjs");
                    billrecord.set("billmodifier", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifier"))));
                    billrecord.set("billmodifydate", sourceBill.get(infoSyncFieldMap.get(FIELD_MAP.get("billmodifydate"))));
                }
            }
        }
        return loads;
    }

    private DynamicObject getSourceBill(String billmetanumber, long billid) {
        return BusinessDataServiceHelper.loadSingle(billid, billmetanumber);
    }

    public List<DynamicObject> getControlRange() {
        // Reads the entry rows of the business definition numbered "PROJ-tax-001", ordered by
        // entry seq ascending. Rows with an empty entry number are dropped.
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcept_bizdef", "entryentity.seq seq, entryentity.entrynumber number,entryentity.projectname name", new QFilter("number", "=", "PROJ-tax-001").toArray(), "entryentity.seq asc");
        return query.stream().filter(a -> StringUtil.isNotEmpty(a.getString("number"))).collect(Collectors.toList());
    }

    /**
     * 获取billmetanumber对应的服务插件
     *
     * @param billmetanumber
     * @return
     */
    public IDeskMeasureService getBillService(String billmetanumber) {
        // The factory resolves the plugin by bill type; a missing plugin raises a
        // TceptBizException naming the bill type.
        IDeskMeasureService service = DeskMeasureServiceFactory.getFactory().getService(billmetanumber);
        if (service == null) {
            throw new TceptBizException(String.format(ResManager.loadKDString("%s未找到对应的服务插件。", "DeskService_2", "taxc-tcept", new Object[0]), billmetanumber));
        }
        return service;
    }

    /**
     * 按组织、项目、方案、版本加载底稿单据记录
     *
     * @param org     组织
     * @param project 项目
     * @param scheme  方案
     * @param version 版本
     * @return
     */
    private DynamicObject[] getBillRecordByBizUniq(Object org, Object project, Object scheme, Object version) {
        // All four key fields must match exactly. The query only collects ids, and the full load
        // below returns complete objects that can be changed and saved.
        QFilter qFilter1 = new QFilter("org", "=", org);
        QFilter qFilter2 = new QFilter("project", "=", project);
        QFilter qFilter3 = new QFilter("scheme", "=", scheme);
        QFilter qFilter4 = new QFilter("version", "=", version);
        DynamicObjectCollection queryBillRecord = QueryServiceHelper.query(TCEPT_DESK_BILL_RECORD, "id,version,org,project,scheme,billmetanumber", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        Object[] ids = queryBillRecord.stream().map(a -> a.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCEPT_DESK_BILL_RECORD));
    }

    /**
     * 通过企业工作台项目id查询对应的底稿单据记录id
     *
     * @param projectRecPk 企业工作台项目id
     * @return
     */
    private Object[] getBillRecordIdByProjectRecordId(List<Long> projectRecPk) {
        // The desk's billno is collected as the version. Each key field is then matched against
        // its own set of collected values, so for a single desk id this is an exact match on that
        // desk's key.
        QFilter qFilter = new QFilter("id", "in", projectRecPk);
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_PROJECT_DESK, "billno,org,project,scheme", qFilter.toArray());
        Set<Object> org = new HashSet<>();
        Set<Object> project = new HashSet<>();
        Set<Object> scheme = new HashSet<>();
        Set<Object> version = new HashSet<>();
        for (DynamicObject dynamicObject : query) {
            org.add(dynamicObject.getLong("org"));
            project.add(dynamicObject.getLong("project"));
            scheme.add(dynamicObject.getLong("scheme"));
            version.add(dynamicObject.getString("billno"));
        }
        QFilter qFilter1 = new QFilter("org", "in", org);
        QFilter qFilter2 = new QFilter("project", "in", project);
        QFilter qFilter3 = new QFilter("scheme", "in", scheme);
        QFilter qFilter4 = new QFilter("version", "in", version);
        DynamicObjectCollection queryBillRecord = QueryServiceHelper.query(TCEPT_DESK_BILL_RECORD, "id,version,org,project,scheme", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        return queryBillRecord.stream().map(a -> a.get("id")).toArray();
    }

    /**
     * 通过id 获取项目企业工作台数据
     *
     * @param pkId
     * @return
     */
    public DynamicObject getProjectDesk(Long pkId) {
        // Loads the desk by primary key with the full entity type, so reference fields such as
        // scheme can be read as objects.
        return BusinessDataServiceHelper.loadSingle(pkId, MetadataServiceHelper.getDataEntityType(TCEPT_PROJECT_DESK));
    }

    /**
     * 存在需要计算
     *
     * @param billNo
     * @return
     */
    public boolean existNeedCalc(String billNo) {
        // True when any record of the version has a calcstatus other than "wxjs", the code written
        // when a record's bill is filled in.
        return QueryServiceHelper.exists(TCEPT_DESK_BILL_RECORD, new QFilter[]{new QFilter("version", "=", billNo), new QFilter("calcstatus", "!=", "wxjs")});
    }

    public boolean existNoEdit(String billNo) {
        // True when any record of the version still has createstatus "wbz", the code set when its
        // bill is deleted or cleared.
        return QueryServiceHelper.exists(TCEPT_DESK_BILL_RECORD, new QFilter[]{new QFilter("version", "=", billNo), new QFilter("createstatus", "=", "wbz")});
    }

    public boolean existRefVersion(String versionCode) {
        QFilter q1 = new QFilter("billno", "=", versionCode);
        QFilter q2 = new QFilter("version", "=", versionCode);
        // True when the code is used either as a desk's billno or as a record's version.
        return (QueryServiceHelper.exists(TCEPT_PROJECT_DESK, new QFilter[]{q1}) || QueryServiceHelper.exists(TCEPT_DESK_BILL_RECORD, new QFilter[]{q2}));
    }

    /**
     * 快速重新取数
     *
     * @return
     */
    public Map<String, Object> reCalcOne(Object primaryKeyValue, String formId, String operateName) {
        //调用各个税种服务中的计算接口
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TCEPT_DESK_BILL_RECORD);
        // Loads the record by primary key and resolves its plugin before checking for a bill, so
        // an unknown bill type throws even when there is no bill.
        String billmetanumber = dynamicObject.getString("billmetanumber");
        IDeskMeasureService service = getBillService(billmetanumber);
        //各个税种的计算
        Long billid = dynamicObject.getLong("billid");
        long project = dynamicObject.getLong("project.id");
        long scheme = dynamicObject.getLong("scheme.id");
        long org = dynamicObject.getLong("org.id");
        String version = dynamicObject.getString("version");
        String cbillno = dynamicObject.getString("cbillno");
        // A missing or zero billid returns code "-1" without calling the plugin.
        if (billid != null && billid != 0) {
            // Plugins that do not support recalculation get code "-2" and recalc is not called.
            if (service.isSupportRecalc()) {
                Map<String, Object> recalc = service.recalc(billid, org, project, scheme, version);
                String operateDescription;
                // Success or failure only changes the text written to the operation log.
                // String.valueOf prints "null" when cbillno is empty.
                if (Boolean.TRUE.equals(recalc.getOrDefault("success", Boolean.FALSE))) {
                    operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数成功", "DeskService_8", "taxc-tcept", new Object[0]), String.valueOf(cbillno));
                } else {
                    operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数失败", "DeskService_4", "taxc-tcept", new Object[0]), String.valueOf(cbillno));
                }
                OperatorDialogUtils.operateDialogByAppid("tcept"
                        , billmetanumber
                        , ResManager.loadKDString("重新取数", "DeskService_5", "taxc-tcept", new Object[0])
                        , operateDescription);
                // The plugin's result map is returned unchanged to the caller.
                return recalc;
            } else {
                return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-2", ResManager.loadKDString("该底稿无法重新取数，请进入单据详细页面修改数据。", "DeskService_6", "taxc-tcept", new Object[0]), null);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。", "DeskService_7", "taxc-tcept", new Object[0]), null);
    }
}
