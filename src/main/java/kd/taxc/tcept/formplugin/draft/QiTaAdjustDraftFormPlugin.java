/*
 * Drives a stepped draft form keyed by org, project, scheme and version. Its steps are djdj,
 * sjjjkc and jjkc, and QiTaAdjustDraftService.getListBanners picks which of them apply from the
 * current djdjmethod and jjkcadjust values. On creation the header and four entry grids are filled
 * from a saved bill, from desk parameters or from permission-based defaults. The current step is
 * kept in the page cache, where next, forward, reset and save read it back. Header changes cascade
 * to new defaults, return to the first step and rebuild the grids through calcOrList and initData,
 * while edits in entryentity1 re-split amounts by clearing period and flow on into entryentity2.
 * Toolbar handlers validate required fields and grid contents before moving between steps or
 * saving, and save hands persistence to the service and then locks the header.
 */
package kd.taxc.tcept.formplugin.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 * Form plugin that registers itself as the before and after F7 listener for the header and
 * allocation-method fields; the current step is held in the page cache rather than in an instance
 * field.
 */
public class QiTaAdjustDraftFormPlugin extends CommonFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * 下一步
     */
    protected static final String NEXT_KEY = "next";
    /**
     * 上一步
     */
    protected static final String FORWARD_KEY = "forward";

    /*按钮*/
    public static final String RESET = "reset";
    /**
     * Toolbar operation keys; RECALC is checked both as an operation in beforeDoOperation and
     * afterDoOperation and as an item click, and setPageButtonVisible shows SAVE, RESET and RECALC
     * together only on the jjkc step.
     */
    public static final String RECALC = "recalc";
    public static final String SAVE = "save";

    /*字段*/
    public static final String NUMBER = "number";
    /**
     * Header field keys; beforeItemClick requires ORG, PROJECT, SCHEME, VERSION, DJDJMETHOD and
     * JJKCADJUST before next, save, reset or recalc, and a change to any of the first four sends
     * the form back to its first step.
     */
    public static final String ORG = "org";
    public static final String PROJECT = "project";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";
    public static final String DJDJMETHOD = "djdjmethod";
    public static final String JJKCADJUST = "jjkcadjust";
    public static final String SWQSYTFL = "swqsytfl";
    public static final String MAXCLEARPERIOD = "maxclearperiod";
    /**
     * Step keys, each also a clickable control registered through menuList and restyled by
     * setStepStyle; switchInnerPage compares against the same literal strings to choose
     * step1content, step2content or step3content.
     */
    public static final String DJDJ = "djdj";
    public static final String SJJJKC = "sjjjkc";
    public static final String JJKC = "jjkc";

    /*其他常量*/
    public static final String PAGE_CACHE_CURRENT_STEP = "pageCacheCurrentStep";
    /**
     * Entity key used to load saved drafts, generate bill numbers and look up permitted orgs; the
     * page cache key above holds the current step between requests.
     */
    public static final String TCEPT_QITA_DRAFT_BILL = "tcept_qita_draft_bill";



    /*明细页签中明细*/
    //步骤菜单
    private List<String> menuList = Lists.newArrayList(DJDJ,SJJJKC,JJKC);
    /**
     * Allocation-method columns of entryentity1 and entryentity2; both get F7 filters from the
     * cost split draft, and a change to either recomputes amounts in propertyChanged.
     */
    public static final String ENTITY_1_FTFF = "entity1_ftff";
    public static final String ENTITY_2_FTFF = "entity2_ftff";
    /**
     * Per-row total that setDisPlayList1 splits across the period fields carrying the ENTITY_1_P_
     * prefix; a change to any property whose name contains that prefix recomputes entryentity2.
     */
    public static final String ENTITY_1_DJDJSUM = "entity1_djdjsum";
    public static final String ENTITY_1_P_ = "entity1_p_";
    /**
     * Combo controls whose options setComboItemsList rebuilds from swqsytfl and from the scheme's
     * clearing-period count.
     */
    public static final String TAXSTATE = "taxstate";
    public static final String CLEARPERIOD = "clearperiod";

    /**
     * Clear-period and tax-state columns of entryentity4, filled by showListDataToForm either from
     * computed rows or as a full period by tax-state grid.
     */
    public static final String JJKCTAXSTATE = "jjkctaxstate";
    public static final String JJKCCLEARPERIOD = "jjkcclearperiod";


    /**
     * The four entry grids: showDataToForm clears grids 1 to 3 or copies saved rows into them, and
     * showListDataToForm rebuilds grid 4 each time initData runs.
     */
    public static final  String ENTRYENTITY_1 = "entryentity1";
    public static final  String ENTRYENTITY_2 = "entryentity2";

    public static final  String ENTRYENTITY_3 = "entryentity3";
    public static final  String ENTRYENTITY_4 = "entryentity4";
    /**
     * Step-bar panels and their separators, toggled as a set by setPageBannerVisible.
     */
    public static final  String FLEXPANELAPSTEP_1 = "flexpanelapstep1";
    public static final  String FLEXPANELAPSTEP_2 = "flexpanelapstep2";
    public static final  String FLEXPANELAPSTEP_3 = "flexpanelapstep3";
    public static final  String SPLIT_1 = "split1";
    public static final  String SPLIT_2 = "split2";


    /**
     * Created per plugin instance; incomeDraftService is used only for the default project and
     * scheme ids, and qiTaAdjDraftService supplies step lists, visible field lists, calculation
     * and persistence.
     */
    private IncomeDraftService incomeDraftService= new IncomeDraftService();
    private QiTaAdjustDraftService qiTaAdjDraftService=new QiTaAdjustDraftService();
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route their clicks to beforeItemClick for validation and then to
        // itemClick.
        addItemClickListeners("toolbarap","toolbaraplist");
        // The step controls djdj, sjjjkc and jjkc get click listeners, but click has an empty
        // body.
        menuList.stream().forEach(s->addClickListeners(s));
        // Each control is wrapped in Optional, so one missing from the layout is skipped rather
        // than cast; ENTITY_2_FTFF is the only field that also gets the after-F7 listener.
        Optional.ofNullable(this.getControl(ORG)).map(s-> (OrgEdit) s).ifPresent(s->s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(PROJECT)).map(s-> (BasedataEdit) s).ifPresent(s->s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(SCHEME)).map(s-> (BasedataEdit) s).ifPresent(s->s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(ENTITY_1_FTFF)).map(s-> (BasedataEdit) s).ifPresent(s->s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(ENTITY_2_FTFF)).map(s-> (BasedataEdit) s).ifPresent(s->s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(ENTITY_2_FTFF)).map(s-> (BasedataEdit) s).ifPresent(s->s.addAfterF7SelectListener(this));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        /*回填默认值*/
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Three mutually exclusive sources fill the header: a saved bill when mainbillpk is
        // present, the desk parameters when fromDesk is true in add-new mode, and otherwise
        // permission-based defaults. Each branch must leave step, djdjmethod, jjkcadjust,
        // listBanners, maxClearPeriods and swqsytfl set for the shared tail below.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String step=null;
        String djdjmethod=null;
        String jjkcadjust=null;
        List<String> listBanners=null;
        DynamicObject object=null;
        int maxClearPeriods=0;
        // These are only starting values; every branch overwrites both swqsytfl and
        // maxClearPeriods.
        String swqsytfl="1";
        if (customParams.containsKey("mainbillpk")) {/*打开已有底稿*/
            object=getDraft(customParams);
            getModel().setValue(NUMBER,object.getString("billno"));
            getModel().setValue(ORG,object.getDynamicObject(ORG).getLong("id"));
            getModel().setValue(PROJECT,object.getDynamicObject(PROJECT).getLong("id"));
            getModel().setValue(SCHEME,object.getDynamicObject(SCHEME).getLong("id"));
            getModel().setValue(VERSION,object.getString(VERSION));
            getModel().setValue(DJDJMETHOD,object.getString("djdjmethod"));
            getModel().setValue(JJKCADJUST,object.getString("jjkcadjust"));
            djdjmethod = getModelString(DJDJMETHOD);
            jjkcadjust = getModelString(JJKCADJUST);
            String menuliststr = object.getString("menulist");
            // menulist holds a comma-joined step list, and empty pieces are dropped, so
            // "djdj,,jjkc," yields [djdj, jjkc].
            listBanners=Arrays.stream(menuliststr.split(",")).filter(s->StringUtil.isNotEmpty(s)).collect(Collectors.toList());
            step=object.getString("focusstep");
            swqsytfl = object.getString("swqsytfl");
            maxClearPeriods = object.getInt("maxclearperiod");
            // With needclear false and the saved object, grids 1 to 3 are copied from the saved
            // rows and grid 4 from its saved rows, with no recalculation.
            calcOrList(false,step,object);
        }else if ((Boolean) customParams.getOrDefault("fromDesk",Boolean.FALSE) && status.equals(OperationStatus.ADDNEW)) {
            // Desk parameters arrive as strings and are parsed to long ids; the number is
            // generated for the parsed org before the org field is set.
            getModel().setValue(NUMBER,getNumber(Long.parseLong((String) customParams.get(ORG))));
            getModel().setValue(ORG,Long.parseLong((String) customParams.get(ORG)));
            getModel().setValue(PROJECT,Long.parseLong((String) customParams.get(PROJECT)));
            getModel().setValue(SCHEME,Long.parseLong((String) customParams.get(SCHEME)));
            getModel().setValue(VERSION,customParams.get(VERSION));
            djdjmethod = getModelString(DJDJMETHOD);
            jjkcadjust = getModelString(JJKCADJUST);
            listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
            // If the chosen methods yield no steps, the form falls back to the jjkc step.
            step=listBanners.size()>0?listBanners.get(0):QiTaAdjustDraftFormPlugin.JJKC;
            // A scheme without a clearing period gives "0", so maxClearPeriods parses to 0 instead
            // of failing.
            String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");
            maxClearPeriods=Integer.parseInt(clearperiod);
            swqsytfl=getModelObjString(PROJECT,QiTaAdjustDraftFormPlugin.SWQSYTFL);
            // With needclear true, grids 1 to 3 are emptied to one blank row each; grid 4 is
            // calculated only when the first step is jjkc, and otherwise gets a blank period grid.
            calcOrList(true,step,null);
        }else{/*默认值:根据用户有权限的纳税主体组织获取默认组织*/
            String appId = this.getView().getFormShowParameter().getAppId();
            // Orgs permitted for this bill entity are narrowed to taxpayer orgs, and setDefaultOrg
            // picks one of them given the request's current org.
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(appId, TCEPT_QITA_DRAFT_BILL, "47156aff000000ac");
            List<Long> hasPermOrgList = OrgCheckUtil.hasPermOrgList(hasPermOrgs);
            List<Long> taxpayerOrgIds  =TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(hasPermOrgList).getData();
            Long orgId = OrgCheckUtil.setDefaultOrg(getView(), RequestContext.get().getOrgId(), taxpayerOrgIds);
            getModel().setValue(NUMBER,getNumber(orgId));
            getModel().setValue(ORG,orgId);
            // The default project depends on the chosen org, and the default scheme depends on
            // both, so these calls must run in this order.
            Long defaultProjectId=incomeDraftService.getDefaultProject(orgId);
            getModel().setValue(QiTaAdjustDraftFormPlugin.PROJECT,defaultProjectId);
            Long defaultSchemeId=incomeDraftService.getDefaultScheme(orgId,defaultProjectId);
            getModel().setValue(QiTaAdjustDraftFormPlugin.SCHEME,defaultSchemeId);
            // The first version row of the default scheme becomes the version, or null when there
            // is no scheme or it has no versions.
            List<ComboItem> comboItems=getVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
            String version=comboItems.isEmpty()?null:comboItems.get(0).getValue();
            getModel().setValue(VERSION,version);
            djdjmethod = getModelString(DJDJMETHOD);
            jjkcadjust = getModelString(JJKCADJUST);
            listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
            step=listBanners.size()>0?listBanners.get(0):QiTaAdjustDraftFormPlugin.JJKC;
            String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");
            maxClearPeriods=Integer.parseInt(clearperiod);
            swqsytfl=getModelObjString(PROJECT,QiTaAdjustDraftFormPlugin.SWQSYTFL);
            calcOrList(true,step,null);
        }
        // This shared tail sets the version options, step bar, buttons, step colours, cached step,
        // combo options and visible panel from what the branch produced; next, forward and save
        // read the step from the cache write below.
        setVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));//设置版本下拉列表

        setPageProperties(step,djdjmethod,jjkcadjust,listBanners);
        getPageCache().put(PAGE_CACHE_CURRENT_STEP,step);
        setComboItemsList(maxClearPeriods,swqsytfl);
        switchInnerPage(step);
    }

    /*根据mainbillpk加载底稿*/
    public DynamicObject getDraft(Map<String, Object> customParams) {
        // Returns null when mainbillpk is absent or 0 and otherwise loads the whole bill. The
        // parameter is cast to Long, so it must be passed as a Long. checkCalcCondition and
        // setPageButtonVisible treat null as a new, unsaved draft.
        Long mainbillpk = (Long) customParams.get("mainbillpk");
        if(mainbillpk==null||mainbillpk==0){
            return null;
        }else {
            return BusinessDataServiceHelper.loadSingle(mainbillpk,TCEPT_QITA_DRAFT_BILL);
        }
    }


    /*生成单据编号*/
    private Object getNumber(Long orgId) {
        // A blank bill object is created only to give the number generator an entity context; the
        // org id is passed as a string.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCEPT_QITA_DRAFT_BILL);
        return DeclareServiceHelper.generateSBBNo(TCEPT_QITA_DRAFT_BILL, dynamicObject, String.valueOf(orgId));
    }


    /**
     * Applies banner visibility, then button visibility, then step colours; callers pass the same
     * listBanners they used to choose step.
     */
    public void setPageProperties(String step,String djdjmethod,String jjkcadjust,List<String> listBanners) {
        setPageBannerVisible(djdjmethod,jjkcadjust);//控制步骤条显示
        setPageButtonVisible(step,listBanners);//控制按钮“上一步”、“下一步”、“保存”按钮显示
        setStepStyle(listBanners,getView(),step);//控制标签页(步骤)颜色
    }

    /**
     * 校验必填控件是否有值
     *
     * @param evt
     * @param fields 需校验的字段
     * @return 校验通过:true,否则:false
     */
    private boolean checkMustInput(BeforeItemClickEvent evt,List<String> fields) {
        // Gathers the display name of each listed field whose model value is null and joins them
        // with a full-width comma, so an empty SCHEME and VERSION produce one message naming both.
        // A non-empty message cancels the click and returns false.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        String checkMsg = fields.stream().filter(s -> {
            Object value = getModel().getValue(s);
            if(value==null){
                return true;
            }
            return false;
        }).map(s -> properties.get(s).getDisplayName().getLocaleValue()).collect(Collectors.joining("，"));
        if (StringUtil.isNotEmpty(checkMsg)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s字段不能为空。", "QiTaAdjustDraftFormPlugin_0", "taxc-tcept", new Object[0]), checkMsg));
            evt.setCancel(true);
            return false;
        }else{
            return true;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only AbstractOperate sources are examined; a recalc on a loaded bill that is not in
        // status A is cancelled before it runs.
        if(args.getSource() instanceof AbstractOperate){
            AbstractOperate operate = (AbstractOperate)args.getSource();
            String operateKey = operate.getOperateKey();
            if (RECALC.equals(operateKey) && !checkCalcCondition()) {
                args.setCancel(true);
            }
        }
    }
    /**
     * 重新取数前置条件检查
     *
     * @return { boolean } true-符合，false-不符合
     */
    private boolean checkCalcCondition() {
        // A form opened without mainbillpk has no draft and passes; only a loaded bill whose
        // billstatus differs from "A" blocks recalc.
        DynamicObject draft = getDraft(this.getView().getFormShowParameter().getCustomParams());
        if (draft != null && !"A".equals(draft.getString("billstatus"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "QiTaAdjustDraftFormPlugin_9", "taxc-tcept", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the recalc key leads to further work here; other operation keys fall through.
        switch (operateKey) {
            case RECALC:recalc();break;
            default:break;
        }
    }
    /*重新取数*/
    private void recalc() {
        // The steps are worked out again from the current methods. The djdj call, with needclear
        // false and no saved object, leaves grids 1 to 3 untouched and only resets field
        // visibility and grid 4 to a blank grid. The jjkc call then recalculates grid 4 from the
        // service, using the manual rows in entryentity3.
        String djdjmethod = getModelString(DJDJMETHOD);
        String jjkcadjust = getModelString(JJKCADJUST);
        List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
        if(listBanners.contains(DJDJ)){
            calcOrList(false,DJDJ,null);
        }
        if(listBanners.contains(JJKC)){
            calcOrList(false,JJKC,null);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "QiTaAdjustDraftFormPlugin_10", "taxc-tcept", new Object[0]));
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Header values are read once here, before any branch writes to the model. The ORG,
        // PROJECT and SCHEME branches set new defaults, and the shared header branch below reads
        // the clear period and swqsytfl again after those writes.
        String name = e.getProperty().getName();
        // The row index comes from the first change only; the entryentity1 branches use it to pick
        // the row to re-split.
        int rowIndex = e.getChangeSet() [0].getRowIndex();
        Long orgId = getModelObjLongId(ORG);
        Long projectId = getModelObjLongId(PROJECT);
        Long schemeId = getModelObjLongId(SCHEME);
        String version = getModelString(VERSION);
        String djdjmethod = getModelString(DJDJMETHOD);
        String jjkcadjust = getModelString(JJKCADJUST);
        String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");
        String swqsytfl = getModelObjString(PROJECT,SWQSYTFL);
        int maxClearPeriod=Integer.parseInt(clearperiod);

        if(DJDJMETHOD.equals(name)||JJKCADJUST.equals(name)){//调整方式变更:刷新步骤条
            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
            // The first listed step becomes current. With no steps, forward and next are hidden,
            // but the step bar, panels and cached step keep their previous state.
            if(listBanners.size()>0){
                String currentStep=listBanners.get(0);
                setPageProperties(currentStep,djdjmethod,jjkcadjust,listBanners);
                getPageCache().put(PAGE_CACHE_CURRENT_STEP,currentStep);
                switchInnerPage(currentStep);
            }else{
                getView().setVisible(false, new String[]{FORWARD_KEY,NEXT_KEY});
            }
        }
        if(ORG.equals(name)){//组织:动态获取项目默认值
            Long defaultProjectId= incomeDraftService.getDefaultProject(orgId);
            getModel().setValue(PROJECT,defaultProjectId);
        }
        if(PROJECT.equals(name)){//项目:动态获取方案默认值
            Long defaultSchemeId= incomeDraftService.getDefaultScheme(orgId,projectId);
            getModel().setValue(QiTaAdjustDraftFormPlugin.SCHEME,defaultSchemeId);
        }
        if(SCHEME.equals(name)){//方案:动态构建版本下拉选项及默认值
            List<ComboItem> comboItems=getVersionComboItemsList((DynamicObject)getModel().getValue(SCHEME));
            // The first version of the new scheme is chosen before the option list is replaced, so
            // the value and the options come from the same scheme.
            getModel().setValue(VERSION,comboItems.isEmpty()?null:comboItems.get(0).getValue());
            setVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));//设置版本下拉列表
        }
        // Any change to ORG, PROJECT, SCHEME or VERSION rebuilds the combo options, returns to the
        // first step and clears grids 1 to 3 through calcOrList(true), discarding the rows entered
        // so far.
        if(ORG.equals(name)||PROJECT.equals(name)||SCHEME.equals(name)||VERSION.equals(name)){
            String newClearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");// 得到清算期间。
            int maxClearPeriods=Integer.parseInt(newClearperiod);
            String newSwqsytfl=getModelObjString(PROJECT,QiTaAdjustDraftFormPlugin.SWQSYTFL);
            setComboItemsList(maxClearPeriods,newSwqsytfl);

            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
            String currentStep=listBanners.size()>0?listBanners.get(0):QiTaAdjustDraftFormPlugin.JJKC;
            getPageCache().put(PAGE_CACHE_CURRENT_STEP,currentStep);
            setPageProperties(currentStep,djdjmethod,jjkcadjust,listBanners);
            calcOrList(true,currentStep,null);
            switchInnerPage(currentStep);
        }
        if(ENTITY_1_FTFF.equals(name)){//地价调整明细-分摊方法
            // The row's existing total is split again using the newly chosen method.
            BigDecimal newValue = (BigDecimal)getModel().getValue(ENTITY_1_DJDJSUM,rowIndex);
            setDisPlayList1(rowIndex, orgId, projectId, schemeId, version, newValue,maxClearPeriod);
        }
        if(ENTITY_2_FTFF.equals(name)){//结转金额明细-分摊方法
            // The method is checked before any amount changes; on failure the old value is written
            // back and the return skips the recomputation.
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (!checkMatchPeriod(maxClearPeriod, newValue, orgId, projectId, schemeId, version)){//分摊方法未维护所有分期的分摊比例
                this.getView().showErrorNotification(ResManager.loadKDString("该“成本分摊方法”未维护所有分期的分摊比例，请更换“成本分摊方法”。", "QiTaAdjustDraftFormPlugin_8", "taxc-tcept", new Object[0]));
                rollbackPropertyChange(e);//回退本次修改
                return ;
            }
            setDisPlayList2(orgId, projectId, schemeId, version, maxClearPeriod,swqsytfl);
        }
        if(ENTITY_1_DJDJSUM.equals(name)){//地价调整明细-地价抵减总金额
            BigDecimal newValue= (BigDecimal)e.getChangeSet()[0].getNewValue();
            newValue = Optional.ofNullable(newValue).orElseGet(()->BigDecimal.ZERO);//清空时按0处理
            setDisPlayList1(rowIndex, orgId, projectId, schemeId, version, newValue,maxClearPeriod);
        }
        // The test uses contains, not startsWith, so any property with entity1_p_ in its name
        // recomputes the entryentity2 amounts from the current entryentity1 periods.
        if(name.contains(ENTITY_1_P_)){//地价抵减分期明细
            setDisPlayList2(orgId, projectId, schemeId, version, maxClearPeriod,swqsytfl);
          }
    }

    /**
     * An empty method is accepted, and with no cost split draft any method is rejected. Otherwise
     * the check counts the distinct clearterm1 values among entryentity1 rows whose
     * costsplitmethod1 matches: with maxClearPeriod 3, rows for terms 01, 02, 02 and 03 count 3
     * and pass, while 01 and 02 alone fail.
     */
    private boolean checkMatchPeriod(int maxClearPeriod, DynamicObject method, Long orgId, Long projectId, Long schemeId, String version) {
        if (method == null){
            return true;
        }
        DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
        if (object == null){
            return false;
        }
        DynamicObjectCollection entryentity1 = object.getDynamicObjectCollection("entryentity1");
        long count = entryentity1.stream().filter(s -> s.getDynamicObject("costsplitmethod1").getLong("id") == method.getLong("id")).map(s -> s.getString("clearterm1")).distinct().count();
        return maxClearPeriod == count;
    }


    @Override
    public void click(EventObject evt) {

    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getItemKey(); //操作标识
        // The step comes from the page cache written by afterCreateNewData, propertyChanged and
        // itemClick, so validation matches the step on screen.
        String step = getPageCache().get(PAGE_CACHE_CURRENT_STEP);
        String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");// 得到清算期间。
        int maxClearPeriods=Integer.parseInt(clearperiod);
        List<String> checkFields = Lists.newArrayList(ORG, PROJECT, SCHEME, VERSION, DJDJMETHOD, JJKCADJUST);//各标签页均校验

        // Next validates only the step being left; leaving the jjkc step has no step-specific
        // checks.
        if (NEXT_KEY.equals(operationKey)){
            if(!checkMustInput(evt,checkFields)){
                return;
            }
            if(DJDJ.equals(step)) {
                // Only row 0 of each method grid is checked.
                DynamicObject ftff1 = (DynamicObject) getModel().getValue(ENTITY_1_FTFF, 0);
                DynamicObject ftff2 = (DynamicObject) getModel().getValue(ENTITY_2_FTFF, 0);
                if (ftff1 == null || ftff2 == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("分摊方法不能为空。", "QiTaAdjustDraftFormPlugin_5", "taxc-tcept", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                List<String> visibleEntity1List = qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriods);
                // The visible period fields are summed and compared with compareTo, which ignores
                // scale, so 100.00 split as 60.0 and 40 passes. A null total skips the comparison.
                BigDecimal sum = visibleEntity1List.stream().map(s -> (BigDecimal) getModel().getValue(s)).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal djdjsum = (BigDecimal) getModel().getValue(ENTITY_1_DJDJSUM, 0);
                if (djdjsum != null && sum.compareTo(djdjsum) != 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("地价抵减项调整中明细数和合计数不相等，请修改。", "QiTaAdjustDraftFormPlugin_1", "taxc-tcept", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            if(SJJJKC.equals(step)) {
                DynamicObjectCollection entity3 = getModel().getEntryEntity(ENTRYENTITY_3);
                if(!CollectionUtils.isEmpty(entity3)){
                    DynamicObject object = entity3.get(0);
                    Map<String, List<String>> map = new HashMap<>(16);
                    DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
                    // Every property of every entryentity3 row is tested for null and grouped by
                    // the row's seq. Row 2 missing two fields gives one line that lists both
                    // names, and the message has one line per row.
                    entity3.stream().forEach(e -> properties.stream().forEach(p -> {
                        if (e.get(p.getName()) == null){
                            List<String> list = map.computeIfAbsent(e.getString("seq"), k -> new ArrayList<>());
                            list.add(p.getDisplayName().getLocaleValue());
                        }
                    }));
                    if (!map.isEmpty()){
                        String msg = map.entrySet().stream().map(s -> String.format(ResManager.loadKDString("第%1$s行%2$s不能为空。", "QiTaAdjustDraftFormPlugin_6", "taxc-tcept", new Object[0]), s.getKey(), s.getValue())).collect(Collectors.joining("\n"));
                        this.getView().showErrorNotification(msg);
                        evt.setCancel(true);
                        return;
                    }
                }
                if(!CollectionUtils.isEmpty(entity3)){
                    // Rows are grouped by the joined items, clearperiod and taxstate strings; any
                    // group of two or more rows cancels the step.
                    Map<String, List<DynamicObject>> collect = entity3.stream().collect(Collectors.groupingBy(s -> s.getString("items")+s.getString("clearperiod")+s.getString("taxstate")));
                    boolean anyMatch = collect.entrySet().stream().anyMatch(s -> s.getValue().size()>1);
                    if(anyMatch) {
                        this.getView().showErrorNotification(ResManager.loadKDString("“手工调整事项”中存在“调整事项”、“清算分期”和“税务业态”均相同的多条数据，请删除重复数据后再保存。", "QiTaAdjustDraftFormPlugin_2", "taxc-tcept", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
        if (SAVE.equals(operationKey)){//保存
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if(!checkMustInput(evt, checkFields)){
                return;
            }
            // The duplicate lookup runs only for new forms; a loaded bill is not compared against
            // existing records.
            if (status == OperationStatus.ADDNEW && qiTaAdjDraftService.isExists(getModelString(NUMBER),getModelObjLongId(ORG),getModelObjLongId(PROJECT),getModelObjLongId(SCHEME),getModelString(VERSION))) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("已经存在相同组织、房地产项目、方案及方案版本号的数据，请检查。", "QiTaAdjustDraftFormPlugin_3", "taxc-tcept", new Object[0]));
                    return;
            }
        }
        if(RESET.equals(operationKey) || RECALC.equals(operationKey)){//检查必填项是否录入
            if(!checkMustInput(evt, checkFields)){
                evt.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The step is read before any change, so next and forward move relative to the step on
        // screen.
        String itemKey = evt.getItemKey();
        String currentStep =getPageCache().get(PAGE_CACHE_CURRENT_STEP);

        if(itemKey.equals(NEXT_KEY)||itemKey.equals(FORWARD_KEY)) {//下一步 上一步
            String djdjmethod = getModelString(DJDJMETHOD);
            String jjkcadjust = getModelString(JJKCADJUST);
            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
            // The service picks the adjacent step in listBanners. The result is cached before
            // redrawing, so the following click starts from it.
            String toStep = itemKey.equals(NEXT_KEY)?qiTaAdjDraftService.getNextPageStep(listBanners, currentStep):qiTaAdjDraftService.getPreviousPageStep(listBanners, currentStep);
            getPageCache().put(PAGE_CACHE_CURRENT_STEP, toStep);
            //点击下一步进入jjkc步骤时重新取数
            if (itemKey.equals(NEXT_KEY) && JJKC.equals(toStep)){
                calcOrList(false,toStep,null);
            }
            setPageProperties(toStep, djdjmethod, jjkcadjust, listBanners);
            switchInnerPage(toStep);
        }

        // Unlike recalc, reset clears grids 1 to 3 to one blank row each and returns to the first
        // step before rebuilding grid 4.
        if(RESET.equals(itemKey)){//重置底稿
            String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");
            int maxClearPeriods=Integer.parseInt(clearperiod);
            String swqsytfl=getModelObjString(PROJECT,QiTaAdjustDraftFormPlugin.SWQSYTFL);
            String djdjmethod = getModelString(DJDJMETHOD);
            String jjkcadjust = getModelString(JJKCADJUST);
            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod,jjkcadjust);
            String step=listBanners.size()>0?listBanners.get(0):QiTaAdjustDraftFormPlugin.JJKC;
            getPageCache().put(PAGE_CACHE_CURRENT_STEP, step);
            setPageProperties(step, djdjmethod, jjkcadjust, listBanners);
            calcOrList(true,step,null);
            switchInnerPage(step);
            setComboItemsList(maxClearPeriods,swqsytfl);
            this.getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "QiTaAdjustDraftFormPlugin_11", "taxc-tcept", new Object[0]));
        }
        if(SAVE.equals(itemKey)){//保存
            String number = getModelString(NUMBER);
            Long orgId = getModelObjLongId(ORG);
            Long projectId = getModelObjLongId(PROJECT);
            Long schemeId = getModelObjLongId(SCHEME);
            String version = getModelString(VERSION);
            String swqsytfl = getModelObjString(PROJECT,QiTaAdjustDraftFormPlugin.SWQSYTFL);
            String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");// 得到清算期间。
            int maxClearPeriods=Integer.parseInt(clearperiod);
            String djdjmethod = getModelString(DJDJMETHOD);
            String jjkcadjust = getModelString(JJKCADJUST);
            // The cached step goes to createOrUpdate together with the header values and all four
            // grids.
            String step=getPageCache().get(PAGE_CACHE_CURRENT_STEP);

            DynamicObjectCollection entity1 = getModel().getEntryEntity(ENTRYENTITY_1);
            DynamicObjectCollection entity2 = getModel().getEntryEntity(ENTRYENTITY_2);
            DynamicObjectCollection entity3 = getModel().getEntryEntity(ENTRYENTITY_3);
            DynamicObjectCollection entity4 = getModel().getEntryEntity(ENTRYENTITY_4);

            OperationResult operationResult = qiTaAdjDraftService.createOrUpdate(number,orgId,projectId,schemeId,version,swqsytfl,maxClearPeriods,step,djdjmethod,jjkcadjust,entity1,entity2,entity3,entity4);
            // After a successful save the header and method fields are disabled for the rest of
            // this form session; on failure the service message is shown and the fields stay
            // editable.
            if(operationResult.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QiTaAdjustDraftFormPlugin_4", "taxc-tcept", new Object[0]));
                this.getView().setEnable(false,ORG,PROJECT,SCHEME,VERSION,DJDJMETHOD,JJKCADJUST);
            }else{
                this.getView().showErrorNotification(operationResult.getMessage());
            }
        }
    }

    /**
     * Saved grid-4 rows take precedence over step. Otherwise only the jjkc step calls the service,
     * passing the scheme's deductbycost and the manual rows now in entryentity3. Every path ends
     * in initData, which also resets field visibility.
     */
    private void calcOrList(boolean needclear,String step,DynamicObject existsObject) {
        Long orgId = getModelObjLongId(ORG);
        Long projectId = getModelObjLongId(PROJECT);
        Long schemeId = getModelObjLongId(SCHEME);
        String version = getModelString(VERSION);
        String clearperiod = getModelObjStringWithDefault(SCHEME,CLEARPERIOD,"0");
        int maxClearPeriods=Integer.parseInt(clearperiod);
        String swqsytfl=getModelObjString(PROJECT,QiTaAdjustDraftFormPlugin.SWQSYTFL);
        String deductbycost=getModelObjString(SCHEME,"deductbycost");
        DynamicObjectCollection entryentity3 = getModel().getEntryEntity(ENTRYENTITY_3);
        if(existsObject!=null){/*使用底稿中已保存的数据*/
            DynamicObjectCollection objects = existsObject.getDynamicObjectCollection(ENTRYENTITY_4);
            // Saved rows go through JSON to become plain maps, the same shape calcData returns, so
            // showListDataToForm reads both in the same way.
            List<Map<String,Object>>  calcListDatas= SerializationUtils.fromJsonString(SerializationUtils.toJsonString(objects), List.class);
            initData(needclear,existsObject,calcListDatas,maxClearPeriods,swqsytfl);
        }else if(JJKC.equals(step)){/*计算jjkc步骤数据*/
            List<Map<String,Object>>  list= qiTaAdjDraftService.calcData(orgId,projectId,schemeId,version,swqsytfl,deductbycost,entryentity3);
            initData(needclear,null,list,maxClearPeriods,swqsytfl);
        }else{/*无计算数据*/
            initData(needclear,null,null,maxClearPeriods,swqsytfl);
        }
    }

    private void initData(boolean needclear,DynamicObject existsObject, List<Map<String, Object>> list,int maxClearPeriods,String swqsytfl) {
        // Field visibility is set before any data is written, then grids 1, 2 and 3 are handled,
        // then grid 4.
        setEntryFieldVisible(maxClearPeriods,swqsytfl);//设置税务业态以及分期等字段可见性
        showDataToForm(needclear,existsObject,ENTRYENTITY_1);
        showDataToForm(needclear,existsObject,ENTRYENTITY_2);
        showDataToForm(needclear,existsObject,ENTRYENTITY_3);
        showListDataToForm(list,maxClearPeriods,swqsytfl);//显示在明细4
    }

    private void setEntryFieldVisible(int maxClearPeriods,String swqsytfl) {
        //设置分期
        qiTaAdjDraftService.getEntity1List().stream().forEach(s->getView().setVisible(qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriods).contains(s),s));
        qiTaAdjDraftService.getEntity2GroupList().stream().forEach(s->getView().setVisible(qiTaAdjDraftService.getVisibleEntity2GroupList(maxClearPeriods).contains(s),s));
        qiTaAdjDraftService.getEntity2List().stream().forEach(s->getView().setVisible(qiTaAdjDraftService.getVisibleEntity2List(maxClearPeriods,swqsytfl).contains(s),s));
    }
    private void showListDataToForm(List<Map<String, Object>> list,int maxClearPeriods,String swqsytfl) {
        // Grid 4 is emptied first on both paths.
        getModel().deleteEntryData(ENTRYENTITY_4);
        if(list!=null && list.size()>0){
            // Only eleven named keys are copied; a key missing from a map is set as null.
            for (Map<String, Object> map : list) {
                int index = getModel().createNewEntryRow(ENTRYENTITY_4);
                getModel().setValue(JJKCCLEARPERIOD,map.get(JJKCCLEARPERIOD),index);
                getModel().setValue(JJKCTAXSTATE,map.get(JJKCTAXSTATE),index);
                getModel().setValue("tdcb",map.get("tdcb"),index);
                getModel().setValue("fdcdevcb",map.get("fdcdevcb"),index);
                getModel().setValue("sgtzsxamount",map.get("sgtzsxamount"),index);
                getModel().setValue("tzhfdcdevfybase",map.get("tzhfdcdevfybase"),index);
                getModel().setValue("cwfy",map.get("cwfy"),index);
                getModel().setValue("qtfdcdevfy",map.get("qtfdcdevfy"),index);
                getModel().setValue("fdcdevfy",map.get("fdcdevfy"),index);
                getModel().setValue("tzhqtkcbase",map.get("tzhqtkcbase"),index);
                getModel().setValue("qtkcxm",map.get("qtkcxm"),index);
            }
        }else{
            // Without data, one row is made for each clear period and tax state pair, with periods
            // in the outer loop: 2 periods and 3 tax states give 6 rows, all three states for the
            // first period and then for the second.
            List<ComboItem> taxStateItems= TaxStateEnum.getComboItem(swqsytfl);
            List<ComboItem> clearPeriodItems=ClearPeriodEnum.getClearPeriodsWithCount(maxClearPeriods);
            getModel().deleteEntryData(ENTRYENTITY_4);
            for (ComboItem clearPeriod : clearPeriodItems) {
                for (ComboItem taxState : taxStateItems) {
                    int index = getModel().createNewEntryRow(ENTRYENTITY_4);
                    String clearPeriodCode = clearPeriod.getValue();
                    String taxStateCode = taxState.getValue();
                    getModel().setValue(JJKCCLEARPERIOD, clearPeriodCode, index);
                    getModel().setValue(JJKCTAXSTATE, taxStateCode, index);
                }
            }
        }
        this.getView().updateView(ENTRYENTITY_4);
    }

    private void showDataToForm(boolean needclear, DynamicObject object, String entryentity) {
        // needclear takes precedence over object. With needclear false and no object the grid is
        // left as it is, which lets next and recalc keep the rows already entered.
        if(needclear){//清空明细并插入一行空行
            getModel().deleteEntryData(entryentity);
            getModel().insertEntryRow(entryentity, 0);
        }else if(object==null){
            return;
        }else if(ENTRYENTITY_2.equals(entryentity)){//各分期数据写入同一行
            // Saved entryentity2 holds one row per period, and all of them are folded into one
            // form row: a saved row with period "2" writes ptzz into entity2_ptzz_p_2, and
            // likewise for fptzz, qtlx and fqsyt. The method is written from every saved row, so
            // the last row's value remains.
            DynamicObjectCollection list = object.getDynamicObjectCollection(entryentity);
            getModel().deleteEntryData(entryentity);
            int index = getModel().createNewEntryRow(entryentity);
            for (DynamicObject savedRow : list) {
                getModel().setValue(ENTITY_2_FTFF,savedRow.get(ENTITY_2_FTFF),index);
                int period=Integer.parseInt(savedRow.getString("period"));
                getModel().setValue("entity2_" + "ptzz"+"_p_"+period,savedRow.get("ptzz"),index);
                getModel().setValue("entity2_" + "fptzz"+"_p_"+period,savedRow.get("fptzz"),index);
                getModel().setValue("entity2_" + "qtlx"+"_p_"+period,savedRow.get("qtlx"),index);
                getModel().setValue("entity2_" + "fqsyt"+"_p_"+period,savedRow.get("fqsyt"),index);
            }
            this.getView().updateView(entryentity);
        } else if (ENTRYENTITY_1.equals(entryentity) || ENTRYENTITY_3.equals(entryentity)) {
            DynamicObjectCollection list = object.getDynamicObjectCollection(entryentity);
            getModel().deleteEntryData(entryentity);

            // Fields are matched by name between the saved row and the new form row; a value the
            // model rejects is skipped and the rest of the fields still copy.
            for (DynamicObject dynamicObject : list) {
                int index = getModel().createNewEntryRow(entryentity);
                //按同名属性逐个复制到新行
                DynamicObject rowEntity= getModel().getEntryRowEntity(entryentity, index);
                DataEntityPropertyCollection properties = rowEntity.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (dynamicObject.getDataEntityType().getProperties().containsKey(property.getName())) {
                        try {
                            getModel().setValue(property.getName(), dynamicObject.get(property.getName()),index);
                        }catch (Exception exception){
                            //忽略无法赋值的字段
                        }
                    }
                }


            }

            this.getView().updateView(entryentity);
        }
    }


    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) {}
        // With no org chosen, the project list opens without filters. Otherwise list filters
        // require the org's taxorg plus fixed status, group number and enable values, and the tree
        // is limited to group number 001.
        if (PROJECT.equals(name)) {//项目:按组织及固定业务条件过滤
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if(org==null) {
                return;
            }
            long orgid=org.getLong("id");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter q1 = new QFilter("taxorg", "=", orgid);
            QFilter q2 = new QFilter("status", "=", "C");
            QFilter q3 = new QFilter("group.number", "=", "001");
            QFilter q4 = new QFilter("enable", "=", "1");
            listShowParameter.getListFilterParameter().getQFilters().add(q1);  //列表过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(q2);  //列表过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(q3);  //列表过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(q4);  //列表过滤条件
            List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
            qFilters.add(new QFilter("number", "in", "001"));  //树过滤条件
        }
        if (SCHEME.equals(name)) {
            // Schemes are limited to the current org and project ids.
            Long orgid = getModelObjLongId(ORG);
            Long projectId = getModelObjLongId(PROJECT);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter q1 = new QFilter("org", "in", orgid);
            QFilter q2 = new QFilter("project", "in", projectId);
            listShowParameter.getListFilterParameter().getQFilters().add(q1);  //列表过滤条件
            listShowParameter.getListFilterParameter().getQFilters().add(q2);  //列表过滤条件
        }

        if(ENTITY_1_FTFF.equals(name)){//地价调整明细-分摊方法
            Long orgId = getModelObjLongId(ORG);
            Long projectId = getModelObjLongId(PROJECT);
            Long schemeId = getModelObjLongId(SCHEME);
            String version = getModelString(VERSION);
            // Offered methods are the distinct costsplitmethod ids in the cost split draft's
            // entryentity; with no draft the id list stays empty. setFilter replaces the list
            // filter rather than adding to it.
            DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);//成本分摊底稿
            List<Long> ids=new ArrayList<>();
            if(object!=null){
                ids = object.getDynamicObjectCollection("entryentity").stream().map(s -> s.getDynamicObject("costsplitmethod").getLong("id")).distinct().collect(Collectors.toList());
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter q1 = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().setFilter(q1);  //列表过滤条件
            listShowParameter.getListFilterParameter().setFilter(q1);  //列表过滤条件
        }

        if(ENTITY_2_FTFF.equals(name)){//结转金额明细-分摊方法
            Long orgId = getModelObjLongId(ORG);
            Long projectId = getModelObjLongId(PROJECT);
            Long schemeId = getModelObjLongId(SCHEME);
            String version = getModelString(VERSION);
            DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);//成本分摊底稿
            List<Long> ids=new ArrayList<>();
            if(object!=null){
                // Same approach, but reading the draft's entryentity1 costsplitmethod1 column, the
                // column checkMatchPeriod counts against.
                ids = object.getDynamicObjectCollection(ENTRYENTITY_1).stream().map(s -> s.getDynamicObject("costsplitmethod1").getLong("id")).distinct().collect(Collectors.toList());
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter q1 = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().setFilter(q1);  //列表过滤条件
            listShowParameter.getListFilterParameter().setFilter(q1);  //列表过滤条件
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        afterF7SelectEvent.getInputValue();
    }

    public void setComboItemsList(int maxClearPeriods,String swqsytfl) {

        // Rebuilds the options of the taxstate and clearperiod combos; callers invoke it wherever
        // the period count or swqsytfl may have changed.
        ComboEdit taxstateComboEdit = getView().getControl(TAXSTATE);
        taxstateComboEdit.setComboItems(TaxStateEnum.getComboItem(swqsytfl));
        ComboEdit clearperiodComboEdit = getView().getControl(CLEARPERIOD);
        clearperiodComboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(maxClearPeriods));

    }
    public void setDisPlayList2(Long orgId, Long projectId, Long schemeId, String version,int maxClearPeriods,String swqsytfl) {
        // Nothing changes when there is no cost split draft. For each entryentity2 row and each
        // visible field, the entryentity1 amount for that field's period is multiplied by the
        // method's tax-state rate and rounded HALF_UP to 2 places, so 333.35 × 0.6 gives 200.01.
        DynamicObjectCollection entryentity2 = getModel().getEntryEntity(ENTRYENTITY_2);
        DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);//成本分摊底稿
        if (object != null) {
            Map<String, BigDecimal> costSplitTaxRateMapping = qiTaAdjDraftService.getCostSplitTaxRateMapping(object.getDynamicObjectCollection(ENTRYENTITY_1));
            Map<String, BigDecimal> spiltPeriodMapping = getSpiltPeriodMapping();//各分期金额
            for ( DynamicObject row : entryentity2) {
                List<String> visibleEntity2List = qiTaAdjDraftService.getVisibleEntity2List(maxClearPeriods,swqsytfl);
                // The method id read here is the same for every row in the loop.
                long methodId = getModelObjLongId(ENTITY_2_FTFF);//分摊方法
                for (String field : visibleEntity2List) {
                    BigDecimal periodAmount = qiTaAdjDraftService.getfqjAmount(methodId, field ,spiltPeriodMapping);
                    BigDecimal taxStateRate = qiTaAdjDraftService.getfswytfpbl(methodId, field, costSplitTaxRateMapping);
                    row.set(field, periodAmount.multiply(taxStateRate).setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
            this.getView().updateView(ENTRYENTITY_2);
        }
    }

    //entryentity1中分期字段名转换为两位分期编码
    public Map<String, BigDecimal> getSpiltPeriodMapping() {
        // Scans every property of every entryentity1 row and turns a property such as entity1_p_3
        // into the key "03". When there are several rows, a later row overwrites an earlier one
        // for the same period.
        Map<String, BigDecimal> map = new HashMap<>(16);
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY_1);
        entity.stream().forEach(e->e.getDataEntityType().getProperties().stream().forEach(p->{
            String name = p.getName();
            if (name.startsWith("entity1_p_")) {
                String clearPeriod=String.format("%02d", Integer.parseInt(name.split("_")[2]));
                map.put(clearPeriod, e.getBigDecimal(p));
            }
        }));
        return map;
    }
    public void setDisPlayList1(int rowIndex, Long orgId, Long projectId, Long schemeId, String version,BigDecimal newValue,int maxClearPeriods) {
        // Splits newValue across the visible period fields of one entryentity1 row, using the rate
        // the cost split rows give for that row's method. The rate key is "splitrate" plus the
        // third underscore-separated part of the field name, so entity1_p_2 reads splitrate2; a
        // missing method or rate gives 0.
        List<Map<String, Object>> rowDatas = CostSplitDraftService.getCbxmFqjRowFtbl(orgId, projectId, schemeId, version);
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_1, rowIndex);
        List<String> entity1List = qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriods);
        BigDecimal sum = BigDecimal.ZERO;
        String lastPeriod = entity1List.get(entity1List.size() - 1);
        for (String field : entity1List) {
            BigDecimal splitRate = (BigDecimal) rowDatas.stream().filter(s->rowEntity.getDynamicObject(ENTITY_1_FTFF) != null).filter(s->(long)s.get("costsplitmethod")==rowEntity.getDynamicObject(ENTITY_1_FTFF).getLong("id")).map(s -> s.get("splitrate" + field.split("_")[2])).findFirst().orElseGet(() -> BigDecimal.ZERO);
            // A scale of 2 rounded HALF_UP, e.g. 1000 × 0.33335 = 333.35.
            BigDecimal amount = newValue.multiply(splitRate).setScale(2, BigDecimal.ROUND_HALF_UP);
            // The last period takes newValue minus the rounded amounts before it, so the row adds
            // up exactly: 100 at three rates of 0.3333 gives 33.33, 33.33 and 33.34. With no cost
            // split rows every period, the last included, gets 0.
            if(field.equals(lastPeriod) && rowDatas.isEmpty() == false){//最后一期取差额
                getModel().setValue(field,newValue.subtract(sum), rowIndex);
            }else{
                getModel().setValue(field,amount, rowIndex);
            }
            sum = sum.add(amount);
        }
    }
    public void switchInnerPage(String step){
        // One panel shows for each of the three known steps; any other value hides all three.
        getView().setVisible("djdj".equals(step),"step1content");
        getView().setVisible("sjjjkc".equals(step),"step2content");
        getView().setVisible("jjkc".equals(step),"step3content");
    }

    public List<ComboItem> getVersionComboItemsList(DynamicObject object) {//方案为空时返回空列表
        // Each row of the scheme's entryentity becomes one option, with versionname as the label
        // and versioncode as the value, in row order; callers take the first option as the default
        // version.
        return Optional.ofNullable(object).map(s -> s.getDynamicObjectCollection("entryentity").stream().map(a ->
                new ComboItem(new LocaleString(a.getString("versionname")), a.getString("versioncode"))).collect(Collectors.toList())
        ).orElseGet(()->new ArrayList<>());
    }
    public void setVersionComboItemsList(DynamicObject object){
        ComboEdit control=getControl("version");//方案版本下拉列表
        control.setComboItems(getVersionComboItemsList(object));
    }
    /**
     * 设置步骤条样式
     */
    private static void setStepStyle(List<String> listBanners, IFormView view, String focusPage) {
        // The focused step gets themed bold text and every other listed step the #CCCCCC normal
        // style; when jjkc is the only step it is styled as unfocused. Steps not in listBanners
        // keep their current style.
        for (String step:listBanners) {
            if (step.equals(focusPage)) {
                Map<String, Object> colorMap = new HashMap<>(16);
                if(QiTaAdjustDraftFormPlugin.JJKC.equals(focusPage) && listBanners.size()==1) {
                    colorMap.put("fc", "#CCCCCC");
                    colorMap.put("fw", "normal");
                }else {
                    colorMap.put("fc", "themeColor");
                    colorMap.put("fw", "bold");
                }
                view.updateControlMetadata(step, colorMap);
            } else {
                Map<String, Object> colorMap = new HashMap<>(16);
                colorMap.put("fc", "#CCCCCC");
                colorMap.put("fw", "normal");
                view.updateControlMetadata(step, colorMap);
            }
        }
    }

    /*控制步骤条显示*/
    public void setPageBannerVisible(String djdjmethod,String jjkcadjust) {
        //显示的步骤条:步骤1、2、3,步骤3,步骤1、3,步骤2、3
        if ((Lists.newArrayList("1", "2").contains(djdjmethod)) && "1".equals(jjkcadjust)) {
            // djdjmethod 1 or 2 with jjkcadjust 1 shows all three steps; 3 with 0 shows only step
            // 3; 1 or 2 with 0 shows steps 1 and 3 joined by split2; 3 with 1 shows steps 2 and 3
            // joined by split2. Any other pair, nulls included, hides the whole bar.
            this.getView().setVisible(true, FLEXPANELAPSTEP_1, FLEXPANELAPSTEP_2,FLEXPANELAPSTEP_3,SPLIT_1,SPLIT_2);
        } else if ((Lists.newArrayList("3").contains(djdjmethod)) && "0".equals(jjkcadjust)) {
            this.getView().setVisible(false, FLEXPANELAPSTEP_1, FLEXPANELAPSTEP_2,SPLIT_1,SPLIT_2);
            this.getView().setVisible(true, FLEXPANELAPSTEP_3);
        } else if ((Lists.newArrayList("1", "2").contains(djdjmethod)) && "0".equals(jjkcadjust)) {
            this.getView().setVisible(false, FLEXPANELAPSTEP_2,SPLIT_1);
            this.getView().setVisible(true, FLEXPANELAPSTEP_1,FLEXPANELAPSTEP_3,SPLIT_2);
        } else if ((Lists.newArrayList("3").contains(djdjmethod)) && "1".equals(jjkcadjust)) {
            this.getView().setVisible(false, FLEXPANELAPSTEP_1,SPLIT_1);
            this.getView().setVisible(true,FLEXPANELAPSTEP_2,FLEXPANELAPSTEP_3,SPLIT_2);
        } else {
            this.getView().setVisible(false, FLEXPANELAPSTEP_1, FLEXPANELAPSTEP_2,FLEXPANELAPSTEP_3,SPLIT_1,SPLIT_2);
        }
    }

    /**
     * 上一步、下一步、保存按钮显示控制。
     * @param currentStep
     * @param listBanners
     */
    private void setPageButtonVisible(String currentStep,List<String> listBanners) {

        // Save, reset and recalc appear only on jjkc and only when the draft is new or in status
        // A. With two or more steps, the first step hides forward, the last hides next and a
        // middle step shows both; with one step or none, both are hidden.
        DynamicObject draft = getDraft(this.getView().getFormShowParameter().getCustomParams());
        if(JJKC.equals(currentStep) && (draft==null|| "A".equals(draft.getString("billstatus")))){
            getView().setVisible(Boolean.TRUE, SAVE,RESET,RECALC);
        }else{
            getView().setVisible(Boolean.FALSE, SAVE,RESET,RECALC);
        }
        if(listBanners.size()>1){
            String firstPage=listBanners.get(0);
            String lastPage=listBanners.get(listBanners.size()-1);
            if(firstPage.equals(currentStep)){
                getView().setVisible(Boolean.FALSE,FORWARD_KEY);
                getView().setVisible(Boolean.TRUE,NEXT_KEY);
            }else if(lastPage.equals(currentStep)){
                getView().setVisible(Boolean.TRUE,FORWARD_KEY);
                getView().setVisible(Boolean.FALSE,NEXT_KEY);
            }else{
                getView().setVisible(Boolean.TRUE,FORWARD_KEY);
                getView().setVisible(Boolean.TRUE,NEXT_KEY);
            }
        }else{
            getView().setVisible(Boolean.FALSE,FORWARD_KEY);
            getView().setVisible(Boolean.FALSE,NEXT_KEY);
        }

    }


    //将字段恢复为修改前的值
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // Only the first change in the set is restored, writing its old value back to the same
        // row.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

}
