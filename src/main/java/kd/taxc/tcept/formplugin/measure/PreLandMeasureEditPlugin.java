/*
 * Drives the edit form of a pre-paid land value-added tax measurement bill. Its grid entryentity
 * holds rows by stage and tax state, plus per-stage count rows, with sale_tax_income_N,
 * pre_landtax_amount_N and pre_rate_N columns for each clearing period N. Changing the scheme or
 * version reaches loadBizData through calcData, which clears the grid and refills it from
 * PreLandMeasureService results built on income draft values and the project's tax settings.
 * Editing a non-first-stage income cell rebalances the stage-1 row, recomputes the edited row's
 * tax amount and refreshes that stage's count row. After each rebuild or edit, setLockRow and
 * setSumRow run again, and the stored maxclearperiod decides which period columns show and which
 * feed the bottom totals.
 */
package kd.taxc.tcept.formplugin.measure;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.measure.PreLandMeasureService;
import kd.taxc.tcept.formplugin.draft.CommonBillFormPlugin;

/**
 * @description 预缴土增值税测算
 */
public class PreLandMeasureEditPlugin extends CommonBillFormPlugin {

    public static final String ORG = "org";
    public static final String PROJECT = "project";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";
    public static final String TAXSTATE = "taxstate";
    public static final String CLEARPERIOD = "clearperiod";
    /**
     * These prefixes are completed with a clearing period number, e.g. sale_tax_income_2;
     * propertyChanged and setSumRow match fields by prefix, and propertyChanged takes the period
     * from the text after the last underscore.
     */
    public static final String SALE_TAX_INCOME_ = "sale_tax_income_";
    public static final String PRE_LANDTAX_AMOUNT = "pre_landtax_amount_";
    public static final String PRE_RATE = "pre_rate_";
    /**
     * 重置
     */
    private static final String RESET = "reset";

    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    private PreLandMeasureService preLandMeasureService = new PreLandMeasureService();

    @Override
    public void initialize() {
        super.initialize();
        // 添加数据包装监听,合计行的预征率显示为空
        EntryGrid entryGrid = getControl("entryentity");
        // Registers packageData so every cell of the grid passes through it before it is
        // displayed.
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * Runs once per cell as the grid packages data and changes only the formatted text, so the
     * stored pre_rate_ value on count rows stays in the row for any code that reads it.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        String key = columnDesc.getKey();
        // 获取当前行数据
        DynamicObject rowData = e.getRowData();
        String taxstate = rowData.getString(TAXSTATE);
        if (key.startsWith(PRE_RATE) && "count".equals(taxstate)) {
           e.setFormatValue("");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 读取参数,计算报表数据
        String swqsytfl = this.getModelString("swqsytfl");
        // A new bill is filled from whatever swqsytfl and maxclearperiod the model holds after
        // creation; no scheme lookup happens here, and the cast needs maxclearperiod to hold a
        // number.
        int maxclearperiod = (int) this.getModel().getValue("maxclearperiod");
        // 加载业务数据
        this.loadBizData(swqsytfl, maxclearperiod);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
        // Without a scheme the count stays 0, and setVisibleList then shows only what the service
        // lists as visible for zero periods.
        int maxClearPeriods = 0;
        if (scheme != null) {
            // 修改版本下拉框的下拉列表
            // 只有新增时从方案带出清算次数
            setVersionComboItemsList((DynamicObject) this.getModel().getValue(SCHEME));
            // On a new bill the period count comes from the scheme's clearperiod; otherwise the
            // maxclearperiod saved with the bill is used, so a reopened bill keeps the columns it
            // was calculated with.
            String clearperiod = status == OperationStatus.ADDNEW ? scheme.getString(CLEARPERIOD) : this.getModel().getValue("maxclearperiod").toString();
            maxClearPeriods = Integer.parseInt(clearperiod);
        }
        setVisibleList(maxClearPeriods);
        // 设置行的可编辑状态
        setLockRow();
        // 底部合计
        setSumRow();
        // The stage column is shown only when the rows carry at least two distinct stage values; a
        // single stage or an empty grid hides it.
        getView().setVisible(getModel().getEntryEntity("entryentity").stream().map(s -> s.getString("stage")).distinct().count() > 1, "stage");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Both ids are read once, after the change has been applied, so in the project branch
        // projectId is already the newly chosen project.
        String name = e.getProperty().getName();
        Long orgId = this.getModelObjLongId(ORG);
        Long projectId = this.getModelObjLongId(PROJECT);
        if (ORG.equals(name)) {
            // 纳税主体切换，带出默认项目
            Long defaultProjectId = incomeDraftService.getDefaultProject(orgId);
            this.getModel().setValue(PROJECT, defaultProjectId);

        }
        if (PROJECT.equals(name)) {
            String swqsytfl = this.getModelObjString(PROJECT, "swqsytfl");
            // The project's swqsytfl is copied onto the bill before the scheme is set, because
            // loadBizData later reads it from the model, not from the project.
            getModel().setValue("swqsytfl", swqsytfl);
            Long defaultSchemeId = incomeDraftService.getDefaultScheme(orgId, projectId);
            getModel().setValue(SCHEME, defaultSchemeId);
        }
        if (SCHEME.equals(name)) {
            List<ComboItem> comboItems = getVersionComboItemsList((DynamicObject) this.getModel().getValue(SCHEME));
            // The version is set to the first item built for the new scheme, or cleared when the
            // scheme yields none, before calcData reads it.
            getModel().setValue(VERSION, comboItems.isEmpty() ? null : comboItems.get(0).getValue());
            // 修改版本下拉框的下拉列表
            setVersionComboItemsList((DynamicObject) this.getModel().getValue(SCHEME));

            calcData();
        }
        if (VERSION.equals(name)) {
            calcData();
        }
        // sale_tax_income_1,sale_tax_income_2....
        if (name.startsWith(SALE_TAX_INCOME_)) {
            // 修改非第一层次的行时，由第一层次的行自动算出差额
            Long schemeId = this.getModelObjLongId(SCHEME);
            String version = this.getModelString(VERSION);
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject currentRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            String currentStage = currentRow.getString("stage");
            String taxstate = currentRow.getString(TAXSTATE);
            int currentSeq = currentRow.getInt("seq");
            // 第几次
            String[] split = name.split("_");
            // For sale_tax_income_3 the split yields "3", which becomes "03" for the draft lookup
            // and is reused as the suffix of the rate and tax columns of the same period.
            String period = split[split.length - 1];
            // 新值，为空时取0
            BigDecimal taxIncome = Optional.ofNullable(((BigDecimal) changeData.getNewValue())).orElseGet(() -> BigDecimal.ZERO);
            Map<String, BigDecimal> incomeDraftGoodValueMap = preLandMeasureService.getIncomeDraftGoodValueMap(orgId, projectId, schemeId, version);
            Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = preLandMeasureService.getIncomeDraftAdjustTaxGoodValueMap(orgId, projectId, schemeId, version);
            // firstOneIncome is the draft income for this tax state and period, looked up fresh
            // from both draft value maps on every edit.
            BigDecimal firstOneIncome = preLandMeasureService.getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, taxstate, String.format("%02d", Integer.parseInt(period)));
            // Finds the seq of the stage-1 row with the same tax state; if there is none it falls
            // back to seq 1, the first grid row.
            Integer firstStageSeq = getModel().getEntryEntity("entryentity").stream()
                    .filter(s -> s.getInt("stage") == 1 && s.getString(TAXSTATE).equals(currentRow.getString(TAXSTATE)))
                    .map(s -> s.getInt("seq"))
                    .findFirst()
                    .orElseGet(() -> 1);
            // 修改的不是第一层次的行时，第一层次的行自动算差额
            if (currentSeq != firstStageSeq) {
                // The stage-1 row becomes the draft amount minus only the edited row's new value:
                // with 1000 in the draft and 300 typed, it is set to 700. Its row index is seq
                // minus one, so seq must match the grid position.
                getModel().setValue(SALE_TAX_INCOME_ + period, firstOneIncome.subtract(taxIncome), firstStageSeq - 1);
            }

            // 修改时联动改变 土地增值税本期应纳税额
            // pre_rate_  预征率
            BigDecimal yzl = (BigDecimal) this.getModel().getValue(PRE_RATE + period, rowIndex);
            // The pre rate above is read from the edited row, so only that row's tax amount is
            // recomputed; the project record is reloaded on each edit, and without it the handler
            // stops after the stage-1 adjustment, leaving tax amounts and totals unchanged.
            DynamicObject projectInfo = BusinessDataServiceHelper.loadSingle(this.getModelObjLongId(PROJECT), "bastax_taxproject");
            if(projectInfo == null){
                return;
            }
            // 销售收入 * 预征率 = 土地增值税本期应纳税额
            // 适用增值税税率
            BigDecimal zzszsl = projectInfo.get("syslzsl") != null ? projectInfo.getBigDecimal("syslzsl") : BigDecimal.ZERO;
            // 适用简化计算方式
            boolean isSimpleMethod = projectInfo.getBoolean("syjhjsff");
            // 纳税方式
            String taxMethod =  "0".equals(projectInfo.getString("zsfs")) ? "normal" : "simple";
            // 增值征收率
            BigDecimal zzsjzl = preLandMeasureService.getRate(new Date(), new Date(), ResManager.loadKDString("销售自行开发房地产", "PreLandMeasureEditPlugin_0", "taxc-tcept", new Object[0]), taxMethod);
            // 计算同步更新本期应纳土增值
            BigDecimal landtaxAmount;
            // With income 1090, VAT rate 0.09, collection rate 0.05 and pre rate 0.02, the net
            // amount 1090/1.09 is 1000.0000; the simple branch gives (1090 − 1000×0.05)×0.02 =
            // 20.80, the other 1000×0.02 = 20.00, both rounded half up to two places.
            if(isSimpleMethod){
                landtaxAmount = taxIncome.subtract(taxIncome.divide(BigDecimal.ONE.add(zzszsl), 4, BigDecimal.ROUND_HALF_UP).multiply(zzsjzl)).multiply(yzl).setScale(2, BigDecimal.ROUND_HALF_UP);
            }else{
                landtaxAmount = taxIncome.divide(BigDecimal.ONE.add(zzszsl), 4, BigDecimal.ROUND_HALF_UP).multiply(yzl).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            getModel().setValue(PRE_LANDTAX_AMOUNT + period, landtaxAmount, rowIndex);
            DynamicObjectCollection entity =  getModel().getEntryEntity("entryentity");
            // Property names come from the first row's type, which all rows share, so every income
            // and tax column, visible or not, is re-summed.
            DataEntityPropertyCollection properties = entity.get(0).getDynamicObjectType().getProperties();
            // Each count row of the edited stage gets the sums of that stage's non-count rows from
            // getCountSum; set writes straight to the row instead of going through the model,
            // which is why updateView follows.
            entity.stream().filter(s -> currentStage.equals(s.getString("stage")) && "count".equals(s.getString(TAXSTATE))).forEach(object -> {
                for (IDataEntityProperty property : properties) {
                    String prop = property.getName();
                    if (prop.startsWith(SALE_TAX_INCOME_) || prop.startsWith(PRE_LANDTAX_AMOUNT)) {
                        object.set(prop, getCountSum(currentStage, entity, prop));
                    }
                }
            });
           this.getView().updateView("entryentity");

           // Re-applies the cell locks and recomputes the floating totals from the updated count
           // rows.
           setLockRow();
           setSumRow();
        }
    }

    /**
     * Rebuilds the grid for the current scheme; no scheme or no clearperiod gives 0 periods, and
     * the count is stored in maxclearperiod before loading because setSumRow reads it from the
     * model.
     */
    public void calcData() {
        // 清算次数取方案对应值
        String clearPeriod = this.getModelObjStringWithDefault(SCHEME, CLEARPERIOD, "0");
        int maxclearperiod = Integer.parseInt(clearPeriod);
        // 设置可见的清算次数字段
        setVisibleList(maxclearperiod);
        // 记录最大的清算次数
        this.getModel().setValue("maxclearperiod", maxclearperiod);
        String swqsytfl = this.getModelString("swqsytfl");
        // 加载业务数据
        this.loadBizData(swqsytfl, maxclearperiod);
    }

    /**
     * Adds prop over the rows of the given stage, skipping count rows so a total never includes
     * itself; rows holding 300 and 700 give 1000, and a stage with no other rows gives zero.
     */
    public BigDecimal getCountSum(String currentStage, DynamicObjectCollection entity, String prop) {
        return entity.stream().filter(a -> a.getString("stage").equals(currentStage))
                .filter(a -> !a.getString(TAXSTATE).equals("count"))
                .map(a -> a.getBigDecimal(prop))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 按计税类型汇总预缴土增值税金额到表头
        this.getModel().setValue("sumprelandamount", getCountByTaxState("count"));
        this.getModel().setValue("sumptzz", getCountByTaxState("normal_house"));
        this.getModel().setValue("sumfptzz", getCountByTaxState("un_normal_house"));
        this.getModel().setValue("sumqtlxfdc", getCountByTaxState("un_house"));

        if ("save".equals(operateKey)) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            // A save is refused when the grid has no rows, for example after loadBizData cleared
            // it because no project was chosen.
            if (CollectionUtils.isEmpty(entity)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("预缴土增值税测算明细不能为空。", "PreLandMeasureEditPlugin_6", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (RESET.equals(operateKey)) {
            // 重置不验证
        } else if ("recalc".equals(operateKey)) {
            Long orgId = this.getModelObjLongId(ORG);
            Long projectId = this.getModelObjLongId(PROJECT);
            Long schemeId = this.getModelObjLongId(SCHEME);
            // Org, project and scheme must each hold a non-zero id before a recalc is allowed.
            if (orgId == null || orgId == 0L || projectId == null || projectId == 0L || schemeId == null || schemeId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "PreLandMeasureEditPlugin_2", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Only bills whose billstatus is "A" may be recalculated; this is the last check, so
            // no return is needed after cancelling.
            if (!"A".equals(this.getModel().getValue("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "PreLandMeasureEditPlugin_3", "taxc-tcept", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("recalc".equals(operateKey)) {
            // 重新取数，计算报表数据
            String swqsytfl = this.getModelString("swqsytfl");
            // Recalc keeps the stored period count rather than re-reading the scheme, unlike reset
            // below.
            int maxclearperiod = (int) this.getModel().getValue("maxclearperiod");
            // 加载业务数据
            this.loadBizData(swqsytfl, maxclearperiod);
            this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "PreLandMeasureEditPlugin_4", "taxc-tcept", new Object[0]));
        }
        if (RESET.equals(operateKey)) {
            // Reset re-reads the period count from the scheme and swqsytfl from the project,
            // stores both on the bill, then reloads; the success message appears only when
            // loadBizData returns true.
            Long schemeId = this.getModelObjLongId(SCHEME);
            String swqsytfl = this.getModelObjString(PROJECT, "swqsytfl");
            // 默认重置清算周期
            int maxclearperiod = SchemaDataService.querySchemeClearperiod(schemeId);
            this.getModel().setValue("swqsytfl", swqsytfl);
            this.getModel().setValue("maxclearperiod", maxclearperiod);
            setVisibleList(maxclearperiod);
            boolean loaded = loadBizData(swqsytfl, maxclearperiod);
            if (RESET.equals(operateKey) && loaded) {
                this.getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "PreLandMeasureEditPlugin_5", "taxc-tcept",
                        new Object[0]));
            }
        }
    }

    /**
     * 加载测算明细：查询收入底稿数据并计算
     *
     * @param swqsytfl
     * @param maxclearperiod
     */
    private boolean loadBizData(String swqsytfl, int maxclearperiod) {
        Long orgId = this.getModelObjLongId(ORG);
        Long projectId = this.getModelObjLongId(PROJECT);
        Long schemeId = this.getModelObjLongId(SCHEME);
        String version = this.getModelString(VERSION);
        // 传入的清算次数，决定可见的字段
        Integer maxClearPeriod = maxclearperiod;
        // 先清空分录
        getModel().deleteEntryData("entryentity");
        // The grid was already cleared, so a missing project, a missing project record or a
        // missing extension field leaves it empty and returns false.
        if (projectId == null || projectId == 0) {
            return false;
        }
        Map<String, BigDecimal> incomeDraftGoodValueMap = preLandMeasureService.getIncomeDraftGoodValueMap(orgId, projectId, schemeId, version);
        Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = preLandMeasureService.getIncomeDraftAdjustTaxGoodValueMap(orgId, projectId, schemeId, version);
        // 获取可见的字段
        List<String> visibleFieldList = preLandMeasureService.getVisibleEntityList(maxClearPeriod);

        // 计算报表数据
        DynamicObject projectInfo = preLandMeasureService.getProjectInfo(projectId);
        if(projectInfo == null){
            return false;
        }
        // 获取扩展插件的名称列表
        List<String> extendPluginSaleStateFieldList = preLandMeasureService.getExtendPluginSaleStateFieldList();
        // 校验扩展字段是否存在
        List<String> notExists = checkExtendFieldExists(this.getModel().getDataEntity(), extendPluginSaleStateFieldList);
        // Every extension field name the service reports must exist on the entry type; missing
        // names are joined with a full-width comma into one error and nothing is loaded.
        if(notExists.size() > 0){
            String msg = ResManager.loadKDString("扩展的字段%s，当前页面不存在，请检查。", "PreLandMeasureEditPlugin_1", "taxc-tcept", new Object[0]);
            String params = notExists.stream().collect(Collectors.joining("，"));
            this.getView().showErrorNotification(String.format(msg, params));
            return false;
        }
        // 适用增值税税率
        BigDecimal zzszsl = projectInfo.get("syslzsl") != null ? projectInfo.getBigDecimal("syslzsl") : BigDecimal.ZERO;
        // 适用简化计算方式
        boolean isSimpleMethod = projectInfo.getBoolean("syjhjsff");
        // 纳税方式
        String taxMethod =  "0".equals(projectInfo.getString("zsfs")) ? "normal" : "simple";
        // 增值征收率
        BigDecimal zzsjzl = preLandMeasureService.getRate(new Date(), new Date(), ResManager.loadKDString("销售自行开发房地产", "PreLandMeasureEditPlugin_0", "taxc-tcept", new Object[0]), taxMethod);
        // 计算
        List<Map<String, Object>> list = preLandMeasureService.calcData(swqsytfl, incomeDraftGoodValueMap,
                incomeDraftAdjustTaxGoodValueMap, visibleFieldList, projectInfo, zzszsl, isSimpleMethod, zzsjzl, extendPluginSaleStateFieldList);
        // 保存数据到单据
        this.getModel().beginInit();
        // The rows are written between beginInit and endInit, so these setValue calls are made in
        // init mode and do not run the sale_tax_income_ handling in propertyChanged for each cell.
        for (Map<String, Object> map : list) {
            int index = this.getModel().createNewEntryRow("entryentity");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // seq is skipped because createNewEntryRow already numbers the row; every other
                // key is written to the row at the returned index.
                if (entry.getKey().equals("seq")) {
                    continue;
                }
                this.getModel().setValue(entry.getKey(), entry.getValue(), index);
            }
        }
        this.getModel().endInit();
        // Stage visibility, locks and bottom totals are recomputed for the new rows, as
        // afterBindData does when the bill opens.
        getView().setVisible(getModel().getEntryEntity("entryentity").stream().map(s -> s.getString("stage")).distinct().count() > 1, "stage");
        this.getView().updateView("entryentity");
        setLockRow();
        setSumRow();
        return true;
    }

    /**
     * 校验扩展字段是否存在
     * @param dataEntity
     * @param extendPluginSaleStateFieldList
     */
    private List<String> checkExtendFieldExists(DynamicObject dataEntity, List<String> extendPluginSaleStateFieldList) {
        // The entry type is read before the empty check; an empty name list returns an empty list,
        // otherwise each name absent from the entry's properties is returned in list order.
        DataEntityPropertyCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties(); // 获取分录字段
        if(extendPluginSaleStateFieldList.isEmpty()){
            return new ArrayList<>();
        }
        return extendPluginSaleStateFieldList.stream().filter(s -> !entryentity.containsKey(s)).collect(Collectors.toList());
    }

    // 由于营业收入需要自动计算出差额，为了保证变动的正确性，做以下操作,锁住当前行--能填充除了第一层次外的其它层次的行
    private void setLockRow() {
        // Every property of every row is set explicitly, so each cell is disabled unless the rule
        // below enables it; the row index is taken as seq minus one.
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isEmpty(entity)){ return;}
        entity.stream().forEach(s -> {
            DataEntityPropertyCollection properties = s.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                int stage = s.getInt("stage");
                String taxstate = s.getString(TAXSTATE);
                int index = s.getInt("seq") - 1;
                // 仅第一层次以外的非合计行可编辑销售收入
                getView().setEnable(stage > 1 && !"count".equals(taxstate) && name.startsWith(SALE_TAX_INCOME_), index, name);
            }
        });
    }

    /**
     * 按清算次数设置分组及字段的可见性
     *
     * @param maxClearPeriods 当前周期清算次数
     */
    public void setVisibleList(int maxClearPeriods) {
        // For each group and field the service knows, visibility is set to whether it appears in
        // the service's visible list for this count; the visible lists are rebuilt for each
        // element.
        preLandMeasureService.getEntityGroupList().stream().forEach(s -> this.getView().setVisible(preLandMeasureService.getVisibleEntityGroupList(maxClearPeriods).contains(s), s));
        preLandMeasureService.getEntityList().stream().forEach(s -> this.getView().setVisible(preLandMeasureService.getVisibleEntityList(maxClearPeriods).contains(s), s));
    }


    /**
     * 将当前分录的金额汇总到明细表头的对应金额上
     *
     * @param taxstate 计税类型，count(合计)、normal_house(普通住宅)、un_normal_house(非普通住宅)、un_house(其它类型房地产)
     */
    public BigDecimal getCountByTaxState(String taxstate) {
        // Delegates to the static service method over the current grid rows; beforeDoOperation
        // calls it once for each header total.
        return PreLandMeasureService.getCountByTaxState(getModel().getEntryEntity("entryentity"), taxstate);
    }

    /**
     * Fills the grid's floating bottom row: for each visible income or tax column it adds up the
     * count rows, which hold per-stage totals, so the result is the grand total over all stages.
     */
    public void setSumRow(){
        EntryGrid entryGrid = getView().getControl("entryentity");
        Map<String, String> floatButtomData = new HashMap<>(16);
        List<DynamicObject> countRows = getModel().getEntryEntity("entryentity").stream().filter(row -> row.getString("taxstate").equals("count")).collect(Collectors.toList());
        // 可见的字段列表
        int maxClearPeriods = (int)getModel().getValue("maxclearperiod");
        List<String> visibleEntityList = preLandMeasureService.getVisibleEntityList(maxClearPeriods);
        for (String field : visibleEntityList) {
            if (field.startsWith(SALE_TAX_INCOME_) || field.startsWith(PRE_LANDTAX_AMOUNT)) {
                // sale_tax_income_1
                BigDecimal sum = countRows.stream().map(a -> a.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The pattern groups thousands and keeps two decimals: 1234567.5 shows as
                // 1,234,567.50 and zero as 0.00.
                DecimalFormat df = new DecimalFormat("###,##0.00");
                floatButtomData.put(field, df.format(sum));
            }
        }
        entryGrid.setFloatButtomData(floatButtomData);
    }

}
