/*
 * Drives an edit form that fills an entry grid of computed tax-table rows and lets users override
 * single cells. Header fields (org, project, scheme, version) cascade from one another, and once
 * all four are set `calc` asks `LandValueTaxLiquCalcService` for the rows and rewrites the grid
 * and header totals. Manual adjustments live as a JSON list of `AdjustRecordDto` in the page cache
 * under "AdjustRecordDto". That list is loaded from `ManualAdjustDetailService` when empty, grows
 * from the adjustment popup, is fed into every `calc`, and is persisted only after a successful
 * save. The bill id used for adjustments comes from the page cache key "billpk", which
 * `afterBindData` writes.
 */
package kd.taxc.tcept.formplugin.measure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.business.measure.LandValueTaxLiquCalcService;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.LandValueTaxTableEnum;
import kd.taxc.tcept.formplugin.draft.AbstractDraftBillEditPlugin;

/**
 * <p>土地增值税清算——土地增值税清算表</p>
 */
public class LandValueTaxLiquCalcBillEditPlugin extends AbstractDraftBillEditPlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Hooks the grid's hyperlink cells to `hyperLinkClick`, which opens the adjustment popup.
        super.registerListener(e);
        EntryGrid reportlist = this.getView().getControl("entryentity");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryentity = getControl("entryentity");
        // Every cell the grid renders passes through `packageData`, which can suppress links or
        // replace the displayed text.
        entryentity.addPackageDataListener(a -> {
            packageData(a);
        });
    }

    /**
     * Holds 40 keys: the four prefixes ptzz, fptzz, qtlxfc and fqsyt, each with the suffixes 1
     * through 10. It marks the per-period columns whose links and display `packageData` controls.
     */
    private static final ArrayList<String> AllFieldControls = new ArrayList<String>() {{
        for (int i = 1; i < 11; i++) {
            add("ptzz" + i);
            add("fptzz" + i);
            add("qtlxfc" + i);
            add("fqsyt" + i);
        }
    }
    };

    private void packageData(PackageDataEvent e) {
        // 1. 获取字段信息
        FieldEdit fieldEdit = (FieldEdit) e.getSource();
        String key = fieldEdit.getKey();
        // 2. 获取当前行号
        DynamicObject rowData = e.getRowData();
        int rowno = rowData.getInt("rowno");
        // On every row except the one numbered by `item_12`, all 40 period columns are marked as
        // no-link keys. Only that row offers clickable cells for manual adjustment.
        if (LandValueTaxTableEnum.item_12.getRowNo() != rowno) {
            e.getNoLinkKey().addAll(AllFieldControls);
        }
        // 满足条件
        if (rowno <= 20 && rowno >= 15 && key.startsWith("fqsyt")) {
            e.setFormatValue("——");
        } else if (rowno <= 17 && rowno >= 15 && key.startsWith("hj")) {
            e.setFormatValue("——");
        } else if (rowno <= 17 && rowno >= 15 && AllFieldControls.contains(key)) {
            // Rows 15 to 17 hold fractions that are shown as percentages. For example, a stored
            // 0.3 is multiplied by 10 twice to get 30, formatted with two decimals, and displayed
            // as "30.00%".
            Object formatValue = e.getFormatValue();
            DecimalFormat df = new DecimalFormat("#0.00");
            BigDecimal bigDecimal = new BigDecimal(formatValue.toString());
            String str = df.format(bigDecimal.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN));
            e.setFormatValue(str + "%");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 默认新增,取默认的组织信息
        if (!"true".equals(this.getModel().getContextVariable("isChangingMainOrg"))) {
            Long orgid = null;
            Long project = null;
            Long scheme = null;
            String version = null;
            // 从上层页面传入的参数中获取基本信息
            if (customParams.get("org") != null && customParams.get("project") != null) {
                orgid = Long.parseLong((String) customParams.get("org"));
                project = Long.parseLong((String) customParams.get("project"));
                scheme = Long.parseLong((String) customParams.get("scheme"));
                version = (String) customParams.get("version");

                this.getModel().setValue("org", orgid);
                this.getModel().setValue("houseproject", project);
                this.getModel().setValue("scheme", scheme);
                this.getModel().setValue("version", version);
                this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()));
                this.getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(getSchemeId()));
            }
            // 默认新增空单据
            else {
                DynamicObject defaultorg = (DynamicObject) this.getModel().getValue("org");
                // Falls back to the request context's org when the model has none yet.
                // `OrgCheckUtil` then picks an org the user is permitted to use, or null.
                Long org = defaultorg != null ? (Long) defaultorg.getLong("id") : RequestContext.get().getOrgId();

                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
                // 判断是否有组织权限、默认带出组织
                orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
                if (orgid == null) {
                    return;
                }
                // 组织是否为主体纳税人
                Boolean isTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
                // A non-taxpayer org is cleared and the method exits before an id is assigned or
                // any calculation runs.
                if (!isTaxpayer) {
                    this.getModel().setValue("org", null);
                    return;
                }
                this.getModel().setValue("org", orgid);
                changeProjectByOrgid(orgid);
            }
            // A fresh id is taken for the new bill. `getId` does not read this model value; it
            // reads the "billpk" cache entry that `afterBindData` sets.
            long longId = DBUtils.getLongId("t_tcept_liquida_calc");
            this.getModel().setValue("id", longId);

            // 清空缓存中调整数据
            resetAdjustCache();

            // 带出数据后立即计算一次
            calc(orgid, getProjectId(), getSchemeId(), getVersion());
        } else {
            // 切换组织，其他字段全部设置为空
            this.getModel().setValue("houseproject", null);
            this.getModel().setValue("scheme", null);
            this.getModel().setValue("version", null);
            Long orgid = this.getOrgid();
            // 清空缓存中调整数据
            resetAdjustCache();
            changeProjectByOrgid(orgid);
            calc(orgid, getProjectId(), getSchemeId(), getVersion());
        }
        // Runs on both branches so the version dropdown always matches whichever scheme ended up
        // in the model.
        setVersionComboItemsList((DynamicObject) this.getModel().getValue("scheme"));
    }

    private void changeProjectByOrgid(Long orgid) {
        // Takes the org's first project. The scheme and version are cascaded only when a project
        // exists, but swqsytfl and clearperiod are re-read either way from whatever project and
        // scheme are now set.
        Long project = TaxProjectDataService.queryFirstProjectByOrg(orgid);
        this.getModel().setValue("houseproject", project);
        if (project != null) {
            changeSchemeByProject(orgid, project);
        }
        this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()));
        this.getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(getSchemeId()));
    }

    private List<AdjustRecordDto> getAdjustRecordDtos() {
        // A missing or empty cache entry is read as "[]", so callers get an empty list instead of
        // a parse failure.
        String cache = getPageCache().get("AdjustRecordDto");
        if (StringUtil.isEmpty(cache)) {
            cache = "[]";
        }
        return SerializationUtils.fromJsonStringToList(cache, AdjustRecordDto.class);
    }

    private void cacheAdjust(String mainbillpk) {
        // Queries stored adjustments only when the cache is empty. A cache already holding "[]"
        // from `resetAdjustCache` counts as filled and is left alone.
        String cache = getPageCache().get("AdjustRecordDto");
        if (StringUtil.isEmpty(cache)) {
            DynamicObjectCollection adjustDetail =
                    ManualAdjustDetailService.queryDataByBiz("tcept_liquida_calc_entryentity", Long.parseLong(mainbillpk));
            List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream().map(a -> AdjustRecordDto.transformFromDynObj(a)).collect(Collectors.toList());
            getPageCache().put("AdjustRecordDto", SerializationUtils.toJsonString(adjustRecordDtos));
        }
    }

    /** 清空缓存中的调整 */
    private void resetAdjustCache() {
        // 初始化为空
        String jsonString = SerializationUtils.toJsonString(new ArrayList<AdjustRecordDto>());
        getPageCache().put("AdjustRecordDto", jsonString);
    }

    /**
     * 切换项目，关联方案，选出最近的一条方案
     *
     * @param orgid
     * @param project
     */
    private void changeSchemeByProject(Long orgid, Long project) {
        // After the scheme changes, `refreshVersion` picks the first version combo item, or null
        // when the scheme offers none.
        Long scheme = SchemaDataService.queryLastScheme(orgid, project);
        this.getModel().setValue("scheme", scheme);
        refreshVersion();
    }

    private void refreshVersion() {
        List<ComboItem> comboItems = getVersionComboItemsList((DynamicObject) this.getModel().getValue("scheme"));
        this.getModel().setValue("version", comboItems.isEmpty() ? null : comboItems.get(0).getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 从桌面入口进入时锁定基本信息
        if ((Boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE)) {
            this.getView().setEnable(Boolean.FALSE, "org", "houseproject", "scheme", "version");
        }
        setVersionComboItemsList((DynamicObject) this.getModel().getValue("scheme"));
        setFieldsVisible(getClearPeriod(), getSwytfl());
        Object id = this.getModel().getValue("id");
        // "billpk" must be cached before `cacheAdjust` and `setCellHighLight` run, because `getId`
        // reads it. A bill without an id is recorded as "0".
        getPageCache().put("billpk", id == null ? "0" : id.toString());
        // The model id is cast directly to Long here, unlike the null check just above.
        cacheAdjust(((Long)this.getModel().getValue("id")).toString());
        setCellHighLight();
    }

    /**
     * 任意项填报字段的key前缀
     * @return
     */
    public String getAnyPeriodKey() {
        return "ptzz";
    }

    /**
     * 界面上清算期列的最大数量
     * @return
     */
    public int getMaxPeriod() {
        // Probes ptzz1, ptzz2, and so on, up to 30, and returns the count before the first missing
        // control. With controls ptzz1..ptzz10 present and ptzz11 absent, the result is 10.
        int defaultMax = 30;
        for (int i = 1; i <= defaultMax; i++) {
            if (getControl(getAnyPeriodKey() + i) == null) {
                return i - 1;
            }
        }
        return defaultMax;
    }

    /**
     * 按清算期显示或隐藏各清算期的列组
     *
     * @param clearperiod 当前项目下关联方案的清算期
     * @param swytfl      项目的 swqsytfl 取值
     */
    private void setFieldsVisible(int clearperiod, String swytfl) {
        int maxPeriod = getMaxPeriod();
        // 清算期为多少就显示前多少组，其余隐藏
        for (int i = clearperiod + 1; i <= maxPeriod; i++) {
            this.getView().setVisible(Boolean.FALSE, "entryfieldgroupap" + i);
        }
        for (int i = 1; i <= clearperiod; i++) {
            this.getView().setVisible(Boolean.TRUE, "entryfieldgroupap" + i);
        }
        // swqsytfl 不为 0 时才显示 fptzz 列
        for (int i = 1; i <= clearperiod; i++) {
            // fptzz columns are toggled only inside the visible periods. Columns of hidden periods
            // stay hidden with their group.
            this.getView().setVisible(!"0".equals(swytfl), "fptzz" + i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ArrayList<String> baseField = Lists.newArrayList("org", "houseproject", "scheme",
                "billno", "version");
        // The second test makes `baseField` membership the only trigger. A field that matches a
        // calculation prefix but is not a header field does not recalculate here.
        boolean calcRelated = isFitPrefix(name) || baseField.contains(name);
        if (calcRelated && baseField.contains(name)) {
            calc(getOrgid(), getProjectId(), getSchemeId(), getVersion());
        }
    }

    /**
     * 字段名是否以计算相关的前缀开头
     *
     * @param name
     * @return
     */
    private boolean isFitPrefix(String name) {
        for (String prefix : LandValueTaxLiquCalcService.FIELD_PREFIX) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 触发重新计算
     *
     * @param orgid
     * @param projectId
     * @param schemeId
     * @param version
     */
    private void calc(Long orgid, Long projectId, Long schemeId, String version) {
        if (!checkCalcCondition()) {
            // With any header field missing, the grid is emptied rather than left showing rows
            // computed for earlier header values.
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        // Cached, still unsaved adjustments are passed to the service along with the clear period,
        // swqsytfl value and bill id used to build the rows.
        List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
        List<Map<String, Object>> measureTable = LandValueTaxLiquCalcService.callMeasureTable(orgid, projectId, schemeId, version, getClearPeriod(), getSwytfl(), getId(), false, adjustRecordDtos);
        setValueInModel(measureTable);
        // Highlighting must follow the rebuild, because `setTableEntryData` deletes and recreates
        // the rows, which drops earlier cell colors and shifts row indexes.
        setCellHighLight();
        this.getView().updateView("fs_baseinfo");
        this.getView().updateView("entryentity");
    }

    /**
     * 手工调整过的单元格标记背景色
     * #DCFAE4
     */
    private void setCellHighLight() {
        Object tzDetailBizId = getId();
        if (tzDetailBizId == null) {
            return;
        }
        List<AdjustRecordDto> adjustRecords = getAdjustRecordDtos();
        if (adjustRecords == null) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Maps each row's rowno, as a string, to its zero-based grid index (seq minus 1). When
        // rownos repeat, the first row wins.
        Map<String, Integer> rowindexMap = entryentity.stream().collect(Collectors.toMap(a -> a.get("rowno") + "",
                b -> b.getInt("seq") - 1, (m, n) -> m));
        // Groups records per cell by concatenating subbizid and bizfield. A cell with several
        // adjustments is colored only once.
        Map<String, List<AdjustRecordDto>> recordsByCell = adjustRecords.stream().collect(Collectors.groupingBy(a -> a.getSubbizid() + a.getBizfield()));
        for (Map.Entry<String, List<AdjustRecordDto>> entry : recordsByCell.entrySet()) {
            entry.getValue().sort(Comparator.comparing(a -> a.getUpdatetime()));
            AdjustRecordDto first = entry.getValue().get(0);
            String subbizid = String.valueOf(first.getSubbizid());
            if (rowindexMap.containsKey(subbizid)) {
                String bizfield = first.getBizfield();
                // For example, a record with subbizid 12 and bizfield "ptzz1", matched to a row
                // whose rowno is 12 and seq is 5, colors cell ptzz1 of grid row 4.
                MetadataUtil.setCellColor(entryGrid, rowindexMap.get(subbizid), bizfield, "#DCFAE4");
            }
        }
    }

    private void setValueInModel(List<Map<String, Object>> measureTable) {
        setTableEntryData(measureTable);
    }

    /**
     * 土地增值税清算表,设置到分录
     *
     * @param table
     */
    private void setTableEntryData(List<Map<String, Object>> table) {
        IDataModel model = this.getModel();
        // The whole rebuild, including the header totals below, is done inside one
        // `beginInit`/`endInit` bracket of the model.
        model.beginInit();
        model.deleteEntryData("entryentity");
        // Creates exactly one row per map. Each map key is then written as an entry field of row
        // i, so the keys must be entry field names.
        model.batchCreateNewEntryRow("entryentity", table.size());
        for (int i = 0; i < table.size(); i++) {
            Map<String, Object> map = table.get(i);
            // 根据规范化列名，构建数据
            Integer rowno = (Integer) map.get("rowno");

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                model.setValue(entry.getKey(), entry.getValue(), i);
            }
        }
        Map<Object, Map<String, Object>> tableMap = table.stream()
                .collect(Collectors.toMap(a -> a.get("rowno"), b -> b, (m, n) -> m));

        // 计算完成后回写表头合计字段
        model.setValue("fjsrhj", tableMap.getOrDefault(LandValueTaxTableEnum.item_01.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("kcxmjehj", tableMap.getOrDefault(LandValueTaxTableEnum.item_04.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("tdcb", tableMap.getOrDefault(LandValueTaxTableEnum.item_06.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("fdckfcb", tableMap.getOrDefault(LandValueTaxTableEnum.item_08.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("fdckffy", tableMap.getOrDefault(LandValueTaxTableEnum.item_09.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("sj", tableMap.getOrDefault(LandValueTaxTableEnum.item_12.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("qtkcxm", tableMap.getOrDefault(LandValueTaxTableEnum.item_13.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("zze", tableMap.getOrDefault(LandValueTaxTableEnum.item_14.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("ynse", tableMap.getOrDefault(LandValueTaxTableEnum.item_18.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("yjse", tableMap.getOrDefault(LandValueTaxTableEnum.item_19.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));
        model.setValue("ybtse", tableMap.getOrDefault(LandValueTaxTableEnum.item_20.getRowNo(), new HashMap<>()).getOrDefault("hj", BigDecimal.ZERO));

        model.endInit();
    }

    /**
     * 触发计算的条件之一是basic字段都不为空
     *
     * @return
     */
    private boolean checkCalcCondition() {
        // All four header values are required. This is the gate `calc` uses before calling the
        // service.
        if (this.getOrgid() != null && this.getProjectId() != null && this.getSchemeId() != null && this.getVersion() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // "reset" requires the four header fields. "recalc" also requires bill status "A", the
        // status its error message names as temporarily saved.
        if ("reset".equals(operateKey)) {
            //校验是否填写基本信息
            if (this.getOrgid() == null || this.getProjectId() == null || this.getSchemeId() == null || this.getVersion() == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "LandValueTaxLiquCalcBillEditPlugin_0", "taxc-tcept", new Object[0]));
                args.setCancel(true);
            }
        } else if ("recalc".equals(operateKey)) {
            //校验是否填写基本信息
            if (this.getOrgid() == null || this.getProjectId() == null || this.getSchemeId() == null || this.getVersion() == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "LandValueTaxLiquCalcBillEditPlugin_0", "taxc-tcept", new Object[0]));
                //阻止操作
                args.setCancel(true);
                return;
            }
            //校验状态是否是暂存
            if (!"A".equals(this.getModel().getValue("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "LandValueTaxLiquCalcBillEditPlugin_1", "taxc-tcept", new Object[0]));
                //阻止操作
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("recalc".equals(operateKey)) {
            // "recalc" keeps the cached adjustments and simply recomputes with them.
            calc(getOrgid(), getProjectId(), getSchemeId(), getVersion());
            this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "LandValueTaxLiquCalcBillEditPlugin_2", "taxc-tcept", new Object[0]));
        } else if ("reset".equals(operateKey)) {
            // "reset" re-reads swqsytfl and clearperiod, re-applies column visibility, and empties
            // the adjustment cache before recomputing. The rows come back without any unsaved
            // manual adjustments.
            this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()));
            this.getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(getSchemeId()));
            setFieldsVisible(getClearPeriod(), getSwytfl());
            this.resetAdjustCache();
            calc(getOrgid(), getProjectId(), getSchemeId(), getVersion());
            this.getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "LandValueTaxLiquCalcBillEditPlugin_3", "taxc-tcept", new Object[0]));
        } else if ("save".equals(operateKey)) {
            // Adjustments are persisted only when the save succeeded, under the id from "billpk"
            // and the entry table key.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 保存时缓存中的修改数据都存储到手工调整表中
                List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
                ManualAdjustDetailService.saveDtoToPersistent(adjustRecordDtos, getId(),
                        "tcept_liquida_calc_entryentity");
            }
        }
    }

    /* 界面释放时, 删除手工调整临时数据*/
    public void pageRelease(EventObject e) {
        // Both release and close clear the temporary adjustment rows for this bill.
        removeAdjDetail();
    }

    /** 界面关闭前, 删除手工调整临时数据 */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeAdjDetail();
    }

    private void removeAdjDetail() {
        Long billId = getId();
        // `getId` falls back to 0 rather than null, so this call is made with id 0 when "billpk"
        // was never cached.
        if (billId != null) {
            ManualAdjustDetailService.deleteTemp(billId, "tcept_liquida_calc_entryentity");
        }
    }

    private Long getId() {
        String billpk = getPageCache().get("billpk");
        // A missing "billpk" entry is parsed as "0".
        billpk = billpk == null ? "0" : billpk;
        return Long.parseLong(billpk);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        String bizfield = fieldName;
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // The row's rowno becomes the Long subbizid, which identifies the cell's row in adjustment
        // records and in `setCellHighLight`.
        Object subbizid = Long.parseLong(rowEntity.getInt("rowno") + "");
        Long bizid = getId();
        String biztable = "tcept_liquida_calc_entryentity";
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("bizid", bizid);
        customParams.put("subbizid", subbizid);
        customParams.put("biztable", biztable);
        customParams.put("bizfield", bizfield);
        customParams.put(ManualAdjustDetailService.BIZSTATUS, ManualAdjustDetailService.BIZSTATUS_TEMP);
        // The clicked cell is cast to `BigDecimal`, so only numeric cells can open the popup. Its
        // value is sent in plain-string form as the original value.
        customParams.put("originalvalue", ((BigDecimal) this.getModel().getValue(fieldName, rowIndex)).toPlainString());
        // 从缓存中取当前单元格的调整记录
        List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
        // Sends the popup only the cached records for this cell. They are matched by `equals` on
        // subbizid, so the stored type must be Long as well.
        List<AdjustRecordDto> cellRecords = adjustRecordDtos.stream()
                .filter(a -> subbizid.equals(a.getSubbizid()))
                .filter(a -> Objects.equals(bizfield, a.getBizfield()))
                .collect(Collectors.toList());
        customParams.put("adjust_cache", SerializationUtils.toJsonString(cellRecords));
        // "cache" mode hands the popup the records as JSON instead of having it read stored ones.
        customParams.put("adjust_model", "cache");
        // 单据状态为 B 或 C 时调整记录只能查看
        String billstatus = (String) this.getModel().getValue("billstatus");
        OperationStatus status = OperationStatus.EDIT;
        // Bills in status B or C open the popup read-only.
        if ("B".equals(billstatus) || "C".equals(billstatus)) {
             status = OperationStatus.VIEW;
        }
        // This plugin is passed as the callback target, and `closedCallBack` matches on the same
        // form key "tcept_adj_record_pop".
        PageShowCommon.showForm(status, ShowType.Modal, "tcept_adj_record_pop", this.getView(), customParams, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("tcept_adj_record_pop")) {
            // 手工调整后触发计算方法,取数逻辑
            Object returnData = closedCallBackEvent.getReturnData();
            // Only an `AdjustRecordDto` result is handled. Any other return value, such as none at
            // all, leaves the cache and grid untouched.
            if (returnData instanceof AdjustRecordDto) {
                putAddAdjust((AdjustRecordDto) returnData);
                calc(getOrgid(), getProjectId(), getSchemeId(), getVersion());
            }
        }
    }

    private String putAddAdjust(AdjustRecordDto returnData) {
        List<AdjustRecordDto> cachedRecords = getAdjustRecordDtos();
        List<AdjustRecordDto> allRecords = new ArrayList<>();
        allRecords.add(returnData);
        allRecords.addAll(cachedRecords);
        // Places the new record before the cached ones and sorts newest first by `updatetime`.
        // Because the sort is stable, the new record stays ahead of an older record with the same
        // time.
        allRecords.sort(Comparator.comparing(AdjustRecordDto::getUpdatetime).reversed());
        String json = SerializationUtils.toJsonString(allRecords);
        getPageCache().put("AdjustRecordDto", json);
        return json;
    }
}
