/*
 * Drives a three-step working-paper form for cost splitting. The header holds org, project, scheme
 * and version, and it cascades one into the next. Each step's body is a separate child form opened
 * into the container "tabcontent" plus the step number. The page cache carries the state the steps
 * share: the child page ids, the focused and highest steps reached, the saved or pre-allocated
 * bill id, a reset flag and the manual adjustment records as JSON. Next runs a validation for each
 * step before it moves. Save collects the entry rows from all three child views and hands them,
 * with the header, to CostSplitDraftService.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.utils.DraftCommonUtils;
import kd.taxc.tcept.common.utils.OrgControlUtil;

/**
 * @描述: 费用分摊信息采集底稿- 费用分摊明细表
 */
public class CostSplitDraftFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Each of these keys serves twice. It is a toolbar item or operation key handled in itemClick
     * or afterDoOperation, and it is also a control key whose visibility setButtonVisible
     * switches. RESET is also used as a page-cache flag that createCustomParams passes to child
     * pages.
     */
    private static final String FORWARD = "forward";
    private static final String NEXT = "next";
    private static final String SAVE = "save";
    private static final String RECALC = "recalc";
    private static final String RESET = "reset";
    private static final String REFRESH = "refresh";
    /**
     * Holds the number of the shown step as a string, "1" to "3". While it is absent,
     * lastOrNextStep refuses to move.
     */
    protected static final String FOCUS_STEP = "focus_step";//当前页面
    /**
     * The container key is this prefix plus the step number, for example "tabcontent2" for step 2.
     */
    protected static final String CONTENT_TAB = "tabcontent";//页签容器前缀
    /**
     * Each child page id is cached under this prefix plus its step, for example "pageid_step3".
     * While an entry exists, loadStepPage reuses that page and does not open a new one.
     */
    private static final String PAGEID_STEP = "pageid_step";//页签缓存ID
    /**
     * The highest step reached so far. getStatus uses it to decide how many steps the step
     * indicator shows as reached.
     */
    private static final String MAX_STEP="max_step";
    private static final String SCHEME = "scheme";
    /**
     * Set when an existing draft is opened or after a successful save. getDbBillId reads only this
     * key, so status checks apply only once it is present.
     */
    private static final String MAINBILLPK = "mainbillpk";//正式id
    /**
     * An id drawn from the draft table's sequence for an unsaved draft. convertTempidToDbid moves
     * it to MAINBILLPK once a save succeeds.
     */
    private static final String TEMPBILLPK = "tempbillpk";//临时id
    /**
     * These two are not final. itemClick listeners are registered on both toolbars under these
     * keys.
     */
    protected static String BAR_KEY = "toolbarap";
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";
    public static final String VERSION = "version";

    @Override
    public void registerListener(EventObject e) {
        // Hooks the three header base-data fields to beforeF7Select so each lookup can be
        // filtered. Clicks on both toolbars are routed to itemClick.
        super.registerListener(e);
        BasedataEdit houseproject = this.getView().getControl("houseproject");//房地产项目
        houseproject.addBeforeF7SelectListener(this);

        BasedataEdit scheme = this.getView().getControl("scheme");//核定方案
        scheme.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getView().getControl("org");//税务组织
        org.addBeforeF7SelectListener(this);
        this.addItemClickListeners(new String[]{BAR_KEY, TOOL_BAR_DECLARE});
    }

    /**
     * 新增
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the header and opens the first step in one of three ways. If the caller passed a
        // bill id, the stored draft is shown. If it passed an original bill id, a new draft is
        // copied from it. Otherwise a fresh draft is built from caller parameters or from the
        // user's default org.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object pk = customParams.get(MAINBILLPK);
        // In the existing-draft branch, every header value is copied from the stored bill, the
        // header is locked and the stored adjustment records are loaded before step 1 is shown.
        if (pk != null) { //盒子列表查看
            // The id may arrive either as a Long or as a String, so it is normalised to a String
            // before caching.
            String mainbillpk = pk instanceof Long ? ((Long) pk).toString() : (String) pk;
            this.getPageCache().put(MAINBILLPK, mainbillpk);
            DynamicObject bill = CostSplitDraftService.getDraftDataByPk(mainbillpk);
            Long org = bill.getLong("org.id");
            Long houseproject = bill.getLong("houseproject.id");
            Long scheme = bill.getLong("scheme.id");
            String billno = bill.getString("billno");
            int clearperiod = bill.getInt("clearperiod");
            String swqsytfl = bill.getString("swqsytfl");
            this.getModel().setValue("clearperiod", clearperiod);
            this.getModel().setValue("swqsytfl", swqsytfl);
            this.getModel().setValue("org", org);
            this.getModel().setValue("houseproject", houseproject);
            this.getModel().setValue("scheme", scheme);
            this.getModel().setValue("version", bill.getString("version"));
            this.getModel().setValue("draftnumber", billno);
            this.getView().setEnable(Boolean.FALSE,
                    new String[]{"org", "houseproject", "scheme", "version"});

            // Caching max step "3" first makes getStatus return "3" inside loadStepPage("1"), so
            // all three steps show as reached. The later cacheMaxStep("1") cannot lower it.
            cacheMaxStep("3");
            cacheAdjust(mainbillpk);
            loadStepPage("1");

        } else {
            // In the copy branch, org, project, scheme and version come from the source bill, but
            // the draft number is new and the bill gets a fresh temporary id.
            String originalbilid = (String) customParams.get("originalbilid");//编辑后创建功能
            if (originalbilid != null) {//编辑后创建
                DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(originalbilid);
                if (draftDataByPk != null) {
                    Long orgid = draftDataByPk.getLong("org.id");
                    Long houseproject = draftDataByPk.getLong("houseproject.id");
                    Long scheme = draftDataByPk.getLong("scheme.id");
                    this.getModel().setValue("org", orgid);
                    this.getModel().setValue("houseproject", houseproject);
                    this.getModel().setValue("scheme", scheme);
                    this.getModel().setValue("draftnumber", DraftCommonUtils
                            .readDraftNumber(orgid, "tcept_cost_split_draft"));
                    this.getModel().setValue("version", draftDataByPk.getString("version"));
                    // Clear period, swqsytfl and the step pages are set up only when both project
                    // and scheme are non-zero. Otherwise no step page opens, FOCUS_STEP stays
                    // unset and Next shows the "select basic info" error.
                    if (houseproject != null && houseproject != 0L && scheme != null && scheme != 0L) {
                        int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
                        String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(houseproject);
                        this.getModel().setValue("clearperiod", clearperiod);
                        this.getModel().setValue("swqsytfl", swqsytfl);
                        // The step pages open in order 1 then 2, so FOCUS_STEP ends at "2" and
                        // MAX_STEP at "2", which leaves the copied draft on step 2.
                        long longId = DBUtils.getLongId("t_tcept_cost_split_draft");
                        this.getPageCache().put(TEMPBILLPK, String.valueOf(longId));
                        loadStepPage("1");
                        loadStepPage("2");
                    }
                }


            } else {
                // In the fresh-draft branch, the step-1 buttons are shown even if no page opens
                // later.
                setButtonVisible("1");
                //清空缓存
                this.resetAdjustCache();

                Long orgid,houseproject = null,scheme;
                String version = null;
                // Caller-supplied ids are used only when both org and project are present. The
                // scheme is then parsed too, so it must also be a numeric string.
                if (customParams.get("org") != null && customParams.get("project") != null) {
                    orgid = Long.parseLong((String) customParams.get("org"));
                    houseproject = Long.parseLong((String) customParams.get("project"));
                    scheme = Long.parseLong((String) customParams.get("scheme"));
                    version = (String)customParams.get("version");
                } else {
                    //获取用户默认主组织
                    // 设置组织、判断是否为纳税主体组织
                    DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(
                            PermissionUtils.getAllPermOrgs(this.getView()), true);
                    // Starts from the request's org. setDefaultOrg resolves it against the
                    // permitted org list, and a null result leaves the form with an empty header.
                    Long org = RequestContext.get().getOrgId();
                    orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
                    if (orgid == null) {
                        return;
                    }
                    Boolean isTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid)
                            .getData();
                    // A non-taxpayer org is cleared and the method returns early, which skips the
                    // version combo setup at the end.
                    if (!isTaxpayer) {
                        this.getModel().setValue("org", null);
                        return;
                    }
                    //获取组织下面的第一个项目
                    houseproject = TaxProjectDataService.queryFirstProjectByOrg(orgid);
                    //获取组织下面最新的核定方案
                    scheme = SchemaDataService.queryLastScheme(orgid,houseproject);
                    List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                    // The first version item of the latest scheme becomes the default version. If
                    // the scheme has no version rows, or there is no scheme, the version is null.
                    version = comboItems.isEmpty()?null:comboItems.get(0).getValue();
                }

                this.getModel().setValue("org", orgid);
                this.getModel().setValue("houseproject", houseproject);
                this.getModel().setValue("scheme",scheme);
                this.getModel().setValue("version",version);
                this.getModel().setValue("draftnumber", DraftCommonUtils
                        .readDraftNumber(orgid, "tcept_cost_split_draft"));

                // The temporary id is allocated even when the step pages are not opened below.
                // Child pages receive it through createCustomParams.
                long longId = DBUtils.getLongId("t_tcept_cost_split_draft");
                this.getPageCache().put(TEMPBILLPK, String.valueOf(longId));

                if (houseproject != null && houseproject != 0L && scheme != null && scheme != 0L) {
                    int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
                    String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(houseproject);
                    this.getModel().setValue("clearperiod", clearperiod);
                    this.getModel().setValue("swqsytfl", swqsytfl);
                    loadStepPage("1");
                }
            }

        }


        // Every branch that does not return early fills the version dropdown from the scheme now
        // in the model.
        setVersionComboItemsList(getSchemeId());
    }

    /**
     * 从工作台打开时，锁定基本信息
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A "fromDesk" custom parameter locks the same four header fields that a saved draft
        // locks. When it is absent, getOrDefault yields FALSE.
        if ((boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE)) {
            this.getView().setEnable(Boolean.FALSE,
                    new String[]{"org", "houseproject", "scheme", "version"});
        }
    }

    /**
     * 查询tcept_cost_split_draft_entryentity2的调整明细并写入页面缓存
     *
     * @param mainbillpk 主页面id
     */
    private void cacheAdjust(String mainbillpk) {
        // Loads the stored manual adjustments for the entry key and bill id and turns each row
        // into a DTO. The list is cached as JSON, where save reads it back through
        // getAdjustRecordDtos.
        DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(
                "tcept_cost_split_draft_entryentity2", Long.valueOf(Long.parseLong(mainbillpk)));
        List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream()
                .map(a -> AdjustRecordDto.transformFromDynObj(a))
                .collect(Collectors.toList());
        this.getView().getPageCache().put("AdjustRecordDto", SerializationUtils.toJsonString(adjustRecordDtos));
    }

    /**
     * 设置版本下拉框数据
     */
    public void setVersionComboItemsList(Long schemePk) {
        // Replaces the version dropdown's items with the versions of the given scheme. A null
        // scheme gives an empty dropdown.
        ComboEdit control = getControl("version");
        control.setComboItems(getVersionComboItemsList(schemePk));
    }

    public List<ComboItem> getVersionComboItemsList(Long schemePk) {
        // Each row of the scheme's "entryentity" becomes one item, labelled by versionname and
        // valued by versioncode. For example, rows ("Q1", "01") and ("Q2", "02") give two items,
        // and callers pick "01" as the default. A null scheme yields an empty list without a
        // query.
        if (schemePk != null) {
            DynamicObject dynamicObject = SchemaDataService.querySchemeSingle(schemePk);
            return dynamicObject.getDynamicObjectCollection("entryentity").stream()
                    .map(s -> new ComboItem(new LocaleString(s.getString("versionname")), s.getString("versioncode")))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only Next and Forward are handled here. All other toolbar items fall through with no
        // action.
        switch (itemKey) {
            case NEXT:
            case FORWARD:
                lastOrNextStep(itemKey);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the recalc operation is vetted here. When checkCalcCondition fails, it has already
        // shown its own message and the operation is cancelled before it runs.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            //检查重新取数的前提条件
            if (RECALC.equals(operateKey)) {
                if (!checkCalcCondition()) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs after the platform operation completes. Save and recalc delegate to the private
        // methods below; refresh acts only on the focused step, and refreshSubPage acts only when
        // that step is 3.
        switch (operateKey) {
            case SAVE:
                save();
                break;
            case RECALC:
                recalc();
                break;
            case RESET:
                // Before the rebuild, clear period and swqsytfl are re-read from the current
                // scheme and project, so the reset draft uses fresh header-derived values.
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());
                this.getModel().setValue("clearperiod", clearperiod);
                this.getModel().setValue("swqsytfl", swqsytfl);
                reset();
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "重置底稿成功。",
                        "CostSplitDraftFormPlugin_14", "taxc-tcept"));
                break;
            case REFRESH:
                String step = this.getPageCache().get(FOCUS_STEP);
                refreshSubPage(step);
                break;
            default:
                break;
        }
    }

    /**
     * 重新取数
     */
    private void recalc() {
        // Uses the saved id when present, else the temporary one. With neither, recalc does
        // nothing and shows no message.
        Long billId = getBillId();
        if (billId != null) {
            // The "recalcchange" flag is present only while the step-3 refresh runs and is removed
            // right after it.
            this.getView().getPageCache().put("recalcchange", "1");
            refreshSubPage("3");
            this.getView().getPageCache().remove("recalcchange");
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "重新取数成功。",
                    "CostSplitDraftFormPlugin_1", "taxc-tcept"));
        }



    }

    private void showConfirmTips(String key, String msg) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    /**
     * Forgets every cached step page, the focus and the max step, and empties the adjustment
     * records. loadStepPage("1") then opens a new step-1 page, because its cached id is gone.
     */
    private void reset() {
        //去掉所有的页签页面缓存
        removeStepPageCache();
        removeStep3AdjDetail();
        // The flag is never removed in this class, so every child page opened after the first
        // reset receives RESET "1" in its parameters.
        this.getPageCache().put(RESET, "1");
        this.loadStepPage("1");
    }

    private void refreshSubPage(String step) {
        // This does nothing unless the step's page was opened and its view still exists. Only step
        // 3 is refreshed: its "refresh" operation is invoked and sendFormAction pushes the child
        // view's changes to the client.
        String stepPageId = this.getPageCache().get(PAGEID_STEP + step);
        if (stepPageId != null) {
            IFormView subView = this.getView().getView(stepPageId);
            if (subView != null) {
                if (step.equals("3")) {
                    subView.invokeOperation("refresh");
                    this.getView().sendFormAction(subView);
                }
            }
        }
    }

    /**
     * 暂存
     */
    private void save() {
        // Save works only when a saved or temporary id exists. It reads live entry rows from each
        // step's child view: step 1's "entryentity", step 2's "entryentity", and step 3's
        // "entryentity" and "entryentity1". All three step pages must therefore be open in this
        // page.
        Long orgid = getOrgid();
        Long projectId = getProjectId();
        Long schemeId = getSchemeId();
        String version = getVersion();
        int clearperiod = getClearperiod();
        String swqsytfl = getSwqsytfl();
        Long pk = getBillId();
        if (pk != null) {
            String pageid1 = this.getPageCache().get(PAGEID_STEP + 1);
            IFormView step1View = this.getView().getView(pageid1);
            DynamicObjectCollection fqjBlEntry = step1View.getModel().getEntryEntity("entryentity");
            String pageid2 = this.getPageCache().get(PAGEID_STEP + 2);
            IFormView step2View = this.getView().getView(pageid2);
            DynamicObjectCollection fswytBlEntry = step2View.getModel().getEntryEntity("entryentity");
            String pageid3 = this.getPageCache().get(PAGEID_STEP + 3);
            IFormView step3View = this.getView().getView(pageid3);
            DynamicObjectCollection fqjftbEntry = step3View.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection fswytftbEntry = step3View.getModel().getEntryEntity("entryentity1");
            List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();

            boolean success = CostSplitDraftService.saveFormDataToDraft(
                    clearperiod, swqsytfl, getBillNo(), pk, orgid, projectId, schemeId, version,
                    fqjBlEntry, fswytBlEntry, fqjftbEntry, fswytftbEntry, adjustRecordDtos);
            // On success, the temporary id becomes the saved id, the bill number is re-read from
            // the stored draft and the header is locked. After that, changing the header can no
            // longer start a new draft.
            if (success) {
                convertTempidToDbid();
                DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(pk.toString());
                this.getModel().setValue("draftnumber", draftDataByPk.getString("billno"));
                this.getView().setEnable(Boolean.FALSE,
                        new String[]{"org", "houseproject", "scheme", "version"});
            }

        }
    }

    /**
     * When no records are cached, the result is an empty list, so save never receives null.
     */
    private List<AdjustRecordDto> getAdjustRecordDtos() {
        String cache = this.getView().getPageCache().get("AdjustRecordDto");
        if (cache == null) {
            return new ArrayList<>();
        }
        return SerializationUtils
                .fromJsonStringToList(cache, AdjustRecordDto.class);
    }


    /**
     * 把tempbillpk的值替换到mainbillpk上
     */
    private void convertTempidToDbid() {
        // After this runs, getDbBillId returns the saved id, and status-based rules such as
        // isOnlyEdit and checkCalcCondition start to apply.
        String tempbillpk = this.getPageCache().get(TEMPBILLPK);
        if (tempbillpk != null) {
            this.getPageCache().put(MAINBILLPK, tempbillpk);
            this.getPageCache().remove(TEMPBILLPK);
        }
    }


    private void lastOrNextStep(String itemKey) {
        // Step arithmetic is done on the cached string, for example "2" becomes "3" on Next and
        // "1" on Forward. Only Next is validated. Forward is hidden on step 1 by setButtonVisible,
        // so it is not offered from there.
        String focusPage = this.getPageCache().get(FOCUS_STEP);
        if (focusPage == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先选择基本信息",
                    "CostSplitDraftFormPlugin_4", "taxc-tcept"));
            return;
        }
        if (NEXT.equals(itemKey)) {
            String newFocusPage = String.valueOf(Integer.parseInt(focusPage) + 1);
            if (!checkBeforeNextStep(newFocusPage)) {
                return;
            }
            loadStepPage(newFocusPage);
        } else {
            String newFocusPage = String.valueOf(Integer.parseInt(focusPage) - 1);
            loadStepPage(newFocusPage);
        }
    }

    private boolean checkBeforeNextStep(String newFocusPage) {
        // Validation runs only when the saved bill has no status or status "A". For any other
        // status, the move is always allowed.
        Long id = getDbBillId();
        String billStatus = CostSplitDraftService.getBillStatus(id);
        if (StringUtil.isEmpty(billStatus) || "A".equals(billStatus)) {
            if ("2".equals(newFocusPage)) {
                // For step 1 → 2, the set of cost items expected by the cost report for org,
                // project, scheme and version is compared with the items chosen across step 1's
                // rows. For example, report items {10, 11, 12} against chosen items {10, 12} give
                // the difference {11}, which shows the tip.
                Set<Object> costitemIds = CostReportDataService.getLastLevelCostItemIdsByUniq(this.getOrgid(), this.getProjectId(),
                        this.getSchemeId(), this.getVersion());
                String pageid_step1 = this.getPageCache().get(PAGEID_STEP + 1);
                IFormView step1View = this.getView().getView(pageid_step1);
                DynamicObjectCollection entryentity = step1View.getModel().getEntryEntity("entryentity");
                Set<Object> formSet = entryentity.stream()
                        .filter(a -> a.getDynamicObjectCollection("costitem") != null)
                        .map(a -> a.getDynamicObjectCollection("costitem"))
                        .flatMap(a -> a.stream())
                        .map(a -> a.get("fbasedataid_id"))
                        .collect(Collectors.toSet());
                Sets.SetView<Object> difference = Sets.difference(costitemIds, formSet);
                if (difference.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本项目中存在未分配成本分摊方法的成本项目，请分配完毕再进行下一步。",
                            "CostSplitDraftFormPlugin_5", "taxc-tcept"));
                }
                // A row with no cost item or no split method blocks the move with an error. This
                // is checked before the unassigned-item result, so both the tip and this error can
                // appear together.
                Set<Object> mustinputset = entryentity.stream()
                        .filter(a -> a.getDynamicObjectCollection("costitem").isEmpty() || a.get("costsplitmethod") == null)
                        .collect(Collectors.toSet());
                if (mustinputset.size() > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("成本项目、成本分摊方法不能为空，请填写完再进行下一步。",
                            "CostSplitDraftFormPlugin_6", "taxc-tcept"));
                    return false;
                }
                // Unassigned items, told by the tip above, block the move too.
                if (difference.size() > 0) {
                    return false;
                }
            } else if ("3".equals(newFocusPage)) {
                String pageid_step2 = this.getPageCache().get(PAGEID_STEP + 2);
                IFormView step2View = this.getView().getView(pageid_step2);
                //走清算，清算分期不能为空
                int clearperiod = getClearperiod();
                // For step 2 → 3, every row must have a cost item, a split method and a clear
                // term. Coverage and duplicates are then checked separately for each clear term.
                Set<Object> costitemIds = CostReportDataService.getLastLevelCostItemIdsByUniq(this.getOrgid(), this.getProjectId(),
                        this.getSchemeId(), this.getVersion());
                DynamicObjectCollection entryentity = step2View.getModel().getEntryEntity("entryentity");
                Set<Object> mustinputset = entryentity.stream()
                        .filter(a -> a.getDynamicObjectCollection("costitem1").isEmpty()
                                || a.get("costsplitmethod1") == null || StringUtil.isEmpty(a.getString("clearterm1")))
                        .collect(Collectors.toSet());
                if (mustinputset.size() > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("成本项目、成本分摊方法、清算分期不能为空，请填写完再进行下一步。",
                            "CostSplitDraftFormPlugin_7", "taxc-tcept"));
                    return false;
                }
                //当前步骤要统计所有分期
                Map<String, List<DynamicObject>> cleartermMap = entryentity.stream().collect(Collectors.groupingBy(a -> a.getString("clearterm1")));
                if (!checkNoAllocationItem(clearperiod, costitemIds, cleartermMap)) return false;
                //全程唯一性校验
                if (!checkRepeat(cleartermMap)) return false;
            }
        }

        return true;
    }

    /**
     * Within one clear term, a cost item id may appear only once across all rows of that term.
     * Each repeat adds a message that names the term and the item. The same item under two
     * different terms is allowed, because the map is rebuilt for each term.
     */
    private boolean checkRepeat(Map<String, List<DynamicObject>> cleartermMap) {
        //键值分期名+成本项目名
        ArrayList<String> msgs = new ArrayList<String>();
        for (Map.Entry<String, List<DynamicObject>> entry : cleartermMap.entrySet()) {
            String period = entry.getKey();
            ClearPeriodEnum byCode = ClearPeriodEnum.getByCode(period);
            List<DynamicObject> value = entry.getValue();
            HashMap<String, String> uniqmap = new HashMap<String, String>();
            for (DynamicObject dynamicObject : value) {
                DynamicObjectCollection costitem1 = dynamicObject.getDynamicObjectCollection("costitem1");
                for (DynamicObject object : costitem1) {

                    String fbasedata_id = object.getString("fbasedataid_id");
                    // The first row to claim an item is kept. Every later occurrence in the same
                    // term, including a second one in the same row, counts as a repeat.
                    if (uniqmap.containsKey(fbasedata_id)) {
                        String format = String.format(ResManager.loadKDString("“%1s”成本项目中“%2s”重复选择成本分摊方法，请删除重复项后再进行下一步。\r\n",
                                "CostSplitDraftFormPlugin_13", "taxc-tcept"),
                                byCode.getName().getDescription(), object.getString("fbasedataid.name"));
                        msgs.add(format);
                    } else {
                        uniqmap.put(fbasedata_id, dynamicObject.getString("costsplitmethod1"));
                    }
                }
            }
        }
        if (msgs.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String msg : msgs) {
                stringBuilder.append(msg);
            }
            // A single problem is shown as an error notification. Several problems are joined into
            // one message box so that none is cut off.
            if (msgs.size()>1){
                this.getView().showMessage("",stringBuilder.toString(), MessageTypes.Default);
            }else {
                this.getView().showErrorNotification(stringBuilder.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Walks clear terms in order from 1 to the scheme's clear period. A term is listed when it has
     * no rows, or when its rows do not cover every cost item from the report. Groups whose code
     * falls outside that range are never examined, and a clear period of 0 always passes.
     */
    private boolean checkNoAllocationItem(int clearperiod, Set<Object> costitemIds, Map<String, List<DynamicObject>> cleartermMap) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 1; i <= clearperiod; i++) {
            ClearPeriodEnum byOrder = ClearPeriodEnum.getByOrder(i);
            if (cleartermMap.containsKey(byOrder.getCode())) {
                List<DynamicObject> dynamicObjectList = cleartermMap.get(byOrder.getCode());
                Set<Object> formSet = dynamicObjectList.stream()
                        .filter(a -> a.getDynamicObjectCollection("costitem1") != null)
                        .map(a -> a.getDynamicObjectCollection("costitem1"))
                        .flatMap(a -> a.stream())
                        .map(a -> a.get("fbasedataid_id"))
                        .collect(Collectors.toSet());
                Sets.SetView<Object> difference = Sets.difference(costitemIds, formSet);
                if (difference.size() > 0) {
                    stringBuilder.append(byOrder.getName().getDescription());
                    stringBuilder.append("、");
                }
            } else {
                stringBuilder.append(byOrder.getName().getDescription());
                stringBuilder.append("、");
            }
        }
        if (stringBuilder.length() > 0) {
            // Each listed term name is followed by "、", and the final one is trimmed off. For
            // example, with clear period 2 and only term 1 fully covered, the message names just
            // term 2.
            String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s成本项目中存在未分配成本分摊方法的成本项目，请分配完毕再进行下一步。",
                    "CostSplitDraftFormPlugin_9", "taxc-tcept"), substring));
            return false;
        }
        return true;
    }

    private boolean checkCalcCondition() {
        //判断基本信息不能为空
        if (getOrgid() == null || getProjectId() == null || getSchemeId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。",
                    "CostSplitDraftFormPlugin_15", "taxc-tcept"));
            return false;
        }
        // An unsaved draft, whose id is null or 0, passes without status or change checks.
        Long id = getDbBillId();
        if (id == null || id == 0L)
            return true;
        String status = CostSplitDraftService.getBillStatus(id);
        // Only status "A", the status the message calls staged, may be recalculated.
        if (!"A".equals(status)) {
            this.getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。",
                    "CostSplitDraftFormPlugin_16", "taxc-tcept"));
            return false;
        }
        //判断当前第3页成本项目是否被修改过--如果是修改过则需要重置底稿
        String stepPageId = this.getPageCache().get(PAGEID_STEP + 3);
        if (stepPageId != null) {
            IFormView subView = this.getView().getView(stepPageId);
            if (subView != null) {
                DynamicObjectCollection entryentity = subView.getModel().getEntryEntity("entryentity");
                boolean changedCostItem = CostSplitDraftService
                        .isChangedCostItem(getOrgid(), getProjectId(), getSchemeId(), getVersion(), entryentity, "");
                if (changedCostItem) {
                    this.getView().showErrorNotification(ResManager.loadKDString("成本报表中的成本项目已变更，请重置底稿。",
                            "CostSplitDraftFormPlugin_17", "taxc-tcept"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 显示指定页面
     *
     * @param step 页面序号：1，2，3
     */
    private void loadStepPage(String step) {
        // The step indicator and buttons are updated before the page is opened or reused. The
        // reached status is worked out from MAX_STEP before this step is recorded.
        lightenForStatus(step, getStatus(step));
        String stepPageId = this.getPageCache().get(PAGEID_STEP + step);
        if (stepPageId == null) {
            String pageFormByStep = CostSplitDraftService.getPageFormByStep(step);
            FormShowParameter param = new FormShowParameter();
            param.setFormId(pageFormByStep);
            // The child opens editable unless the saved bill's status is "B" or "C". An unsaved
            // draft has no saved id here.
            OperationStatus status = isOnlyEdit()?
                    OperationStatus.EDIT:OperationStatus.VIEW;
            param.setStatus(status);
            Map<String, Object> customParams = createCustomParams();
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(getTargetKey(step));
            // The page id is taken from the parameter before showForm and cached right away. The
            // next visit to this step then reuses the open page.
            String pageid = param.getPageId();
            this.getPageCache().put(PAGEID_STEP + step, pageid);
            this.getView().showForm(param);
        } else {
            if (step.equals("3")) {
                // When step 3 is revisited, it is refreshed only if the cache holds
                // "manualinfochange" set to "1". The flag is then cleared so that one refresh
                // consumes it.
                if ("1".equals(this.getPageCache().get("manualinfochange"))) {
                    refreshSubPage(step);
                    this.getPageCache().remove("manualinfochange");
                }
            }
        }
        this.getPageCache().put(FOCUS_STEP, step);
        cacheMaxStep(step);
    }

    private String getTargetKey(String focuspage) {
        return CONTENT_TAB + focuspage;
    }

    /**
     * 最大步骤号
     * @param statusStep
     */
    private void cacheMaxStep(String statusStep) {
        // The value only ever grows. Max "2" with step "1" stays "2", max "2" with step "3"
        // becomes "3", and an empty cache takes whatever step is given.
        String max_step = this.getPageCache().get(MAX_STEP);
        if ((max_step!=null && Integer.parseInt(statusStep)>Integer.parseInt(max_step)) ||max_step ==null ){
            this.getPageCache().put(MAX_STEP, statusStep);
        }
    }

    //当前页号与最大步骤号中较大者
    private String getStatus(String focusStep) {
        // Returns the larger of the two numbers, with a missing max counted as "1". For example,
        // focus "2" with no max returns "2", and focus "1" with max "3" returns "3".
        String max_step = this.getPageCache().get(MAX_STEP);
        max_step = max_step==null?"1":max_step;
        if (Integer.parseInt(focusStep)>Integer.parseInt(max_step)){
            return focusStep;
        }else {
            return max_step;
        }
    }

    protected void lightenForStatus(String focuspage, String status) {
        // Passes the step count, the focused step and the reached step to the shared
        // step-indicator utility. It then adjusts the buttons for the focused step.
        DraftStepsUtils.resetSteps(CostSplitDraftService.STEP_NUM, focuspage, status, getView());
        setButtonVisible(focuspage);
    }

    /**
     * 设置页面按钮可见性
     *
     * @param focuspage
     */
    protected void setButtonVisible(String focuspage) {
        // All step containers are hidden first, and only the focused one is shown again. An
        // unknown step therefore leaves every container hidden.
        getView().setVisible(Boolean.FALSE, new String[]{"tabcontent1", "tabcontent2", "tabcontent3"});
        switch (focuspage) {
            case "1":
                getView().setVisible(Boolean.FALSE,
                        new String[]{FORWARD, SAVE, RECALC});
                getView().setVisible(Boolean.TRUE,
                        new String[]{NEXT, CONTENT_TAB + focuspage});
                break;
            case "2":
                getView().setVisible(Boolean.FALSE,
                        new String[]{SAVE, RECALC});
                getView().setVisible(Boolean.TRUE,
                        new String[]{FORWARD, NEXT, CONTENT_TAB + focuspage});
                break;
            case "3":
                getView().setVisible(Boolean.FALSE,
                        new String[]{NEXT});
                getView().setVisible(Boolean.TRUE,
                        new String[]{FORWARD, SAVE, RECALC, CONTENT_TAB + focuspage});
                // On step 3, save and recalc are first shown and then hidden again when the bill
                // is not editable, so a bill with status "B" or "C" only offers Forward.
                getView().setVisible(isOnlyEdit(),
                        new String[]{ SAVE, RECALC });
                break;
            default:
                break;
        }
    }

    /**
     * 单据状态既不是B也不是C时可编辑
     * @return
     */
    private boolean isOnlyEdit(){
        return !"B".equals(CostSplitDraftService.getBillStatus(getDbBillId()))
                && !"C".equals(CostSplitDraftService.getBillStatus(getDbBillId()));
    }

    private Map<String, Object> createCustomParams() {
        // Missing ids are passed as "0", not null. For example, no project gives "project" = "0".
        // The child also receives both bill ids, the reset flag, the original bill id and the page
        // ids of any steps opened earlier. A step opened first receives no sibling ids.
        Map<String, Object> customParams = new HashMap<String, Object>();
        Long orgid = getOrgid();
        customParams.put("org", String.valueOf(orgid == null ? 0 : orgid));
        Long projectId = getProjectId();
        customParams.put("project",  String.valueOf(projectId == null ? 0 : projectId));
        Long schemeId = getSchemeId();
        customParams.put("scheme", String.valueOf(schemeId == null ? 0 : schemeId));
        customParams.put("version", getVersion());
        customParams.put(MAINBILLPK, this.getPageCache().get(MAINBILLPK));
        customParams.put(TEMPBILLPK, this.getPageCache().get(TEMPBILLPK));
        customParams.put(RESET, this.getPageCache().get(RESET));
        customParams.put("originalbilid", this.getView()
                .getFormShowParameter().getCustomParam("originalbilid"));
        for (int i = 1; i <= CostSplitDraftService.STEP_NUM; i++) {
            String pageid_step = this.getPageCache().get(PAGEID_STEP + i);
            if (pageid_step != null) {
                customParams.put(PAGEID_STEP + i, pageid_step);
            }
        }
        return customParams;
    }


    private String getBillNo() {
        return (String) this.getModel().getValue("draftnumber");
    }

    /**
     * Returns only the saved id, or null for an unsaved draft. This is what separates status
     * checks from getBillId, which falls back to the temporary id.
     */
    public Long getDbBillId() {
        String pk = this.getPageCache().get(MAINBILLPK);
        return pk != null ? Long.valueOf(Long.parseLong(pk)) : null;
    }

    public Long getBillId() {
        String mainbillpk = this.getPageCache().get(MAINBILLPK);
        String tempbillpk = this.getPageCache().get(TEMPBILLPK);
        String pk = null;
        // The literal string "null" counts as absent. For example, a cached main id of "null"
        // falls back to the temporary id.
        if (mainbillpk != null && !"null".equals(mainbillpk)) {
            pk = mainbillpk;
        } else if (tempbillpk != null && !"null".equals(tempbillpk)) {
            pk = tempbillpk;
        }
        return pk != null ? Long.valueOf(Long.parseLong(pk)) : null;
    }

    public Long getOrgid() {
        // Reads the id of the selected base-data object, or returns null when the field is empty.
        DynamicObject org = (DynamicObject) this.getModel()
                .getValue("org");
        return org == null ? null : Long.valueOf(org.getLong("id"));
    }

    public Long getProjectId() {
        DynamicObject houseproject = (DynamicObject) this.getModel()
                .getValue("houseproject");
        return houseproject == null ? null : Long.valueOf(houseproject.getLong("id"));
    }

    public Long getSchemeId() {
        DynamicObject scheme = (DynamicObject) this.getModel()
                .getValue("scheme");
        return scheme == null ? null : Long.valueOf(scheme.getLong("id"));
    }

    public String getVersion() {
        return (String) this.getModel()
                .getValue("version");
    }

    public int getClearperiod() {
        // The cast unboxes the field value, so clear period must be set before this is called.
        return (int) this.getModel()
                .getValue("clearperiod");
    }

    public String getSwqsytfl() {
        return (String) this.getModel()
                .getValue("swqsytfl");
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // The org, project and scheme branches all recompute the fields below them, refresh the
        // version list and rebuild the draft from step 1. A version change only fills a missing
        // draft number and rebuilds.
        String name = e.getProperty().getName();
        if ("org".equals(name) || "houseproject".equals(name) || "scheme".equals(name)) {
            // Only the first change record is read, so the new value for a single-row change is
            // taken from there.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            IDataModel model = this.getModel();
            // The dependent setValue calls run in init mode, which keeps them from raising their
            // own property-changed events while the cascade runs. endInit is followed by
            // updateView so the panel shows the values set in that mode.
            model.beginInit();
            //组织变更后，联动带出项目-方案-版本-清算分期-税务清算适用分类
            if ("org".equals(name)) {
                //若组织选择为空时，项目方案版本赋空；
                if (newValue == null) {
                    model.setValue("houseproject", null);
                    model.setValue(SCHEME, null);
                    model.setValue(VERSION, null);
                } else {
                    //获取组织下面的第一个项目
                    Long houseproject = TaxProjectDataService.queryFirstProjectByOrg(getOrgid());
                    Long scheme = SchemaDataService.queryLastScheme(getOrgid(), houseproject);
                    List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                    String version =  comboItems.isEmpty()?null:comboItems.get(0).getValue();
                    model.setValue("houseproject", houseproject);
                    model.setValue("scheme",scheme);
                    model.setValue("version",version);
                }
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());
                this.getModel().setValue("swqsytfl", swqsytfl);
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());
                this.getModel().setValue("clearperiod", clearperiod);
            }
            //项目变更后，带出最新的方案和版本
            else if ("houseproject".equals(name)) {
                if (newValue == null) {
                    model.setValue(SCHEME, null);
                    model.setValue(VERSION, null);
                } else {
                    // Picking a project keeps the org and takes the latest scheme for the org and
                    // new project, together with that scheme's first version.
                    Long scheme = SchemaDataService.queryLastScheme(getOrgid(), getProjectId());
                    List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                    String version =  comboItems.isEmpty()?null:comboItems.get(0).getValue();
                    model.setValue(SCHEME, scheme);
                    model.setValue(VERSION,version);
                }
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());
                this.getModel().setValue("swqsytfl", swqsytfl);
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());
                this.getModel().setValue("clearperiod", clearperiod);
            }
            //方案变更后，带出方案的第一个版本
            else if (SCHEME.equals(name)) {
                if (newValue == null) {
                    model.setValue(VERSION, null);
                } else {
                    // Picking a scheme takes its first version. When the scheme has no version
                    // rows, the version becomes null.
                    List<ComboItem> comboItems = getVersionComboItemsList(getSchemeId());
                    String version =  comboItems.isEmpty()?null:comboItems.get(0).getValue();
                    model.setValue(VERSION,version);
                }
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());
                this.getModel().setValue("clearperiod", clearperiod);

            }
            model.endInit();
            // The version dropdown must match the scheme now in the model, including when the
            // scheme was set to null.
            setVersionComboItemsList(getSchemeId());
            this.getView().updateView("flexpanelap9");

            if (getOrgid() != null && getOrgid() != 0L && getProjectId() != null
                    && getProjectId() != 0L && getSchemeId() != null && getSchemeId() != 0L
                    && getVersion() != null) {
            }
            // Any change to org, project or scheme discards the open step pages and adjustments,
            // and starts again at step 1.
            reset();
        }
        if (VERSION.equals(name)) {
            // A draft number is assigned only when an org is set and the number is still empty, so
            // a number that already exists is kept.
            if (getOrgid() != null && getOrgid() != 0L && StringUtil.isEmpty(getBillNo())) {
                this.getModel().setValue("draftnumber", DraftCommonUtils
                        .readDraftNumber(getOrgid(), "tcept_cost_split_draft"));
            }
            reset();
        }

    }

    /**
     * 清除页签页面缓存、当前步骤和最大步骤
     */
    private void removeStepPageCache() {
        // Clears every per-step page id together with the focus and max step. The next
        // loadStepPage therefore opens new child pages and starts the step count again.
        for (int step = 1; step <= CostSplitDraftService.STEP_NUM; step++) {
            this.getPageCache().remove(PAGEID_STEP + step);
        }
        this.getPageCache().remove(FOCUS_STEP);
        this.getPageCache().remove(MAX_STEP);
    }

    @Override
    public void pageRelease(EventObject e) {
        // The adjustment records are emptied when the page is released and again before it closes.
        removeStep3AdjDetail();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeStep3AdjDetail();
    }

    private void removeStep3AdjDetail() {
        resetAdjustCache();
    }

    private void resetAdjustCache() {
        // Stores an empty JSON list instead of removing the key, so getAdjustRecordDtos
        // deserialises it to an empty list.
        String jsonString = SerializationUtils.toJsonString(new ArrayList<AdjustRecordDto>());
        this.getPageCache().put("AdjustRecordDto", jsonString);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The project lookup is limited to projects whose taxorg is the chosen org. Its tree and
        // list are also narrowed to group number "001", and a fixed node is passed as the focus
        // node. With no org, a tip asks for one and the lookup is cancelled.
        if (name.startsWith("houseproject")) {
            if (getOrgid() == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。",
                        "CostSplitDraftFormPlugin_11", "taxc-tcept"));
                beforeF7SelectEvent.setCancel(true);
            }
            QFilter orgFilter = new QFilter("taxorg", "=", getOrgid());
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", "001"));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", "=", "001"));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId","1888314377338207232");
        }
        if (name.startsWith(SCHEME)) {
            // The scheme lookup needs both org and project, and it lists only schemes matching
            // both.
            if (getOrgid() == null || getProjectId() == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织和房地产项目。",
                        "CostSplitDraftFormPlugin_12", "taxc-tcept"));
                beforeF7SelectEvent.setCancel(true);
            }
            QFilter orgFilter = new QFilter("org", "=", getOrgid());
            QFilter projectFilter = new QFilter("project", "=", getProjectId());
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(projectFilter);
        }

        if (name.startsWith("org")) {
            // The org lookup lists only the org ids that OrgControlUtil reports as permitted for
            // this view.
            List<Long>permOrgs = OrgControlUtil.getPermOrgs(getView());
            QFilter permOrgFilter = new QFilter("id", "in", permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(permOrgFilter);
        }
    }
}
