/*
 * Builds two grids for the cost split step: entryentity lists cost items with tax and no-tax
 * amounts per clearing period, and entryentity1 holds rows computed from entryentity's rows and
 * the step-two rates. loadPageData either copies both grids from a saved draft or recomputes them
 * from the entry grids of the step-one and step-two pages that share this page's parent view. When
 * it recomputes, it fills entryentity first because those rows feed entryentity1. Manual
 * adjustments are kept as a JSON list in the parent page cache under "AdjustRecordDto". Clicking
 * an amount cell opens the adjustment popup with that cell's records; a returned record is cached,
 * "adjust_fire" is set and the page reloads, and cells with records are tinted.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;

/**
 * Hyperlink clicks on entryentity amount cells open the adjustment popup, and packageData decides
 * which of those cells show a link at all.
 */
public class CostSplitTableFormPlugin extends AbstractCostSplitRateForm implements BeforeF7SelectListener, HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Only entryentity is registered, so cells of entryentity1 never reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryentity = this.getControl("entryentity");
        // packageData runs as each cell of entryentity is packaged for the client, so the no-link
        // rules are applied to every row sent.
        entryentity.addPackageDataListener(a -> packageData(a));
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        loadPageData();
    }

    /**
     * Both branches end with column visibility, cell tinting and one view refresh, so the client
     * gets all changes together. On the recompute path org, project and scheme must be numeric
     * strings because they are parsed to Long.
     */
    private void loadPageData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object mainbillpk = customParams.get("mainbillpk");
        String project = (String) customParams.get("project");// 项目
        String org = (String) customParams.get("org");// 组织
        String scheme = (String) customParams.get("scheme");// 方案
        DynamicObjectCollection entryentityFqj = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entryentityFswyt = getModel().getEntryEntity("entryentity1");
        // A non-numeric clear period throws NumberFormatException before anything is loaded.
        int clearperiod = Integer.parseInt(this.getClearPeriod());
        String swqsytfl = this.getSwqsytfl();

        // The draft is used when a saved bill exists and either the page is in view status or no
        // parent cache flag asks for recalculation. A new bill, or any flag set to "1" while
        // editing, takes the recompute branch.
        if (mainbillpk != null && (isViewStatus() || !isNeedRecalc())) {
            DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(mainbillpk.toString());
            DynamicObjectCollection fqjDraftRows = draftDataByPk.getDynamicObjectCollection("entryentity2");
            // Draft rows come from entryentity2 and are copied in using rowid2, period2 and the
            // tcept_cost_split_table_fqj mapping; the callback sets lastlevel and the
            // level-formatted name. A level-3 item is always fillable, while a level-2 or level-4
            // item is fillable only if it is a leaf.
            CostSplitDraftService.paddingDataDbToForm(entryentityFqj, fqjDraftRows, "rowid2", "period2"
                    , CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_table_fqj"),
                    ((formObj, dbObj) -> {
                        // 第三级科目或末级科目才能填报
                        formObj.set("lastlevel", 3 == dbObj.getInt("costitem2.level") ? true : dbObj.getBoolean("costitem2.isleaf"));
                        formObj.set("costitemname", CostSplitDraftService.formatCostItemName(dbObj.getString("costitem2.name"), dbObj.getInt("costitem2.level")));
                    }));
            DynamicObjectCollection fswytDraftRows = draftDataByPk.getDynamicObjectCollection("entryentity3");
            // Same copy for entryentity1 from entryentity3 with rowid3 and period3; only the name
            // is derived here.
            CostSplitDraftService.paddingDataDbToForm(entryentityFswyt, fswytDraftRows, "rowid3", "period3"
                    , CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_table_fswyt"),
                    ((formObj, dbObj) -> {
                        formObj.set("costitemname1", CostSplitDraftService.formatCostItemName(dbObj.getString("costitem3.name"), dbObj.getInt("costitem3.level")));
                    }));
            // The total row is the one with no cost item. Its name becomes the localized "合计", the
            // same string packageData compares against to strip links from that row.
            Optional<DynamicObject> fqjTotalRow = entryentityFqj.stream().filter(a -> a.get("costitem") == null).findFirst();
            if (fqjTotalRow.isPresent()) {
                fqjTotalRow.get().set("costitemname", ResManager.loadKDString("合计", "CostSplitTableFormPlugin_0", "taxc-tcept", new Object[0]));
            }
            Optional<DynamicObject> fswytTotalRow = entryentityFswyt.stream().filter(a -> a.get("costitem1") == null).findFirst();
            if (fswytTotalRow.isPresent()) {
                fswytTotalRow.get().set("costitemname1", ResManager.loadKDString("合计", "CostSplitTableFormPlugin_0", "taxc-tcept", new Object[0]));
            }
        } else {
            // Both ids name sibling step pages under the same parent view; a page whose parent is
            // gone fails in getParentView with the expiry message.
            String pageid_step1 = (String) customParams.get("pageid_step1");
            String pageid_step2 = (String) customParams.get("pageid_step2");

            String version = (String) customParams.get("version");// 申报版本
            IFormView step1View = this.getParentView().getView(pageid_step1);
            DynamicObjectCollection step1Entry = step1View.getModel().getEntryEntity("entryentity");

            // Step one supplies, per cost item id, BigDecimal values used for entryentity; step
            // two supplies, per id, rows used for entryentity1.
            Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap = CostSplitDraftService.getCbxmFqjFtbl(clearperiod, step1Entry);
            IFormView step2View = this.getParentView().getView(pageid_step2);
            DynamicObjectCollection step2Entry = step2View.getModel().getEntryEntity("entryentity");
            Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl = CostSplitDraftService.getCbxmFswytFtbl(step2Entry);

            // The cached adjustments are read here and passed into the fqj calculation.
            List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();

            //装载封区间数据
            List<Map<String, Object>> fqjTable = loadFqjTable(clearperiod, cbxmFqjFtblMap, Long.parseLong(org), Long.parseLong(project), Long.parseLong(scheme), version, adjustRecordDtos);

            //装载非归内税费用数据
            loadFqnswytTable(clearperiod, cbxmFswytFtbl, fqjTable);
        }
        //显示隐藏保留数据
        setFeildsVisible(clearperiod, swqsytfl);
        //修改数据标色
        setCellHighLight();
        this.getView().updateView();
    }

    /**
     * True when any of the three parent cache flags is exactly "1"; a missing key counts as false.
     * closedCallBack sets adjust_fire, and CostSplitTaxRateFormPlugin sets manualinfochange on
     * every property change.
     */
    private boolean isNeedRecalc() {
        //如果步骤页面有调整则重算
        String manualInfoChange = getParentView().getPageCache().get("manualinfochange");
        //重算标识
        String recalcChange = getParentView().getPageCache().get("recalcchange");
        //若调整标识符
        String adjust_fire = getParentView().getPageCache().get("adjust_fire");

        return "1".equals(manualInfoChange) || "1".equals(recalcChange) || "1".equals(adjust_fire);
    }

    /**
     * Throws the localized expiry error instead of returning null, so every cache access through
     * it can use the result directly.
     */
    private IFormView getParentView() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null)
            throw new KDBizException(ResManager.loadKDString("页面已过期，请刷新页面。", "CostSplitTableFormPlugin_1", "taxc-tcept", new Object[0]));
        return parentView;
    }

    /**
     * Column groups for periods 1..clearperiod are shown and those from clearperiod+1 to the base
     * class maximum are hidden; with clearperiod 2 and maximum 4, groups 1 and 2 show and 3 and 4
     * hide. For the shown periods, the fptzz columns are visible unless swqsytfl is "0".
     */
    private void setFeildsVisible(int clearperiod, String swqsytfl) {
        int maxPeriod = this.getMaxPeriod();
        for (int i = clearperiod + 1; i <= maxPeriod; i++) {
            getView().setVisible(Boolean.FALSE, "entryfield1groupap" + i, "entryfieldgroupap" + i);//原始数据
        }
        for (int i = 1; i <= clearperiod; i++) {
            getView().setVisible(Boolean.TRUE, "entryfield1groupap" + i, "entryfieldgroupap" + i);//原始数据
        }
        for (int i = 1; i <= clearperiod; i++) {
            getView().setVisible(!"0".equals(swqsytfl), "fptzztaxamount" + i, "fptzznotaxamount" + i);//非归内税
        }
    }

    /**
     * Runs only when a bill id is known. Rows are indexed by cost item id with seq minus one as
     * the zero-based grid index, keeping the first row on duplicate ids. Records are grouped per
     * cell by subbizid, bizfield and convertkey joined together. The earliest record of each group
     * locates the cell, field bizfield plus its period suffix. Records whose cost item has no row
     * here are skipped.
     */
    private void setCellHighLight() {
        Object tzDetailBizId = getTzDetailBizId();
        if (tzDetailBizId != null) {
            List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
            if (adjustRecordDtos != null) {
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                Map<String, Integer> rowindexMap = entryentity.stream().collect(Collectors.toMap(a -> a.getString("costitem.id"), b -> b.getInt("seq") - 1, (m, n) -> m));
                Map<String, List<AdjustRecordDto>> recordsByCell = adjustRecordDtos.stream().collect(Collectors.groupingBy(a -> a.getSubbizid() + a.getBizfield() + a.getConvertkey()));
                for (Map.Entry<String, List<AdjustRecordDto>> entry : recordsByCell.entrySet()) {
                    entry.getValue().sort(Comparator.comparing(a -> a.getUpdatetime()));
                    AdjustRecordDto first = entry.getValue().get(0);

                    String subbizid = first.getSubbizid().toString();
                    if (rowindexMap.containsKey(subbizid)) {
                        String period = first.getConvertkey();
                        String bizfield = first.getBizfield();
                        String suffix = CostSplitDraftService.getSuffixByPeriod(period);
                        MetadataUtil.setCellColor(entryGrid, rowindexMap.get(subbizid), bizfield + suffix, "#DCFAE4");
                    }
                }
            }
        }
    }

    /**
     * 判断成本科目不为最底层时控制其他单元格不可填写
     */
    public void packageData(PackageDataEvent e) {
        // The total row, recognised by its formatted name, and every row whose lastlevel is false
        // get all amount fields added to the no-link keys, so those cells cannot open the
        // adjustment popup.
        FieldEdit fieldEdit = (FieldEdit) e.getSource();
        String key = fieldEdit.getKey();
        if (key.equals("costitemname") && ResManager.loadKDString("合计", "CostSplitTableFormPlugin_0", "taxc-tcept", new Object[0]).equals(e.getFormatValue())) {
            ArrayList<String> list = getAllFieldControl();
            e.getNoLinkKey().addAll(list);
        } else if (!e.getRowData().getBoolean("lastlevel")) {
            ArrayList<String> list = getAllFieldControl();
            e.getNoLinkKey().addAll(list);
        }
    }

    /**
     * Twenty keys: taxamount1..taxamount10 and notaxamount1..notaxamount10, whatever the clear
     * period.
     */
    private ArrayList<String> getAllFieldControl() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 1; i < 11; i++) {
            list.add("taxamount" + i);
            list.add("notaxamount" + i);
        }
        return list;
    }

    @Override
    public String getAnyPeriodKey(){
        return "ptzztaxamount";
    }

    /**
     * Must run after loadFqjTable because the rows are derived from its result and the step-two
     * rates. Existing rows are deleted first, and an empty result leaves the grid empty. Only
     * periods 1..clearperiod are written, eight values each.
     */
    private void loadFqnswytTable(int clearperiod, Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl, List<Map<String, Object>> fqjTable) {
        List<Map<String, Object>> fswytTable = CostSplitDraftService.calcCbftbFswyt(clearperiod, cbxmFswytFtbl, fqjTable);
        IDataModel model = getModel();
        model.deleteEntryData("entryentity1");
        if (fswytTable.size() > 0) {
            model.batchCreateNewEntryRow("entryentity1", fswytTable.size());
            model.beginInit();
            int rowIndex = 0;
            for (Map<String, Object> map : fswytTable) {
                //非归内税费用-综合分摊
                model.setValue("costitem1", map.get("costitem1"), rowIndex);
                model.setValue("rowid1", map.get("rowid1"), rowIndex);
                model.setValue("costitemname1", map.get("costitemname1"), rowIndex);
                for (int i = 1; i <= clearperiod; i++) {
                    model.setValue("ptzztaxamount" + i, map.get("ptzztaxamount" + i), rowIndex);
                    model.setValue("ptzznotaxamount" + i, map.get("ptzznotaxamount" + i), rowIndex);

                    model.setValue("fptzztaxamount" + i, map.get("fptzztaxamount" + i), rowIndex);
                    model.setValue("fptzznotaxamount" + i, map.get("fptzznotaxamount" + i), rowIndex);
                    model.setValue("qtlxfctaxamount" + i, map.get("qtlxfctaxamount" + i), rowIndex);
                    model.setValue("qtlxfcnotaxamount" + i, map.get("qtlxfcnotaxamount" + i), rowIndex);
                    model.setValue("fqsyttaxamount" + i, map.get("fqsyttaxamount" + i), rowIndex);
                    model.setValue("fqsytnotaxamount" + i, map.get("fqsytnotaxamount" + i), rowIndex);
                }
                rowIndex++;
            }
            model.endInit();
        }
    }

    /**
     * 步骤一封区间成本归集table
     */
    private List<Map<String, Object>> loadFqjTable(int clearperiod, Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap
            , Long org, Long project, Long scheme, String version, List<AdjustRecordDto> adjustRecordDtos) {
        Object bizid = getTzDetailBizId();
        List<Map<String, Object>> fqjTable = CostSplitDraftService.calcCbftbFqj(clearperiod, org, project, scheme, version, cbxmFqjFtblMap, false, bizid, adjustRecordDtos);
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        int rowIndex = 0;
        if (fqjTable.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", fqjTable.size());
            for (Map<String, Object> map : fqjTable) {
                //封区间科目
                model.setValue("costitem", map.get("costitem"), rowIndex);
                model.setValue("rowid", map.get("rowid"), rowIndex);
                Object costitemname = map.get("costitemname");
                model.setValue("costitemname", costitemname, rowIndex);
                //非最底层科目不能做填报
                model.setValue("lastlevel", map.get("lastlevel"), rowIndex);
                for (int i = 0; i <= clearperiod; i++) {
                    model.setValue("taxamount" + i, map.get("taxamount" + i), rowIndex);
                    model.setValue("notaxamount" + i, map.get("notaxamount" + i), rowIndex);
                }
                rowIndex++;
            }
        }
        model.endInit();
        return fqjTable;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the adjustment popup returning a record matters; closing it without one leaves
        // cache and grids unchanged.
        if (closedCallBackEvent.getActionId().equals("tcept_adj_record_pop")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof AdjustRecordDto) {
                putAddAdjust(((AdjustRecordDto) returnData));
                // adjust_fire must be set before reloading so isNeedRecalc is true and the reload
                // recomputes, unless a saved bill is in view status.
                getParentView().getPageCache().put("adjust_fire", "1");
                loadPageData();
            }
        }
    }

    /**
     * Adds the new record to the cached list, sorts everything newest first by update time and
     * writes the whole list back as JSON.
     */
    private String putAddAdjust(AdjustRecordDto returnData) {
        List<AdjustRecordDto> cachedRecords = getAdjustRecordDtos();
        List<AdjustRecordDto> allRecords = new ArrayList<>();
        allRecords.add(returnData);
        allRecords.addAll(cachedRecords);
        allRecords.sort(Comparator.comparing(AdjustRecordDto::getUpdatetime).reversed());
        String json = SerializationUtils.toJsonString(allRecords);
        getParentView().getPageCache().put("AdjustRecordDto", json);
        return json;
    }

    private List<AdjustRecordDto> getAdjustRecordDtos() {
        String cache = getParentView().getPageCache().get("AdjustRecordDto");
        // An empty list rather than null lets callers stream over the result without checks.
        if (cache == null) return new ArrayList<AdjustRecordDto>();
        return SerializationUtils.fromJsonStringToList(cache, AdjustRecordDto.class);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only taxamountN and notaxamountN fields give a suffix; any other field leaves it null
        // and the click is ignored. For notaxamount3, bizfield is "notaxamount" and convertkey is
        // the code of the period with order 3, the same triple setCellHighLight uses to tint that
        // cell.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        String suffix = null;
        String bizfield = "";
        if (fieldName.startsWith("notaxamount")) {
            suffix = fieldName.replace("notaxamount", "");
            bizfield = "notaxamount";
        } else if (fieldName.startsWith("taxamount")) {
            suffix = fieldName.replace("taxamount", "");
            bizfield = "taxamount";
        }
        if (suffix != null) {
            ClearPeriodEnum byOrder = ClearPeriodEnum.getByOrder(Integer.parseInt(suffix));
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
            Object subbizid = rowEntity.get("costitem.id");
            Long bizid = getTzDetailBizId();
            String biztable = "tcept_cost_split_draft_entryentity2";
            String convertkey = byOrder.getCode();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("bizid", bizid);
            customParams.put("subbizid", subbizid);
            customParams.put("biztable", biztable);
            customParams.put("bizfield", bizfield);
            customParams.put("convertkey", convertkey);
            //调整项承载状态
            customParams.put(ManualAdjustDetailService.BIZSTATUS, ManualAdjustDetailService.BIZSTATUS_TEMP);
            //原始值
            customParams.put("originalvalue", ((BigDecimal) getModel().getValue(fieldName, rowIndex)).toPlainString());
            List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
            String finalBizfield = bizfield;
            // Only this cell's cached records, matched on cost item, period and field, are passed
            // to the popup as JSON.
            List<AdjustRecordDto> cellRecords = adjustRecordDtos.stream().filter(a -> subbizid.equals(a.getSubbizid())).filter(a -> Objects.equals(convertkey, a.getConvertkey())).filter(a -> Objects.equals(finalBizfield, a.getBizfield())).collect(Collectors.toList());
            customParams.put("adjust_cache", SerializationUtils.toJsonString(cellRecords));
            customParams.put("adjust_model","cache");
            String billStatus = CostSplitDraftService.getBillStatus(bizid);
            OperationStatus status = OperationStatus.EDIT;
            // A bill in status B or C opens the popup read-only; any other status, null included,
            // opens it for editing.
            if ("B".equals(billStatus) || "C".equals(billStatus)) {
                status = OperationStatus.VIEW;
            }
            // This plugin is the callback target, which is how the popup's result reaches
            // closedCallBack.
            PageShowCommon.showForm(status, ShowType.Modal, "tcept_adj_record_pop", this.getView(), customParams, this);
        }
    }

    /**
     * mainbillpk wins over tempbillpk, and the literal string "null" counts as absent. Each value
     * is cast to String and parsed; null is returned when neither is set.
     */
    private Long getTzDetailBizId() {
        Object mainbillpk = this.getView().getFormShowParameter().getCustomParam("mainbillpk");
        Object tempbillpk = this.getView().getFormShowParameter().getCustomParam("tempbillpk");
        Long bizid = null;
        if (mainbillpk != null && !"null".equals(mainbillpk)) {
            bizid = Long.parseLong((String) mainbillpk);
        } else if (tempbillpk != null && !"null".equals(tempbillpk)) {
            bizid = Long.parseLong((String) tempbillpk);
        }
        return bizid;
    }
}
