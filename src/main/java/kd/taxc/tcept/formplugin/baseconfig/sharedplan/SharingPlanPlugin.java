/*
 * Manages a page listing project sharing plans as cards and editing the selected plan's header and
 * its rule, organization and project scope entries. On open it loads the plans whose creating org
 * the user may access, copies them into the card entry, and caches a JSON snapshot per plan that
 * later dirty checks compare against. Card switches, closing and creating-org changes show
 * confirms whose answers reach confirmCallBack, with indexes and old values parked in the page
 * cache between requests. Saving is validated in beforeDoOperation, then save() writes the
 * selected card in its own transaction and refreshes. A search box steps through matching cards.
 */
package kd.taxc.tcept.formplugin.baseconfig.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.common.utils.OrgControlUtil;

import org.apache.commons.collections.CollectionUtils;

public class SharingPlanPlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {
    /**
     * Used only in save(), to log a throwable raised by the save operation before it is rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(SharingPlanPlugin.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class, so all
     * localized messages are looked up under this app.
     */
    private static final String systemType = "taxc-tcept";
    /**
     * 刷新
     */
    private static final String REFRESH = "refresh";
    /**
     * 保存
     */
    private static final String SAVE = "save";
    /**
     * Column names of the in-memory search DataSet built by buildDataSet; NUMBER, NAME and
     * CREATEORG are also the header field keys that MAP maps to card columns.
     */
    private static final String INDEX = "index";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Backs the pickers and save checks: it supplies the selectable share rule ids, the projects
     * already covered by a usable rule, and the classification value of a rule's project.
     */
    private RuleConfigService ruleConfigService = new RuleConfigService();

    /**
     * 组织
     */
    private static final String ORG = "org";

    /**
     * 规则配置
     */
    private static final String RULE = "rule";

    /**
     * 创建组织
     */
    private static final String CREATEORG = "createorg";


    /**
     * Key of the card entry holding one row per sharing plan, and also the page-cache key under
     * which the JSON snapshot from getPlanCacheMap is stored.
     */
    private static final String PLANENTITY = "planentity";

    /**
     * 规则范围
     */
    private static final String RULEENTITY = "ruleentity";

    /**
     * 共享组织范围
     */
    private static final String ORGENTITY = "orgentity";

    /**
     * 共享项目范围
     */
    private static final String PROJECTENTITY = "projectentity";

    /**
     * 新增单据
     */
    private static final String OPT_PLANADD = "planadd";

    /**
     * 删除单据
     */
    private static final String OPT_PLANDEL = "plandel";

    /**
     * Page-cache keys for the target and the previous card index; they survive between the
     * card-switch confirm and its answer in confirmCallBack.
     */
    private static final String NEWROW = "newRow";
    private static final String OLDROW = "oldRow";
    /**
     * 关闭
     */
    private static final String ITEM_CLOSE = "bar_close";

    /**
     * 切换单据
     */
    private static final String CARDSWITCH = "cardSwitch";
    /**
     * 搜索
     */
    private static final String SEARCHAP = "searchap";

    /**
     * 项目
     */
    private static final String PROJECT = "project";
    /**
     * Column order of the search DataSet; the DataType array in buildDataSet must stay aligned
     * with it: one integer index, then three strings.
     */
    private static final String[] fieldNames = {
            INDEX, NUMBER, NAME, CREATEORG
    };

    /**
     * Maps a header field key to its mirror column on the plan card row. propertyChanged copies
     * header edits through it, and save(), checkChangeData and buildDataSet read card values
     * through it; it is filled once by the static block below.
     */
    private static Map<String, String> MAP = new HashMap<>();
    /**
     * Entity name of the persisted sharing plan; it is also passed to Algo.create as the name of
     * the in-memory search DataSet.
     */
    private static final String TCEPT_PROJ_SHARPLAN = "tcept_proj_sharplan";

    static {
        MAP.put("name", "carname");
        MAP.put("number", "carnumber");
        MAP.put("createorg", "carcreateorg");
    }

    /**
     * Hooks the toolbar, the labelcreate label, the search box and the four F7 fields, so
     * itemClick, click, search and beforeF7Select receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("labelcreate");
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(this);
        OrgEdit taxOrgEdit = this.getControl(ORG);
        taxOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit projectEdit = this.getControl(PROJECT);
        projectEdit.addBeforeF7SelectListener(this);

        OrgEdit taxCreateOrgEdit = this.getControl(CREATEORG);
        taxCreateOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit ruleEdit = this.getControl(RULE);
        ruleEdit.addBeforeF7SelectListener(this);
        Search search = this.getControl(SEARCHAP);
        search.addEnterListener(this);
        // The click listener lets the search control's click reach click(), which only reacts to
        // the labelcreate label.
        search.addClickListener(this);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Registers card selection changes, so selectRowsChange runs whenever another plan card is
     * picked, including the programmatic selections raised by selectListRow.
     */
    @Override
    public void initialize() {
        CardEntry planentity = this.getControl("planentity");
        planentity.addSelectRowsListener(this);
    }

    /**
     * Fills the card entry once when the form opens; afterBindData then decides which card to
     * select.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("init", "true");
        loadFormData();
        checkPermission();
    }

    /**
     * Chooses the card to show after data binds: the first card normally, the index remembered by
     * beforeDoOperation after a delete, and the card whose number matches the one stored by save()
     * after a save. Each cache flag is cleared once used, so later binds fall back to the first
     * card.
     */
    @Override
    public void afterBindData(EventObject e) {
        String delete = getPageCache().get("delete");
        String saveNumber = getPageCache().get("saveNomber");
        if (ObjectUtils.isEmpty(delete)) {
            selectListRow(0);
        } else if ("true".equalsIgnoreCase(delete)) {
            String deleteAfterSelectRow = this.getPageCache().get("deleteAfterSelectRow");
            selectListRow(Integer.parseInt(deleteAfterSelectRow));
            this.getPageCache().put("delete", null);
        }
        // save() parks the saved plan's number; the refresh reloads cards sorted by number, so the
        // saved plan is found again by a case-insensitive number match rather than by its old
        // index.
        if (!ObjectUtils.isEmpty(saveNumber)) {
            this.getModel().updateCache();
            DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("planentity");
            int size = entryEntitys.size();
            for (int i = 0; i < size; i++) {
                DynamicObject entryEntity = entryEntitys.get(i);
                if (entryEntity.getString("carnumber").equalsIgnoreCase(saveNumber)) {
                    selectListRow(i);
                    this.getPageCache().put("saveNomber", null);
                    break;
                }
            }

        }
        // Toggles between the no-data panel and the card panel depending on whether any card
        // exists.
        setVisible();
    }

    /**
     * Pressing Enter again on the same text steps to the next match; new text first rebuilds the
     * match list, which resets the focus to -1 so the first step lands on the first match.
     */
    @Override
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        if (StringUtil.equalsIgnoreCase(this.getPageCache().get("currentSearch"), searchText)) {
            selectListRowAndPutCache();
        } else {
            generateCardIndexs(searchText);
            selectListRowAndPutCache();
        }
    }

    /**
     * Filters the cards by a contains match on name or number and stores the matching card
     * indexes, sorted, as a JSON map from match ordinal to card index. Example: if cards 1 and 4
     * match, the map is {"0":1,"1":4} and focusCardIndex becomes -1. With no match the map is
     * empty and focusCardIndex keeps its earlier value.
     */
    private void generateCardIndexs(String searchText) {
        this.getPageCache().put("currentSearch", searchText);
        List<Integer> list = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        DataSet dataSet = buildDataSet();
        DataSet tempDataSet = dataSet.filter(nameQ.or(numberQ).toString());
        for (Row row : tempDataSet) {
            list.add(row.getInteger(INDEX));
        }
        tempDataSet.close();
        // Sorting makes successive Enter presses move down the card list in order.
        Collections.sort(list);
        //以序号为key，匹配出来的行号为value
        Stream.iterate(0, i -> i + 1).limit(list.size()).forEach(i -> {
            map.put(String.valueOf(i), list.get(i));
        });
        this.getPageCache().put("cardIndexs", SerializationUtils.toJsonString(map));
        if (!map.isEmpty()) {
            this.getPageCache().put("focusCardIndex", "-1");
        }
    }

    /**
     * Rebuilds the match index, then returns the matching names followed by the matching numbers,
     * so a plan matching on both contributes two entries.
     */
    public List<String> getSearchList(SearchEnterEvent evt) {
        String searchText = evt.getText();
        generateCardIndexs(searchText);
        return filterDataSet(searchText);
    }

    /**
     * Leaving a card whose values differ from its snapshot holds the switch and shows a confirm
     * with callback id CARDSWITCH, parking both indexes for confirmCallBack. Otherwise the header
     * is reloaded from the new card and the rule add button is enabled only while the rule entry
     * is empty.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        if (newRows != null && newRows.size() > 0) {
            Integer newRowIndex = newRows.get(0);
            Integer oldRowIndex = oldRows.get(0);
            // Reselecting the same card never prompts, even with unsaved edits.
            if (checkChangeData(evt.getOldRows().get(0)) && !newRowIndex.equals(oldRowIndex)) {
                // Yes is labeled as leaving without saving and No as returning to edit;
                // confirmCallBack treats only Yes as discarding the changes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CARDSWITCH, this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanPlugin_1", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanPlugin_2", systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" +
                        "若不保存，将丢失这些更改。", "SharingPlanPlugin_3", systemType, new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
                this.getPageCache().put(OLDROW, String.valueOf(oldRowIndex));
                return;
            }
            this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
            this.getPageCache().put(OLDROW, newRowIndex.equals(oldRowIndex) ? String.valueOf(this.getPageCache().get("oldRow")) : String.valueOf(oldRowIndex));
            resetPlanName(newRowIndex);
            // Records the now-selected card as the previous one for the next switch.
            this.getPageCache().put(OLDROW, String.valueOf(newRowIndex));
            this.getView().setEnable(getModel().getEntryRowCount(RULEENTITY) < 1, "ruleadd");
        }
    }


    /**
     * Closing with unsaved changes on the selected card is cancelled and replaced by a confirm;
     * confirmCallBack closes the view only when Yes is chosen.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE) && checkChangeData(getSelectRows())) {
            evt.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanPlugin_1", systemType, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanPlugin_2", systemType, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" +
                    "若不保存，将丢失这些更改。", "SharingPlanPlugin_3", systemType, new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }
    }

    /**
     * The refresh toolbar item runs the form's refresh operation, which reloads the plans.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //"刷新"点击事件
        if (StringUtils.equalsIgnoreCase(itemKey, REFRESH)) {
            this.getView().invokeOperation(REFRESH);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        //变动时
        const_ruleentityTrigger(e);
    }

    /**
     * 规则配置 变动触发器
     *
     * @param e
     */
    private void const_ruleentityTrigger(AfterAddRowEventArgs e) {
        //共享规则范围 变动时
        if ("ruleentity".equals(e.getEntryProp().getName()) && getModel().getEntryRowCount(RULEENTITY) > 0) {
            // Once a rule row exists the add button is disabled, so the UI lets a plan hold one
            // rule; afterDeleteRow enables it again when the rule entry becomes empty.
            this.getView().setEnable(false, "ruleadd");
        }
    }


    /**
     * Before organization rows are removed, collects the ids of the orgs on those rows and deletes
     * every project row whose project's tax org is among them, so the project scope never keeps
     * projects of an org no longer shared.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        //共享组织范围 删除行时，同步删除所属组织的项目
        if ("orgentity".equals(e.getEntryProp().getName())) {


            IDataModel model = this.getModel();
            // Rows without an org value are skipped, so deleting only empty org rows removes no
            // projects.
            List<Long> orgids = Arrays.stream(e.getRowIndexs()).mapToObj(a -> (DynamicObject) model.getValue("org", a)).filter(a -> a != null).map(b -> b.getLong("id")).collect(Collectors.toList());
            if (orgids.size() > 0) {

                DynamicObjectCollection projects = getModel().getEntryEntity(PROJECTENTITY);
                // Project rows are located by their 1-based seq converted to a 0-based index; a
                // project row with seq 3 is deleted as row 2.
                int[] indexs = projects.stream().filter(a -> a.getDynamicObject(PROJECT) != null && orgids.contains(a.getDynamicObject(PROJECT).getLong("taxorg.id"))).mapToInt(b -> b.getInt("seq") - 1).toArray();
                if (indexs.length > 0) {
                    getModel().deleteEntryRows(PROJECTENTITY, indexs);
                }
            }
        }
    }

    /**
     * Re-enables the rule add button once the last rule row is gone, undoing the lock set in
     * const_ruleentityTrigger.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        //共享规则范围 变动时
        if ("ruleentity".equals(e.getEntryProp().getName()) && getModel().getEntryRowCount(RULEENTITY) == 0) {
            this.getView().setEnable(true, "ruleadd");
        }

    }

    /**
     * Narrows each F7 picker: creating org to the orgs the user has permission for; shared org to
     * the creating org's subordinates; rule to the share rules of the creating org not already
     * listed; project to projects of the shared orgs with the first rule's classification,
     * excluding listed projects and those reported by existUsableRule.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), CREATEORG)) {
            List<Long> permOrgs = OrgControlUtil.getPermOrgs(this.getView());
            QFilter permOrgFilter = new QFilter("id", "in", permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(permOrgFilter);
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), ORG)) {
            // Shared orgs depend on the creating org, so the picker is refused with a tip until
            // one is set.
            DynamicObject createOrg = (DynamicObject) getModel().getValue(CREATEORG);
            if (createOrg == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织。", "SharingPlanPlugin_11", systemType, new Object[0]));
                return;
            }
            Long createOrgID = createOrg.getLong("id");
            List<Long> createOrgIds = new ArrayList<Long>();
            createOrgIds.add(createOrgID);
            // Subordinates are resolved in the local default org view, starting from the creating
            // org.
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), createOrgIds, true);

            QFilter subOrgFilter = new QFilter("id", "in", subOrgIds);
            List<Long> permOrgs = OrgControlUtil.getPermOrgs(this.getView());
            // An empty permission list adds no permission filter, leaving only the subordinate
            // filter.
            if (!ObjectUtils.isEmpty(permOrgs)) {
                subOrgFilter = subOrgFilter.and(new QFilter("id", "in", permOrgs));
            }

            beforeF7SelectEvent.getCustomQFilters().add(subOrgFilter);
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), RULE)) {
            QFilter inFilter = new QFilter("id", "in", queryRule(getCreateOrgId()));
            DynamicObjectCollection rules = getModel().getEntryEntity(RULEENTITY);

            // Only rule rows with a primary key and a rule value count as already listed.
            Set<Object> ids = rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject(RULE) != null).map(o -> o.getDynamicObject(RULE).get("id")).collect(Collectors.toSet());

            QFilter notInRuleFilter = new QFilter("id", "not in", ids);

            beforeF7SelectEvent.getCustomQFilters().add(inFilter);
            beforeF7SelectEvent.getCustomQFilters().add(notInRuleFilter);

            beforeF7SelectEvent.getFormShowParameter().setCustomParam("openType", "openbyf7");
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("共享规则范围", "SharingPlanPlugin_13", systemType, new Object[0]));
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PROJECT)) {
            DynamicObjectCollection orgs = getModel().getEntryEntity(ORGENTITY);

            // The project picker needs shared orgs, at least one rule row and a value in the first
            // rule row; each missing prerequisite cancels the F7 with its own tip.
            if (orgs.size() == 0) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先填写共享组织范围。", "SharingPlanPlugin_12", systemType, new Object[0]));
                return;
            }

            // Org ids and already-listed project ids are read only from rows with a primary key
            // and a value.
            Set<Long> orgids = orgs.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject(ORG) != null).map(o -> o.getDynamicObject(ORG).getLong("id")).collect(Collectors.toSet());

            DynamicObjectCollection projects = getModel().getEntryEntity(PROJECTENTITY);
            Set<Object> ids = projects.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject(PROJECT) != null).map(o -> o.getDynamicObject(PROJECT).get("id")).collect(Collectors.toSet());


            DynamicObjectCollection rules = getModel().getEntryEntity(RULEENTITY);

            if (rules.size() == 0) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先填写共享规则范围。", "SharingPlanPlugin_14", systemType, new Object[0]));
                return;
            }
            // Only the first rule row drives the classification filter; checkBeforeSave accepts a
            // single rule row anyway.
            DynamicObject rule = rules.get(0).getDynamicObject(RULE);
            if (rule == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先填写共享规则范围中的规则。", "SharingPlanPlugin_15", systemType, new Object[0]));
                return;
            }

            // The classification is looked up from the rule's id, and only projects whose swqsytfl
            // equals it are offered.
            String sfwytfl = ruleConfigService.queryProjectSwytflByPk(rule.getLong("id"));
            Map<Long, String> idNameMap = ruleConfigService.existUsableRule(orgids,getCurPlanId());
            // Project ids returned by existUsableRule for these orgs and the current plan are
            // excluded along with the listed ones.
            ids.addAll(idNameMap.keySet());
            QFilter inFilter = new QFilter("taxorg", "in", orgids);
            QFilter notInProjectFilter = new QFilter("id", "not in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(inFilter);
            beforeF7SelectEvent.getCustomQFilters().add(notInProjectFilter);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("swqsytfl", "=", sfwytfl));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId", "1888314377338207232");

        }
    }

    /**
     * Returns the primary keys of all share rules available to the given creating org; used as the
     * in-list of the rule picker.
     */
    private List<Object> queryRule(Long orgid) {
        return ruleConfigService.queryAllSharePks(orgid);
    }


    /**
     * Returns null when no creating org is set.
     */
    private Long getCreateOrgId() {
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        return org == null ? null : org.getLong("id");
    }

    /**
     * Intercepts three operations: adding a plan is blocked while the selected card has unsaved
     * changes; deleting a plan removes the stored record immediately and remembers which card to
     * select after the refresh; save runs checkBeforeSave and is cancelled when it fails.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry && StringUtil.equalsIgnoreCase(((NewEntry) source).getOperateKey(),
                OPT_PLANADD) && checkChangeData(getSelectRows())) {
            this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "SharingPlanPlugin_5", systemType, new Object[0]));
            args.setCancel(true);
        } else if (source instanceof DeleteEntry && StringUtil.equalsIgnoreCase(((DeleteEntry) source).getOperateKey(),
                OPT_PLANDEL)) {
            DynamicObject row = getModel().getEntryEntity(PLANENTITY).get(getSelectRows());
            Long planId = row.getLong("id");
            // The stored plan is deleted here, before the form's own entry-delete removes the
            // card; afterDoOperation then refreshes the list.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(TCEPT_PROJ_SHARPLAN), new Object[]{planId});
            // The next card comes from the deleted row's property at index 1 minus one, with 0 as
            // fallback. Example: with 5 cards and a value of 3 the next index is 2; with a value
            // of 5, 5 + 1 > 5 so it falls back to 0.
            int nextRow = row.getInt(1) - 1;
            int entryCount = getModel().getEntryRowCount(PLANENTITY);
            if (entryCount == 0 || row.getInt(1) + 1 > entryCount) {
                //删除总条数为1的情况
                nextRow = 0;
            }
            this.getPageCache().put("delete", "true");
            this.getPageCache().put("deleteAfterSelectRow", String.valueOf(nextRow));
        } else if (source instanceof Donothing && StringUtil.equalsIgnoreCase(((Donothing) source).getOperateKey(), SAVE)) {
            boolean valid = checkBeforeSave();
            if (!valid) {
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Checks in order and stops at the first failure with an error notice: no rule row without a
     * value, exactly one rule row, at least one org and one project row, no empty org or project
     * row, no project reported by existUsableRuleByProject for the current plan, and every
     * project's classification equal to that of the rule's project.
     */
    private boolean checkBeforeSave() {
        DynamicObjectCollection rules = getModel().getEntryEntity(RULEENTITY);
        // A null or empty rule entry goes straight to the add-data-first error.
        if (rules != null && rules.size() > 0) {
            Optional<DynamicObject> first = rules.stream().filter(a -> a.get(RULE) == null).findFirst();
            if (first.isPresent()) {
                getView().showErrorNotification(ResManager.loadKDString("共享规则范围的编码不能为空，请填写。", "SharingPlanPlugin_16", systemType, new Object[0]));
                return false;
            }
            if (rules.size() > 1) {
                getView().showErrorNotification(ResManager.loadKDString("“共享规则范围”中的“项目规则”只能有一条，请删行。", "SharingPlanPlugin_17", systemType, new Object[0]));
                return false;
            }

            DynamicObjectCollection orgs = getModel().getEntryEntity(ORGENTITY);
            DynamicObjectCollection projects = getModel().getEntryEntity(PROJECTENTITY);
            if (orgs.size() == 0 || projects.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("规则配置有误，被共享的范围“组织”或“房地产项目”为空，请至少选择一个被共享的“组织”和“房地产项目”。", "SharingPlanPlugin_26", systemType, new Object[0]));
                return false;
            }
            first = orgs.stream().filter(a -> a.get(ORG) == null).findFirst();
            if (first.isPresent()) {
                getView().showErrorNotification(ResManager.loadKDString("共享组织范围的编码不能为空，请填写。", "SharingPlanPlugin_18", systemType, new Object[0]));
                return false;
            }
            first = projects.stream().filter(a -> a.get(PROJECT) == null).findFirst();
            if (first.isPresent()) {
                getView().showErrorNotification(ResManager.loadKDString("共享项目范围的编码不能为空，请填写。", "SharingPlanPlugin_19", systemType, new Object[0]));
                return false;
            }

            List<Long> projectids = projects.stream().filter(a -> a.get(PROJECT) != null).map(a->a.getDynamicObject(PROJECT)).map(a -> a.getLong("id")).collect(Collectors.toList());

            Map<Long, String> idNameMap = ruleConfigService.existUsableRuleByProject(projectids, getCurPlanId());
            if (idNameMap.size() > 0) {
                // Only the first reported project is named in the message.
                String projectName = (String) idNameMap.values().toArray()[0];
                getView().showErrorNotification(String.format(ResManager.loadKDString("%s项目已经存在项目规则配置数据，请勿重复分配规则。", "SharingPlanPlugin_20", systemType, new Object[0]), projectName));
                return false;
            }
            DynamicObject firstRule = rules.get(0);
            // The rule's own project decides the required classification, which every listed
            // project's project.swqsytfl must equal.
            long ruleProjectId = firstRule.getLong("rule.project.id");
            String swqsytfl = TaxProjectDataService.queryProjectSwqsytflNoFit(ruleProjectId);
            List<DynamicObject> noFitProject = projects.stream().filter(a -> a.get(PROJECT) != null).filter(a -> !swqsytfl.equals(a.getString("project.swqsytfl"))).collect(Collectors.toList());
            if (noFitProject.size() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("存在被共享规则的“税务清算业态分类”方法和被共享的范围“税务清算业态分类”方法不一致，请重新选择被共享的范围。", "SharingPlanPlugin_25", systemType, new Object[0]));
                return false;
            }

            return true;

        } else {
            getView().showErrorNotification(ResManager.loadKDString("请先新增数据。", "SharingPlanPlugin_24", systemType, new Object[0]));
            return false;
        }

    }

    /**
     * Starts from the request's current org and lets OrgCheckUtil.setDefaultOrg pick the default
     * creating org for the current user and view.
     */
    private Long getDefaultOrg() {
        Long org = RequestContext.get().getOrgId();
        long currUserId = RequestContext.get().getCurrUserId();
        return OrgCheckUtil.setDefaultOrg(org, currUserId, this.getView());
    }

    /**
     * After any operation the panels are toggled. After planadd the new card is selected, numbered
     * by the code rule for the default creating org, mirrored into the header, and given one empty
     * rule row and one empty org row. After plandel the list is refreshed. After a successful save
     * the dirty flag is cleared and save() persists the card.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        setVisible();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int selectRow = getSelectRows();
        if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANADD)) {
            selectListRow(selectRow);
            Long defaultOrgId = getDefaultOrg();
            String number = getCodeRuleNumber(defaultOrgId);
            getModel().setValue(MAP.get("number"), number, selectRow);
            getModel().setValue(MAP.get("createorg"), defaultOrgId, selectRow);
            getModel().setValue(NUMBER, number, selectRow);
            this.getModel().beginInit();
            // Setting the creating org between beginInit and endInit keeps propertyChanged silent,
            // so the clear-scope confirm does not appear for the default value.
            getModel().setValue(CREATEORG, defaultOrgId, selectRow);
            this.getModel().endInit();
            // The new card must be current so the rule and org rows created next belong to it.
            getModel().setEntryCurrentRowIndex(PLANENTITY, selectRow);
            getModel().createNewEntryRow(RULEENTITY);
            getModel().createNewEntryRow(ORGENTITY);
            // The creating org was set during init, so its field is redrawn explicitly.
            this.getView().updateView(CREATEORG);

        } else if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANDEL)) {
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtil.equalsIgnoreCase(operateKey, SAVE)) {

            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                //这个重新设置markdirty指以免正常提交后提示保存
                this.getModel().setDataChanged(false);
                save();
            }
        }
    }


    /**
     * A click on the labelcreate label is forwarded to button_addplan, so it behaves like the
     * add-plan button.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            Button button = this.getControl("button_addplan");
            button.click();
        }

    }

    /**
     * Header edits to number, name or creating org are copied into the matching column of the
     * selected card, with multilingual values reduced to the text for the current language. A
     * creating-org change also parks the old and new org ids and asks for confirmation, because
     * accepting it clears the rule, org and project scopes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();


        if (MAP.containsKey(key)) {
            //根据头更新列表
            Object newValue = e.getChangeSet()[0].getNewValue();
            int selectRow = getSelectRows();
            if (selectRow >= 0) {
                if (newValue instanceof LocaleDynamicObjectCollection) {
                    getModel().setValue(MAP.get(key), getLangValue(newValue), selectRow);
                } else {
                    getModel().setValue(MAP.get(key), newValue, selectRow);
                }
            }

        }
        if (CREATEORG.equalsIgnoreCase(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) (changeData.getNewValue());
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            // A missing org is recorded as "0", so the cancel branch of confirmCallBack can always
            // parse the old id as a number.
            String newid = newValue == null ? "0" : newValue.getString("id");
            String oldid = oldValue == null ? "0" : oldValue.getString("id");
            // Parked in the page cache because the answer arrives in a later request, in
            // confirmCallBack.
            this.getPageCache().put("user_change_name", key);
            this.getPageCache().put("user_change_" + key + "_old", oldid);
            this.getPageCache().put("user_change_" + key + "_new", newid);



            showConfirmTips("change_base_info", ResManager.loadKDString("修改“创建组织”将清空共享规则及共享组织，您确定要修改吗？", "SharingPlanPlugin_21", systemType, new Object[0]));
        }

    }

    /**
     * Shows an OK/Cancel confirm with the buttons relabeled as confirm and cancel; the answer
     * reaches confirmCallBack with the given key as callback id.
     */
    private void showConfirmTips(String key, String msg) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);

        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SharingPlanPlugin_22", systemType, new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "SharingPlanPlugin_23", systemType, new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, "");

    }


    /**
     * 消息框确认回调事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Dispatches on the callback id: ITEM_CLOSE closes on Yes; change_base_info either clears
        // the three scope entries or restores the previous creating org; CARDSWITCH on Yes rolls
        // the card that was left back to its snapshot and moves to the requested card, otherwise
        // it stays on the old card.
        String callBackId = event.getCallBackId();
        super.confirmCallBack(event);
        if (StringUtil.equalsIgnoreCase(callBackId, ITEM_CLOSE)) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                this.getView().close();
            }
        } else if (StringUtil.equalsIgnoreCase(callBackId, "change_base_info")) {
            String name = this.getPageCache().get("user_change_name");
            if (CREATEORG.equals(name)) {
                String oldOrgId = this.getPageCache().get("user_change_" + name + "_old");
                this.getPageCache().get("user_change_" + name + "_new");


                IDataModel model = this.getModel();
                // Accepting empties all three scope entries and re-enables ruleadd, since the rule
                // entry is now empty.
                if (event.getResult() == MessageBoxResult.Yes) {
                    model.beginInit();
                    this.getModel().deleteEntryData(RULEENTITY);
                    this.getModel().deleteEntryData(ORGENTITY);
                    this.getModel().deleteEntryData(PROJECTENTITY);
                    model.endInit();
                    getView().setEnable(true, "ruleadd");
                } else if (event.getResult() == MessageBoxResult.Cancel) {
                    // Cancel writes the old org id back to the header and to the selected card
                    // inside beginInit and endInit, so propertyChanged does not fire again and
                    // reopen the confirm; both fields are then redrawn.
                    model.beginInit();
                    model.setValue(name, Long.parseLong(oldOrgId));
                    int selectRow = getSelectRows();
                    if (selectRow >= 0) {
                        getModel().setValue(MAP.get(name), Long.parseLong(oldOrgId), selectRow);
                    }
                    model.endInit();
                    this.getView().updateView(name);
                    this.getView().updateView(MAP.get(name), selectRow);
                }
            }
            // The parked values are removed for every answer, and the scope entries are redrawn
            // either way.
            this.getPageCache().remove("user_change_name");
            this.getPageCache().remove("user_change_" + name + "_old");
            this.getPageCache().remove("user_change_" + name + "_new");
            this.getView().updateView(RULEENTITY);
            this.getView().updateView(ORGENTITY);
            this.getView().updateView(PROJECTENTITY);
        } else if (StringUtil.equalsIgnoreCase(callBackId, CARDSWITCH)) {
            // Yes discards the edits: the card that was left gets its number and name back from
            // the snapshot, and its rule, org and project rows are rebuilt from the stored ids. A
            // card without a snapshot entry is deleted instead. Then the requested card is
            // selected.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                String oldRow = this.getPageCache().get(OLDROW);
                DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
                // The snapshot comes back from JSON as nested maps and lists of strings keyed by
                // plan id.
                Map<String, Map<String, List<String>>> planCacheMap = SerializationUtils.fromJsonString(this.getPageCache().get(PLANENTITY), Map.class);

                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
                Map<String, List<String>> map = planCacheMap.get(oldObject.getString("id"));
                if (null != map) {
                    List<String> planList = map.get(PLANENTITY);
                    List<String> ruleList = map.get(RULEENTITY);
                    List<String> orgList = map.get(ORGENTITY);
                    List<String> projectList = map.get(PROJECTENTITY);
                    // Snapshot plan lists hold number, name and creating org id in that order;
                    // only the first two are written back.
                    oldObject.set(MAP.get("number"), planList.get(0));
                    oldObject.set(MAP.get("name"), planList.get(1));
                    // The old card must be current so the rebuilt rule, org and project rows
                    // attach to it and not to the newly clicked card.
                    getModel().setEntryCurrentRowIndex(PLANENTITY, Integer.parseInt(oldRow));
                    getModel().deleteEntryData(RULEENTITY);
                    ruleList.stream().forEach(o -> {
                        if (o != null) {
                            int subRowIndex = getModel().createNewEntryRow(RULEENTITY);
                            getModel().setValue(RULE, Long.valueOf(o), subRowIndex);
                        }
                    });
                    getModel().deleteEntryData(ORGENTITY);
                    orgList.stream().forEach(o -> {
                        if (o != null) {
                            int subRowIndex = getModel().createNewEntryRow(ORGENTITY);
                            getModel().setValue(ORG, Long.valueOf(o), subRowIndex);
                        }
                    });

                    getModel().deleteEntryData(PROJECTENTITY);
                    projectList.stream().forEach(o -> {
                        if (o != null) {
                            int subRowIndex = getModel().createNewEntryRow(PROJECTENTITY);
                            getModel().setValue(PROJECT, Long.valueOf(o), subRowIndex);
                        }
                    });
                    this.getView().updateView(PLANENTITY);
                } else {
                    getModel().deleteEntryRow(PLANENTITY, Integer.parseInt(oldRow));
                }
                selectListRow(Integer.parseInt(this.getPageCache().get(NEWROW)));

            } else {
                // Any other answer returns to editing by reselecting the old card.
                selectListRow(Integer.parseInt(this.getPageCache().get(OLDROW)));
            }
        }
    }


    /**
     * 构建过滤结果
     *
     * @param searchText
     * @return
     */
    private List<String> filterDataSet(String searchText) {
        // Runs the name filter and the number filter on separately built DataSets, closing both
        // after reading, so names come before numbers in the result.
        List<String> list = new ArrayList<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        DataSet dataSet = buildDataSet();
        DataSet nameDataSet = dataSet.filter(nameQ.toString());
        DataSet numberDataSet = buildDataSet().filter(numberQ.toString());
        if (!nameDataSet.isEmpty()) {
            nameDataSet.forEach(o -> list.add(o.getString(NAME)));
        }
        if (!numberDataSet.isEmpty()) {
            numberDataSet.forEach(o -> list.add(o.getString(NUMBER)));
        }
        nameDataSet.close();
        numberDataSet.close();
        return list;
    }

    /**
     * 构建列表dataset
     *
     * @return
     */
    private DataSet buildDataSet() {
        // Builds one row per card: its index, number, name and the creating org's name, or an
        // empty string when unset. Example: the third card yields [2, its number, its name, its
        // org name]. The DataSet reads the card entry, so search sees the cards as currently
        // edited, unsaved changes included.
        DataType[] dataTypes = {
                DataType.IntegerType, DataType.StringType,
                DataType.StringType, DataType.StringType
        };
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        Collection<Object[]> coll = new ArrayList<>(16);
        int entryRowCount = this.getModel().getEntryRowCount(PLANENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[fieldNames.length];
            DynamicObject planEntry = getModel().getEntryEntity(PLANENTITY).get(i);
            value[0] = i;
            value[1] = planEntry.getString(MAP.get(NUMBER));
            value[2] = planEntry.getString(MAP.get(NAME));
            value[3] = planEntry.getDynamicObject(MAP.get(CREATEORG)) != null ? planEntry.getDynamicObject(MAP.get(CREATEORG)).getString(NAME) : "";
            coll.add(value);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The entity name serves as the Algo name for this in-memory DataSet.
        return Algo.create(TCEPT_PROJ_SHARPLAN).createDataSet(new Input[]{inputs});
    }

    /**
     * 共享方案列表行切换后右边切换为该行的数据
     *
     * @param startRowIndex
     */
    private void resetPlanName(Integer startRowIndex) {
        // An index of -1 means no selection and is treated as the first card. The card's number,
        // name and creating org are copied into the header; the org is set inside beginInit and
        // endInit so a plain card switch does not trigger the clear-scope confirm. The creating
        // org stays editable only for unsaved cards with id 0. Without a card at that index the
        // header number and name are blanked.
        if ((-1) == startRowIndex)
            startRowIndex = 0;
        DynamicObject[] planentities = getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue(NUMBER, planentities[0].get(MAP.get(NUMBER)));
            this.getModel().setValue(NAME, planentities[0].get(MAP.get(NAME)));
            this.getModel().beginInit();
            this.getModel().setValue(CREATEORG, planentities[0].get(MAP.get(CREATEORG)));
            this.getModel().endInit();
            if (planentities[0].getLong("id") == 0) {
                getView().setEnable(true, CREATEORG);
            } else {
                getView().setEnable(false, CREATEORG);
            }
        } else {
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        }
        this.getView().updateView(NUMBER);
        this.getView().updateView(NAME);
        this.getModel().beginInit();
        this.getView().updateView(CREATEORG);
        this.getModel().endInit();
    }


    /**
     * 加载数据
     */
    private void loadFormData() {
        /**
         * 共享方案
         */
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
        // Loads every sharing plan whose creating org is among the user's permitted orgs, sorted
        // by number, and rebuilds the card entry with each plan's header and its rule, project and
        // org rows. Each child row keeps its stored entry id in ruleentryid, projectentryid or
        // orgentryid, so save() can write it back under that id. The snapshot is stored at the
        // end, also when no plan was found.
        Set<Long> orgids = col.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] planRows = BusinessDataServiceHelper.load(TCEPT_PROJ_SHARPLAN,
                "id,number,name,creator,createtime,ruleentity.rule," +
                        "ruleentity.ruletype,ruleentity.id," +
                        "orgentity.org,orgentity.id,projectentity.id,projectentity.project,createorg",
                new QFilter[]{new QFilter(CREATEORG, "in", orgids)}, "number asc");
        // With no plans the card entry is left as it was.
        if (planRows.length > 0) {
            getModel().deleteEntryData(PLANENTITY);
            for (DynamicObject planRow : planRows) {
                int rowIndex = getModel().createNewEntryRow(PLANENTITY);
                getModel().setValue("id", planRow.get("id"), rowIndex);
                getModel().setValue(MAP.get("number"), planRow.get(NUMBER), rowIndex);
                getModel().setValue(MAP.get("name"), planRow.get(NAME), rowIndex);
                getModel().setValue("creator", planRow.get("creator"), rowIndex);
                getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
                // Every loaded card is stamped with the current user and time as modifier; save()
                // writes these card values to the plan.
                getModel().setValue("modifier", Long.valueOf(RequestContext.get().getCurrUserId()), rowIndex);
                getModel().setValue("modifytime", new Date(), rowIndex);
                getModel().setValue(MAP.get(CREATEORG), planRow.getDynamicObject(CREATEORG), rowIndex);
                // Each plan's card is made current before its child rows are created, so the rows
                // attach to that card.
                getModel().setEntryCurrentRowIndex(PLANENTITY, rowIndex);
                DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
                ruleCol.stream().forEach(ruleRow -> {
                    int subRowIndex = getModel().createNewEntryRow(RULEENTITY);
                    getModel().setValue(RULE, ruleRow.get(RULE), subRowIndex);
                    getModel().setValue("ruletype", ruleRow.get("ruletype"), subRowIndex);
                    getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
                });

                DynamicObjectCollection projectCol = planRow.getDynamicObjectCollection(PROJECTENTITY);
                projectCol.stream().forEach(projectRow -> {
                    int subRowIndex = getModel().createNewEntryRow(PROJECTENTITY);
                    getModel().setValue(PROJECT, projectRow.get(PROJECT), subRowIndex);
                    getModel().setValue("projectentryid", projectRow.get("id"), subRowIndex);
                });

                DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);

                orgCol.stream().forEach(orgRow -> {
                    int subRowIndex = getModel().createNewEntryRow(ORGENTITY);
                    getModel().setValue(ORG, orgRow.get(ORG), subRowIndex);
                    getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
                });
            }
            getView().updateView(RULEENTITY);
            getView().updateView(PROJECTENTITY);
            getView().updateView(ORGENTITY);
        }
        // The snapshot is built from the loaded records rather than the cards, keyed by plan id.
        getPageCache().put(PLANENTITY, SerializationUtils.toJsonString(getPlanCacheMap(planRows)));
    }

    /**
     * 若无共享方案，则隐藏切换单据组件
     */
    private void setVisible() {
        int row = getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(false, "flexnodata");
            this.getView().setVisible(true, "flexdata", PLANENTITY);
        } else {
            this.getView().setVisible(true, "flexnodata");
            this.getView().setVisible(false, "flexdata", PLANENTITY);
        }
    }

    /**
     * 获取当前方案id
     *
     * @return
     */
    private Long getCurPlanId() {
        // Reads the id of the selected card, or of card 0 when none is selected, because
        // getSelectRows falls back to 0; returns null only when there are no cards.
        DynamicObjectCollection collection = getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return null;
        }
        DynamicObject row = collection.get(getSelectRows());
        return row.getLong("id");
    }

    /**
     * 保存数据
     */
    private void save() {
        // Writes the selected card to the sharing plan entity: a plan with id above 0 is loaded
        // and updated, otherwise a new object takes the card's creator and create time. Header
        // fields come from the card columns, and each child collection is refilled from the card
        // rows that have a value, reusing stored entry ids and using the row position as seq.
        DynamicObjectCollection collection = getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return;
        }
        List<DynamicObject> forSaveObjArr = new ArrayList<>(10);
        DynamicObject row = collection.get(getSelectRows());
        Long planId = row.getLong("id");
        /**
         * 共享方案
         */
        DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject(TCEPT_PROJ_SHARPLAN);
        if (!ObjectUtils.isEmpty(planId) && planId > 0L) {
            planObject = BusinessDataServiceHelper.loadSingle(planId, TCEPT_PROJ_SHARPLAN);
        } else {
            planObject.set("creator", row.get("creator"));
            planObject.set("createtime", row.get("createtime"));
        }
        planObject.set(NUMBER, row.get(MAP.get(NUMBER)));
        // The number is parked under saveNomber so afterBindData reselects this plan after the
        // refresh.
        this.getPageCache().put("saveNomber", row.get(MAP.get(NUMBER)).toString());
        planObject.set(NAME, row.get(MAP.get(NAME)));
        planObject.set("modifier", row.get("modifier"));
        planObject.set("modifytime", row.get("modifytime"));
        planObject.set("status", "C");
        planObject.set("enable", 1);
        planObject.set(CREATEORG, row.get(MAP.get(CREATEORG)));

        /**
         * 共享规则范围
         */
        DynamicObjectCollection ruleCol = row.getDynamicObjectCollection(RULEENTITY);
        DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection(RULEENTITY);
        // Clearing before refilling makes the saved child rows exactly the card's non-empty rows.
        // Skipped empty rows still advance seq: rules at positions 0 and 2 are saved with seq 0
        // and 2.
        ruleCollection.clear();
        Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).forEach(index -> {
            DynamicObject rule = ruleCol.get(index);
            if (rule.get(RULE) != null) {
                DynamicObject ruleRow = ruleCollection.addNew();
                ruleRow.set("seq", index);
                // Every saved rule row gets rule type xm.
                ruleRow.set("ruletype", "xm");
                ruleRow.set("id", rule.get("ruleentryid"));
                ruleRow.set(RULE, ((DynamicObject) rule.get(RULE)).get("id"));
            }
        });
        /**
         * 取共享组织范围
         */
        DynamicObjectCollection orgCol = row.getDynamicObjectCollection(ORGENTITY);
        DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection(ORGENTITY);
        orgCollection.clear();
        Stream.iterate(0, i -> i + 1).limit(orgCol.size()).forEach(index -> {
            DynamicObject org = orgCol.get(index);
            if (org.get(ORG) != null) {
                DynamicObject orgRow = orgCollection.addNew();
                orgRow.set("seq", index);
                orgRow.set("id", org.get("orgentryid"));
                orgRow.set(ORG, ((DynamicObject) org.get(ORG)).get("id"));
            }
        });
        /**
         * 共享项目范围
         */
        DynamicObjectCollection prjCol = row.getDynamicObjectCollection(PROJECTENTITY);
        DynamicObjectCollection prjCollection = planObject.getDynamicObjectCollection(PROJECTENTITY);
        prjCollection.clear();
        Stream.iterate(0, i -> i + 1).limit(prjCol.size()).forEach(index -> {
            DynamicObject prj = prjCol.get(index);
            if (prj.get(PROJECT) != null) {
                DynamicObject prjRow = prjCollection.addNew();
                prjRow.set("seq", index);
                prjRow.set("id", prj.get("projectentryid"));
                prjRow.set(PROJECT, ((DynamicObject) prj.get(PROJECT)).get("id"));
            }
        });


        forSaveObjArr.add(planObject);
        OperationResult result = null;

        // The save operation runs in a new transaction of its own; a throwable is logged, marks
        // that transaction for rollback and propagates to the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                result = OperationServiceHelper.executeOperate("save", "tcept_proj_sharplan", forSaveObjArr.toArray(new DynamicObject[forSaveObjArr.size()]),
                        OperateOption.create());
            } catch (Throwable e) {
                LOGGER.error(e);
                h.markRollback();
                throw e;
            }
        }
        if (result != null) {
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                        "SharingPlanPlugin_8", systemType, new Object[0]), 3000);
                // The refresh reloads cards and snapshot; afterBindData then reselects the saved
                // plan by its number.
                this.getView().invokeOperation(REFRESH);
            } else {
                List<OperateErrorInfo> errors = result.getAllErrorInfo();
                List<ValidateResult> vas = result.getValidateResult().getValidateErrors();
                // On failure the operation message, its own errors and every validator error are
                // concatenated into a single notice.
                StringBuilder error = new StringBuilder(result.getMessage());
                for (OperateErrorInfo opError : errors) {
                    error.append(opError.getMessage());
                }
                for (ValidateResult va : vas) {
                    for (OperateErrorInfo operr : va.getAllErrorInfo()) {
                        error.append(operr.getMessage());
                    }
                }
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%1$s",
                        "SharingPlanPlugin_9", systemType, new Object[0]), error));
            }
        }
    }

    /**
     * 列表行切换
     *
     * @param rowIndex
     */
    private void selectListRow(int rowIndex) {
        // An empty list or an index past the end is ignored; with 3 cards, index 3 fails 3 + 1 > 3
        // and nothing happens. Otherwise the card is selected and a selection change from the
        // current card is raised, which runs selectRowsChange.
        CardEntry planCardEntry = this.getControl(PLANENTITY);
        int entryCount = getModel().getEntryRowCount(PLANENTITY);
        if (entryCount == 0 || rowIndex + 1 > entryCount) return;
        int nowRow = getSelectRows();
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }

    /**
     * Returns the first selected card index, or 0 when nothing is selected, so callers that index
     * the card list fall back to the first card.
     */
    private int getSelectRows() {
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl(PLANENTITY);
        int[] ids = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(ids)) {
            rowIndex = ids[0];
        }
        return rowIndex;
    }

    /**
     * Picks the name entry whose localeid equals the current request language; returns null when
     * the value is not a multilingual collection or no entry matches.
     */
    private String getLangValue(Object object) {
        String value = null;
        String lang = RequestContext.get().getLang().toString();
        if (object instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection valueCol = (LocaleDynamicObjectCollection) object;
            Iterator iterator = valueCol.iterator();
            while (iterator.hasNext()) {
                DynamicObject langObj = (DynamicObject) iterator.next();
                String localeid = langObj.getString("localeid");
                String localeName = langObj.getString("name");
                if (lang != null && lang.equals(localeid)) {
                    value = localeName;
                    break;
                }
            }
        }
        return value;
    }

    /**
     * 根据创建组织查询新增的编码
     *
     * @param createorg
     * @return
     */
    private String getCodeRuleNumber(Object createorg) {
        // Builds an unsaved plan with only the creating org set and asks the code-rule service for
        // a number for it, so the number can depend on the creating org.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(TCEPT_PROJ_SHARPLAN);
        dataInfo.set(CREATEORG, createorg);
        ICodeRuleService codeRuleService =
                (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.readNumber(TCEPT_PROJ_SHARPLAN, dataInfo, null);
    }

    /**
     * 方案切换时判断数据是否变更
     *
     * @return change 变更状态
     */
    private boolean checkChangeData(int row) {
        // Compares the card at the given index with its snapshot: number, name and creating org id
        // first, then the rule, org and project id lists. An empty card list reports no change.
        // Example: a card with rules [7] against a snapshot of [7, 8] counts as changed.
        boolean change = false;
        DynamicObjectCollection collection = getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return change;
        }
        // The page-cache snapshot built by getPlanCacheMap is keyed by plan id. A row whose id is
        // not in it, such as a new unsaved row with id 0, always counts as changed. Lists are
        // compared as multisets, so reordered rule, org or project rows are not a change.
        Map<String, Map<String, List<String>>> planCacheMap = SerializationUtils.fromJsonString(this.getPageCache().get(PLANENTITY), Map.class);
        DynamicObject planRow = collection.get(row);
        // Snapshot keys are the plan id as text, matching the keys written by getPlanCacheMap.
        Map<String, List<String>> map = planCacheMap.get(planRow.getString("id"));
        if (null == map) {
            change = true;
        } else {
            // The card side reads the carnumber, carname and carcreateorg columns, in the same
            // order as the snapshot list.
            List<String> planList = Arrays.asList(planRow.getString(MAP.get(NUMBER)), planRow.getString(MAP.get(NAME)), planRow.getString("carcreateorg.id"));
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getString("org.id")));
            List<String> projectList = new ArrayList<>();
            planRow.getDynamicObjectCollection(PROJECTENTITY).forEach(projectRow -> projectList.add(projectRow.getString("project.id")));

            List<String> planCacheList = map.get(PLANENTITY);
            List<String> ruleCacheList = map.get(RULEENTITY);
            List<String> orgCacheList = map.get(ORGENTITY);
            if (!CollectionUtils.isEqualCollection(planList, planCacheList)
                    || !CollectionUtils.isEqualCollection(ruleList, ruleCacheList)
                    || !CollectionUtils.isEqualCollection(orgList, orgCacheList)
                    || !CollectionUtils.isEqualCollection(projectList, map.get(PROJECTENTITY))) {
                change = true;
            }
        }
        return change;
    }


    /**
     * 获取键值对
     *
     * @param rows
     * @return
     */
    private Map<String, Map<String, List<String>>> getPlanCacheMap(DynamicObject[] rows) {
        // Builds, per plan id, the lists that checkChangeData and the CARDSWITCH rollback read:
        // the plan key holds number, name and creating org id, and the rule, org and project keys
        // hold their id lists in entry order. The inner keys equal the entry keys, so the same
        // constants index both sides.
        Map<String, Map<String, List<String>>> planCacheMap = new HashMap();
        Arrays.stream(rows).forEach(planRow -> {
            Map<String, List<String>> planEntityMap = new HashMap();
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            List<String> projectList = new ArrayList<>();
            DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getString("org.id")));
            DynamicObjectCollection projectCol = planRow.getDynamicObjectCollection(PROJECTENTITY);
            projectCol.stream().forEach(projectRow -> projectList.add(projectRow.getString("project.id")));
            planEntityMap.put(PLANENTITY, Arrays.asList(planRow.getString("number"), planRow.getString("name"), planRow.getString("createorg.id")));
            planEntityMap.put(RULEENTITY, ruleList);
            planEntityMap.put(ORGENTITY, orgList);
            planEntityMap.put(PROJECTENTITY, projectList);
            planCacheMap.put(planRow.getString("id"), planEntityMap);
        });
        return planCacheMap;
    }

    /**
     * 权限校验
     */
    private void checkPermission() {
    }


    /**
     * 搜索 立即补位
     */
    private void selectListRowAndPutCache() {
        // Moves focusCardIndex one step through the cached matches and selects that card; at the
        // last match it shows a tip and stays. Example: with two matches and focus -1, the first
        // Enter selects match 0, the second match 1, and the third shows the tip.
        Map<String, Integer> map = SerializationUtils.fromJsonString(this.getPageCache().get("cardIndexs"), Map.class);
        if (!map.isEmpty()) {
            Integer focusCardIndex = Integer.valueOf(this.getPageCache().get("focusCardIndex"));
            if (map.size() - 1 > focusCardIndex) {
                String nextFocusCardIndex = String.valueOf(focusCardIndex + 1);
                selectListRow(map.get(nextFocusCardIndex));
                this.getPageCache().put("focusCardIndex", nextFocusCardIndex);
            } else if (map.size() - 1 == focusCardIndex) {
                getView().showTipNotification(ResManager.loadKDString("已搜索到最后一行。", "SharingPlanPlugin_10", systemType, new Object[0]));
            }
        }
    }

}
