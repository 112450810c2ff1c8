/*
 * Builds the income worksheet from room revenue data and keeps a log of tax-state edits. Choosing
 * a project sets the tax-state options and a default scheme. The scheme sets the clear-period
 * options and a default version, and choosing the version calls loadBizData to rebuild the rows.
 * In EDIT status, each tax-state change is added to taxStateRecordDatas and copied into the page
 * cache under RECORD_DATA. The save operation turns those entries into tcept_adj_record objects.
 * isRecalcing stops edits from being recorded while loadBizData rewrites the rows, and isBatchEdit
 * holds back the cache write until a batch edit has finished.
 */
package kd.taxc.tcept.formplugin.draft;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.common.dto.RulesDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 * description:收入底稿
 */
public class IncomeBookEditPlugin extends CommonBillFormPlugin implements HyperLinkClickListener {

    /**
     * TCEPT_BATCH_BOOK_EDIT is the form opened for batch edits, and closedCallBack compares the
     * returned action id against it. The other constants are header field keys, plus the
     * page-cache key for pending adjustment records.
     */
    public static final String TCEPT_BATCH_BOOK_EDIT = "tcept_batch_book_edit",
            PROJECT = "project", SCHEME = "scheme", VERSION = "version",
            TAXSTATE = "taxstate", CLEARPERIOD = "clearperiod", ORG = "org",
            RECORD_DATA = "record_data";

    private IncomeDraftService incomeDraftService = new IncomeDraftService();

    private RuleConfigService ruleConfigService = new RuleConfigService();

    /**
     * Pending tax-state changes, each a string map built by getMap. They are mirrored into the
     * page cache under RECORD_DATA and cleared by save and by loadBizData.
     */
    private List<Map<String, String>> taxStateRecordDatas = new ArrayList<>();
    /**
     * Set to true while loadBizData refills rows, so that the taxstate values it writes are not
     * logged as manual adjustments.
     */
    private boolean isRecalcing = Boolean.FALSE;

    // 批量调整
    private boolean isBatchEdit = false;


    /**
     * Lets this plugin receive hyperlink clicks from the entry grid, so that clicking a room cell
     * reaches hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * A new bill builds its rows straight away. If the header is incomplete, loadBizData only
     * shows a tip and leaves the grid empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadBizData();
    }

    /**
     * Rebuilds the tax-state, clear-period and version combo lists after binding, and puts method
     * and maxclearperiod into the page cache for the batch-edit form.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);

        if (project != null) {
            // A new bill reads swqsytfl from the selected project. A saved bill reads the copy
            // that the save operation wrote onto the bill header.
            String method = status == OperationStatus.ADDNEW ? project.getString("swqsytfl") : getModelString("swqsytfl");
            this.getPageCache().put("method", method);
            ComboEdit comboEdit = this.getView().getControl(TAXSTATE);
            comboEdit.setComboItems(TaxStateEnum.getComboItem(method));
        }
        if (scheme != null) {
            // maxclearperiod must be a numeric string, because parseInt turns it into the highest
            // period offered. A new bill takes it from the scheme; a saved bill takes the header
            // copy written at save.
            String maxclearperiod = status == OperationStatus.ADDNEW ? scheme.getString("clearperiod") : this.getModel().getValue("maxclearperiod").toString();
            this.getPageCache().put("maxclearperiod", maxclearperiod);
            ComboEdit comboEdit = this.getView().getControl(CLEARPERIOD);
            comboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(Integer.parseInt(maxclearperiod)));
            setVersionComboItemsList((DynamicObject) this.getModel().getValue(SCHEME));
        }

    }

    /**
     * Project, scheme and version cascade: each branch sets the next field, and the chain depends
     * on those setValue calls raising their own change events until the version change calls
     * loadBizData.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // The row index only matters for the entry field taxstate; header fields do not use it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (VERSION.equals(name)) {
            loadBizData();
        } else if (PROJECT.equals(name)) {
            if (newValue != null) {
                String method = ((DynamicObject) newValue).getString("swqsytfl");
                this.getPageCache().put("method", method);
                ComboEdit comboEdit = this.getView().getControl(TAXSTATE);
                comboEdit.setComboItems(TaxStateEnum.getComboItem(method));
                // With no org chosen, 0 is passed as the org id to getDefaultScheme.
                Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
                Long projectId = ((DynamicObject) newValue).getLong("id");
                this.getModel().setValue(SCHEME, incomeDraftService.getDefaultScheme(orgId, projectId));
            } else {
                this.getModel().setValue(SCHEME, null);
            }
        } else if (SCHEME.equals(name)) {
            if (newValue != null) {
                String maxclearperiod = ((DynamicObject) newValue).getString("clearperiod");
                this.getPageCache().put("maxclearperiod", maxclearperiod);
                ComboEdit comboEdit = this.getView().getControl(CLEARPERIOD);
                comboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(Integer.parseInt(maxclearperiod)));
                List<ComboItem> comboItems = getVersionComboItemsList((DynamicObject) this.getModel().getValue(SCHEME));
                // The first version in the scheme's list becomes the default; an empty list clears
                // the version.
                this.getModel().setValue(VERSION, comboItems.isEmpty() ? null : comboItems.get(0).getValue());// 默认第一条
            } else {
                this.getModel().setValue(VERSION, null);
            }

            // Runs after both branches, so clearing the scheme also refreshes the version list.
            setVersionComboItemsList((DynamicObject) this.getModel().getValue(SCHEME));
        } else if (TAXSTATE.equals(name)) {
            // Skips changes made during loadBizData, changes that clear the value, and writes that
            // repeat the same value.
            if (!isRecalcing && newValue != null && !newValue.equals(oldValue)) {
                String pkid = this.getModel().getDataEntity().getString("id");
                String bizfield = ResManager.loadKDString("税务业态", "IncomeBookEditPlugin_2", "taxc-tcept");
                String beforevalue = TaxStateEnum.getName((String) oldValue);
                String aftervalue = TaxStateEnum.getName((String) newValue);
                // 当前的数据对象
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                // Logging happens only when the form was opened in EDIT status. The room id of the
                // changed row is stored as bizrowtype, which hyperLinkClick later filters on.
                if (rowEntity != null && status.name().equals("EDIT")) {
                    taxStateRecordDatas.add(getMap(pkid, bizfield, rowEntity.getDynamicObject("roombasedata").getString("id"), beforevalue, aftervalue));
                }
                // During a batch edit, the cache write is left to closedCallBack, which serialises
                // the whole list once after all rows are set.
                if (!isBatchEdit) {
                    getView().getPageCache().putBigObject(RECORD_DATA, SerializationUtils.toJsonString(taxStateRecordDatas));
                }
            }

        }
    }

    /**
     * Handles three operations: batchedit opens the bulk-edit form, save checks rows, fills totals
     * and persists pending adjustments, and recalc rebuilds the rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if ("batchedit".equals(key)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
            if (project == null || scheme == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择房地产项目和方案。", "IncomeBookEditPlugin_0", "taxc-tcept"));
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entity)) {
                getView().showErrorNotification(ResManager.loadKDString("没有可编辑的数据。", "IncomeBookEditPlugin_3", "taxc-tcept"));
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            // An empty selection is passed on as is; closedCallBack then applies the value to
            // every row.
            int[] selectRows = entryGrid.getSelectRows();
            HashMap<String, Object> customeMap = new HashMap<>(16);
            customeMap.put("method", this.getPageCache().get("method"));
            customeMap.put("maxclearperiod", this.getPageCache().get("maxclearperiod"));
            customeMap.put("selectRows", selectRows);
            PageShowCommon.showForm(ShowType.Modal, TCEPT_BATCH_BOOK_EDIT, this.getView(), customeMap, this);

        }
        if ("save".equals(key)) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entity)) {
                getView().showErrorNotification(ResManager.loadKDString("明细数据不能为空，请前往“房间收入信息”中维护房间明细。", "IncomeBookEditPlugin_4", "taxc-tcept"));
                args.setCancel(true);
                return;
            }
            // Counts rows with a blank clear period or tax state. For example, counts of 2 and 0
            // produce only the clear-period message.
            long clearperiodCount = entity.stream().filter(s -> StringUtil.isBlank(s.getString("clearperiod"))).count();
            long taxstateCount = entity.stream().filter(s -> StringUtil.isBlank(s.getString("taxstate"))).count();
            String msg = getMsgTip(clearperiodCount, taxstateCount);
            if (StringUtil.isNotBlank(msg)) {
                getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
            // Header totals are taken from the rows. For example, rows with floorarea 80 and 100.5
            // give sumfloorarea 180.5, and sumsuite is the row count, 2.
            getModel().setValue("sumsuite", entity.size());
            getModel().setValue("sumfloorarea", entity.stream().map(s -> s.getBigDecimal("floorarea")).reduce(BigDecimal.ZERO, BigDecimal::add));
            getModel().setValue("sumgoodsvalue", entity.stream().map(s -> s.getBigDecimal("goodsvalue")).reduce(BigDecimal.ZERO, BigDecimal::add));
            getModel().setValue("sumintaxamount", entity.stream().map(s -> s.getBigDecimal("intaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            getModel().setValue("sumreturnedmoney", entity.stream().map(s -> s.getBigDecimal("returnedmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
            // 添加数据，在入库时使用
            getModel().setValue("maxclearperiod", Optional.ofNullable((DynamicObject) this.getModel().getValue(SCHEME)).map(s -> Integer.parseInt(s.getString("clearperiod"))).orElseGet(() -> 0));
            // These header copies are what afterBindData reads when a saved bill is reopened. With
            // no project selected, swqsytfl defaults to "1".
            getModel().setValue("swqsytfl", Optional.ofNullable((DynamicObject) this.getModel().getValue(PROJECT)).map(s -> s.getString("swqsytfl")).orElseGet(() -> "1"));
            DynamicObjectCollection records = new DynamicObjectCollection();
            // Pending records are read from the page cache, not from the field, and saved as
            // tcept_adj_record objects. The cache and the list are then cleared so a second save
            // does not write them again.
            String recordData = getView().getPageCache().getBigObject(RECORD_DATA);
            if (StringUtil.isNotBlank(recordData)) {
                List<Map<String, Object>> datas = SerializationUtils.fromJsonString(recordData, List.class);
                for (Map<String, Object> data : datas) {
                    // getMap stored bizid as a string, so it is parsed back to a Long here;
                    // bizrowtype carries the room id.
                    records.add(recordValue(Long.parseLong((String) data.get("bizid")), (String) data.get("bizfield"), (String) data.get("bizrowtype"), (String) data.get("beforevalue"), (String) data.get("aftervalue")));
                }
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
                getView().getPageCache().removeBigObject(RECORD_DATA);
                taxStateRecordDatas.clear();
            }
        }
        // Recalc rebuilds all rows, which discards manual edits and pending records. The success
        // tip appears only if the header was complete.
        if ("recalc".equals(key)) {
            if (loadBizData()) {
                getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "IncomeBookEditPlugin_12", "taxc-tcept"));
            }
        }
    }

    /**
     * Returns an empty string when both counts are zero, and the caller relies on that to let the
     * save go on. For example, clearperiodCount 3 gives one line saying that 3 rooms lack a clear
     * period.
     */
    private String getMsgTip(long clearperiodCount, long taxstateCount) {
        StringBuilder builder = new StringBuilder();
        if (clearperiodCount > 0) {
            builder.append(String.format(ResManager.loadKDString("有%s个房间未录入【清算分期】。", "IncomeBookEditPlugin_5", "taxc-tcept"), clearperiodCount));
            builder.append("\t\n");
        }
        if (taxstateCount > 0) {
            builder.append(String.format(ResManager.loadKDString("有%s个房间未录入【税务业态】。", "IncomeBookEditPlugin_6", "taxc-tcept"), taxstateCount));
            builder.append("\t\n");
        }
        return builder.toString();
    }

    /**
     * Opens the adjustment history for the clicked room. It filters on this bill's id and the room
     * id, the same values that save writes as bizid and bizrowtype.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("roombasedata".equals(fieldName)) {
            EntryGrid source = (EntryGrid) evt.getSource();
            // The clicked row gives the room.
            DynamicObject row = source.getModel().getEntryEntity("entryentity").get(evt.getRowIndex());
            String roomId = row.getDynamicObject("roombasedata").getString("id");
            long pkId = this.getModel().getDataEntity().getLong("id");
            QFilter filter = new QFilter("bizid", "=", pkId).and(new QFilter("bizrowtype", "=", roomId));
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("adjustQFilter", filter.toSerializedString());
            PageShowCommon.showForm(ShowType.Modal, "tcept_adj_record_show", this.getView(), customParams, this);

        }
    }

    /**
     * Applies the value returned by the batch form. editfields names the target field; when it is
     * clearperiod the clearperiod value is used, otherwise the taxstate value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (TCEPT_BATCH_BOOK_EDIT.equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData != null) {
                String editfields = (String) returnData.get("editfields");
                String clearperiod = (String) returnData.get("clearperiod");
                String taxstate = (String) returnData.get("taxstate");
                JSONArray selectRows = (JSONArray) returnData.get("selectRows");
                // While this flag is set, each row's taxstate change only adds to
                // taxStateRecordDatas, and the cache is written once below.
                isBatchEdit = true;
                if (selectRows != null && selectRows.size() > 0) {// row是从0开始的，seq是从1开始的，所以这里是行-1对应当前的值
                    // The selected row indexes come back as a JSONArray, and each element is cast
                    // to int before being used as a row index.
                    selectRows.stream().forEach(s -> getModel().setValue(editfields, CLEARPERIOD.equals(editfields) ? clearperiod : taxstate, (int) s));
                } else {
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                    // seq starts at 1 and setValue takes a 0-based row, so a row with seq 3 is set
                    // at index 2.
                    entity.stream().forEach(s -> getModel().setValue(editfields, CLEARPERIOD.equals(editfields) ? clearperiod : taxstate, s.getInt("seq") - 1));
                }
                getView().getPageCache().putBigObject(RECORD_DATA, SerializationUtils.toJsonString(taxStateRecordDatas));
                isBatchEdit = false;
            }
        }
    }

    /**
     * Builds an unsaved adjustment record for tcept_income_book, stamped with the current user id
     * and the current time. The save operation persists it.
     */
    public DynamicObject recordValue(Long bizid, String bizfield, String bizrowtype, String beforevalue, String aftervalue) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcept_adj_record");
        object.set("biztable", "tcept_income_book");
        object.set("bizid", bizid);
        object.set("bizfield", bizfield);
        object.set("bizrowtype", bizrowtype);
        object.set("beforevalue", beforevalue);
        object.set("aftervalue", aftervalue);
        object.set("updateor", RequestContext.get().getUserId());
        object.set("updatetime", new Date());
        return object;
    }

    /**
     * Only strings are stored, so the map survives the JSON round trip through the page cache.
     * Save reads each value back with a String cast.
     */
    public Map<String, String> getMap(String bizid, String bizfield, String bizrowtype, String beforevalue, String aftervalue) {
        Map<String, String> data = new HashMap<>(16);
        data.put("bizid", bizid);
        data.put("bizfield", bizfield);
        data.put("bizrowtype", bizrowtype);
        data.put("beforevalue", beforevalue);
        data.put("aftervalue", aftervalue);
        return data;
    }

    /**
     * 加载业务数据
     */
    private boolean loadBizData() {
        // Rows and pending records are cleared before the header check, so a false return leaves
        // an empty grid and an empty log.
        isRecalcing = Boolean.TRUE;
        this.getModel().deleteEntryData("entryentity");
        getView().getPageCache().removeBigObject(RECORD_DATA);
        taxStateRecordDatas.clear();
        long orgId = getModelObjLongId(ORG);
        long projectId = getModelObjLongId(PROJECT);
        long schemeId = getModelObjLongId(SCHEME);
        String version = (String) this.getModel().getValue(VERSION);
        // Org, project and scheme must all be selected (ids other than 0), and the version must be
        // non-empty.
        if (orgId == 0 || schemeId == 0 || projectId == 0 || version == null || version.length() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "IncomeBookEditPlugin_13", "taxc-tcept"));
            return false;
        }
        // 获取项目规则
        DynamicObject ruleConfig = ruleConfigService.queryOneFitRuleByProject(orgId, projectId);
        // 获取收入版本
        Long incomeVer = SchemaDataService.queryVersionEntryIncomeVer(schemeId, version);
        // With no matching rule config, conditions stays null. Rows still load, but taxstate is
        // not filled and a "no project rule" tip is added.
        List<RulesDto> conditions = Optional.ofNullable(ruleConfig).map(s -> ruleConfigService.loadRuleConfig(ruleConfig)).orElseGet(() -> null);
        // 查询房间收入信息
        QFilter q1 = new QFilter("taxorg", "=", orgId), q2 = new QFilter("room.taxproject", "=", projectId);
        // The version filter is added to q1, and the query combines q1 and q2, so only rooms with
        // that org, project and income version are returned.
        q1.and("version", "=", incomeVer);
        DynamicObjectCollection roomRevenue = QueryServiceHelper.query("tdm_room_revenue", "room.id,room.name,fxsyt.id,jzmp,kszc,jzmj,scmj,zgrq,qyrq,hz,qybhsze,qyhsze,hk", new QFilter[]{q1, q2});
        if (!CollectionUtils.isEmpty(roomRevenue)) {
            // Rows are created in one batch and filled between beginInit and endInit, so they go
            // in as initial data.
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow("entryentity", roomRevenue.size());
            List<String> noMatchRooms = new ArrayList<>();
            List<String> multiMatchRooms = new ArrayList<>();
            int index = 0;
            for (DynamicObject object : roomRevenue) {
                // The clear period is always left empty for the user or a batch edit to fill in,
                // and save refuses rows where it is blank.
                this.getModel().setValue(CLEARPERIOD, null, index);// 清算分期
                this.getModel().setValue("roombasedata", object.get("room.id"), index);
                this.getModel().setValue("salestate", object.get("fxsyt.id"), index);
                this.getModel().setValue("decorationtype", object.get("jzmp"), index);
                this.getModel().setValue("holdstate", object.get("kszc"), index);
                this.getModel().setValue("floorarea", object.get("jzmj"), index);
                this.getModel().setValue("actualarea", object.get("scmj"), index);
                this.getModel().setValue("finishdate", object.get("zgrq"), index);
                this.getModel().setValue("signingdate", object.get("qyrq"), index);
                this.getModel().setValue("goodsvalue", object.get("hz"), index);
                this.getModel().setValue("extaxamount", object.get("qybhsze"), index);
                this.getModel().setValue("intaxamount", object.get("qyhsze"), index);
                this.getModel().setValue("returnedmoney", object.get("hk"), index);
                if (conditions != null && !conditions.isEmpty()) {
                    Long xsytId = (Long) object.get("fxsyt.id");
                    BigDecimal hz = object.getBigDecimal("hz");
                    BigDecimal jzmj = object.getBigDecimal("jzmj");
                    String kszc = object.getString("kszc");
                    Date qyrq = object.getDate("qyrq");
                    // Unit price is goods value divided by area, rounded half-up to 2 places. For
                    // example, 1,000,000 over 80 gives 12500.00. An area that is missing or not
                    // above zero gives a price of 0.
                    BigDecimal price = jzmj != null && jzmj.compareTo(BigDecimal.ZERO) > 0 ? hz.divide(jzmj, 2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                    List<String> taxstates = ruleConfigService.getSaleStateByRuleConfig(xsytId, kszc, qyrq, conditions, jzmj, hz, price, BigDecimal.ZERO);
                    // Exactly one matching tax state is assigned. Several matches leave the field
                    // blank and list the room in multiMatchRooms. No match lists the room in noMatchRooms.
                    if (taxstates != null && !taxstates.isEmpty()) {
                        if (taxstates.size() == 1) {
                            this.getModel().setValue("taxstate", taxstates.get(0), index);
                        } else {
                            multiMatchRooms.add(object.getString("room.name"));
                        }
                    } else {
                        noMatchRooms.add(object.getString("room.name"));
                    }
                }
                index++;
            }
            // One message collects three cases: rooms with no match, the lack of rules, and rooms
            // with several matches.
            StringBuilder tips = new StringBuilder();
            if (!noMatchRooms.isEmpty()) {
                tips.append(noMatchRooms.toString()).append(ResManager.loadKDString("税务业态判断为空；", "IncomeBookEditPlugin_7", "taxc-tcept")).append("\n");
            }
            // This tip is added whenever revenue rows exist but no rule conditions loaded, even
            // though the room lists are then empty.
            if (conditions == null || conditions.isEmpty()) {
                tips.append(ResManager.loadKDString("无可用的项目规则。", "IncomeBookEditPlugin_14", "taxc-tcept")).append("\n");
            }
            if (!multiMatchRooms.isEmpty()) {
                tips.append(multiMatchRooms.toString()).append(ResManager.loadKDString("税务业态判断为多个值，系统赋值为空；", "IncomeBookEditPlugin_8", "taxc-tcept")).append("\n");
            }
            if (StringUtil.isNotEmpty(tips.toString())) {
                // Only the Cancel button gets a label, which is "close", so the toast offers just
                // a close action.
                Map<Integer, String> btnNameMaps = new HashMap(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "IncomeBookEditPlugin_11", "taxc-tcept"));
                tips.append(ResManager.loadKDString("请手工编辑税务业态。", "IncomeBookEditPlugin_10", "taxc-tcept"));
                getView().showConfirm(ResManager.loadKDString("错误提示", "IncomeBookEditPlugin_9", "taxc-tcept"),
                        tips.toString(),
                        MessageBoxOptions.Toast, ConfirmTypes.Default, null, btnNameMaps, null);
            }
            this.getModel().endInit();
        }
        // Both filled grids and empty query results reach this point, where recording is switched
        // back on and the grid is redrawn once.
        isRecalcing = Boolean.FALSE;
        getView().updateView("entryentity");
        return true;
    }
}
