/*
 * Runs a desk form with two tab pages. The scheme page has an org, project, scheme and version
 * tree, and its version nodes drive a list of bill records. The project page has an org and
 * project tree that drives a list of project rows. Both trees are built from "tcept_scheme"
 * entries that have a version code, limited to orgs the user has permission for and to those orgs'
 * projects. Clicking a node stores or reads tree state in the page cache, and the lists are
 * filtered from the node's long number or id. Toolbar operations are checked in beforeDoOperation,
 * which can cancel them, then carried out in afterDoOperation through DeskService. Result maps
 * with "success" and "message" keys become notifications and list refreshes.
 */
package kd.taxc.tcept.formplugin.statistics;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskService;

/**
 * Listens to node clicks on both trees, to tab switches and to hyperlinks on both lists. State
 * that must last between events is kept in the page cache, not in instance fields, apart from the
 * DeskService instance.
 */
public class SchemeMeasureDeskFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, TabSelectListener, HyperLinkClickListener {

    //方案工作台
    private static final String SCHE_ADD = "sche_add";
    /**
     * Operation keys of the scheme page toolbar. SCHE_ADD and SCHE_EDIT are also passed as
     * close-callback action ids, so closedCallBack can tell which opened form was closed.
     */
    private static final String SCHE_DELETE = "sche_delete";
    private static final String SCHE_EDIT = "sche_edit";

    //项目工作台
    public static final String PRO_COPY = "pro_copy";
    /**
     * Operation keys of the project page toolbar. Each one is validated in checkbeforeDoOperation,
     * which takes the key as its type argument.
     */
    public static final String PRO_SUBMIT = "pro_submit";
    public static final String PRO_UNSUBMIT = "pro_unsubmit";
    public static final String PRO_AUDIT = "pro_audit";
    public static final String PRO_UNAUDIT = "pro_unaudit";
    /**
     * The re-fetch operation on the scheme record list. It needs exactly one selected record,
     * checked in checkbeforeDoRecalcs.
     */
    private static final String RECALCS= "recalcs";

    private DeskService deskService = new DeskService();
    /**
     * Used both as the scheme tree's control key and as the tree type argument of
     * refreshSchemeData, buildOrgTree and getTreeNodeList. It is also the prefix of the page-cache
     * key "treeviewap_focus".
     */
    private static String TREE_AP = "treeviewap";
    private static String PRO_TREE_AP = "pro_treeviewap";
    /**
     * Page-cache key holding the id of the scheme tree node last clicked. Both setFilter and
     * refreshSchemeRecordList read it to decide which records to show.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    private static final String SEARCH_TEXT = "searchtext";

    @Override
    public void initialize() {
        // Both trees report clicks to treeNodeClick, which branches on the tree's key. The tab
        // control reports to tabSelected.
        TreeView tree = this.getView().getControl(TREE_AP);
        TreeView proTree = this.getView().getControl(PRO_TREE_AP);
        tree.addTreeNodeClickListener(this);
        proTree.addTreeNodeClickListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

    }

    @Override
    public void registerListener(EventObject evt) {
        // The two search boxes run the same logic, each with its own cache keys, so a search in
        // one tree does not reset the other. The only exception is "_resultlist", which both
        // share.
        Search entitySearch = this.getControl("entitysearchap");
        Search proSearchap = this.getControl("pro_entitysearchap");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getControl(TREE_AP);
        TreeView proTreeView = this.getControl(PRO_TREE_AP);
        // On the first Enter for a given text, the tree is searched. Pressing Enter again with the
        // same text moves to the next match. Example: type "abc" and press Enter, and
        // last_searched becomes "abc", first_searched_abc becomes "true", and searchMember runs.
        // Press Enter again and getLeftOrRight steps with "searchnext". Type "abd" and press
        // Enter, and the "abc" marker and the focus key are dropped before a new search runs.
        entitySearch.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                String last_searched = getPageCache().get("last_searched");
                if (!event.getText().equals(last_searched)) {
                    getPageCache().put("last_searched", event.getText());
                    // Removing the previous text's marker means that going back to that text later
                    // starts a full search again instead of stepping.
                    getPageCache().remove("first_searched_" + last_searched);
                    getPageCache().remove(TREE_AP + "_focus");
                }
                String cachekey = "first_searched_" + event.getText();
                if (!"true".equals(getPageCache().get(cachekey))) {
                    getPageCache().put(cachekey, "true");
                    // The search itself uses the lowercased, trimmed text, while the cache keys
                    // above use the text exactly as typed.
                    SearchUtil.searchMember(event.getText().toLowerCase().trim(), false, view, pageCache, treeView, TREE_AP);
                } else {
                    String[] btns = {"searchbefore", "searchnext"};
                    SearchUtil.getLeftOrRight(getPageCache(), getView(), "searchnext", this.getControl(TREE_AP), btns, TREE_AP);
                }
            } else {
                // An empty search clears the stored result list and only shows a hint. The tree is
                // left as it is.
                getPageCache().put("_resultlist", null);
                getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "SchemeMeasureDeskFormPlugin_0", "taxc-tcept", new Object[0]));
            }
        });
        // Mirrors the scheme search with "pro_"-prefixed cache keys and the step buttons
        // "searchbefore1" and "searchnext1".
        proSearchap.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                String last_searched = getPageCache().get("pro_last_searched");
                if(!event.getText().equals(last_searched)) {
                    getPageCache().put("pro_last_searched", event.getText());
                    getPageCache().remove("pro_first_searched_"+last_searched);
                    getPageCache().remove(PRO_TREE_AP+"_focus");
                }
                String cachekey="pro_first_searched_"+event.getText();
                if(!"true".equals(getPageCache().get(cachekey))) {
                    getPageCache().put(cachekey, "true");
                    SearchUtil.searchMember(event.getText().toLowerCase().trim(), false,view,pageCache,proTreeView, PRO_TREE_AP);
                }
                else {
                    String[] btns = {"searchbefore1","searchnext1"};
                    SearchUtil.getLeftOrRight(getPageCache(),getView(),"searchnext1",this.getControl(PRO_TREE_AP),btns,PRO_TREE_AP);
                }
            } else {
                getPageCache().put("_resultlist", null);
                getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "SchemeMeasureDeskFormPlugin_0", "taxc-tcept",new Object[0]));
            }
        });
        // Clicks on both toolbars reach itemClick, which only handles the two refresh items.
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("pro_toolbarap");
        BillList billlistap = this.getView().getControl("billlistap");
        BillList proBilllistap = this.getView().getControl("pro_billlistap");
        billlistap.addHyperClickListener(this);
        proBilllistap.addHyperClickListener(this);
        // One setFilter method serves both lists and branches on the list's key.
        billlistap.addSetFilterListener(this::setFilter);
        proBilllistap.addSetFilterListener(this::setFilter);
    }

    /**
     * Both trees are built when the form opens, and each selects its default node.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 构建方案树与项目树
        refreshSchemeData(TREE_AP);
        refreshSchemeData(PRO_TREE_AP);
    }

    /**
     * Called each time a list loads its rows. The scheme record list shows rows only for a version
     * node and is ordered by controlseq. The project list is filtered by the project tree's
     * focused node.
     */
    public void setFilter(SetFilterEvent e){
        BillList billList = (BillList)e.getSource();
        String listKey = billList.getKey();
        List<QFilter> qFilters = e.getQFilters();
        if("billlistap".equals(listKey)){
            String current = getPageCache().get(CURRENT_NODE);
            TreeView treeView = this.getControl(TREE_AP);
            TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(), treeView, current);
            // TreeUtils.getTreeNode looks the node up by the cached id, so the filter follows the
            // last clicked scheme tree node, not the focus.
            if("version".equals(treeNode.getType())) {
                // 版本节点的长编码依次为：组织.项目.方案.版本
                String longNumber = treeNode.getLongNumber();
                // The long number of a version node is org.project.scheme.version (a repeated
                // version code is followed by .scheme), so "100.200.300.V1" gives org 100, project
                // 200, scheme 300 and version "V1". A long number with fewer than four segments
                // adds no filter.
                String[] split = longNumber.split("\\.");
                if(split.length>3) {
                    String orgid = split[0];
                    String projectid = split[1];
                    String schemeid = split[2];
                    String version = split[3];
                    //组织
                    Long org = StringUtil.isNotEmpty(orgid)?Long.parseLong(orgid):0L;
                    //项目
                    Long project = StringUtil.isNotEmpty(projectid)?Long.parseLong(projectid):0L;
                    //方案
                    Long scheme = StringUtil.isNotEmpty(schemeid) ? Long.parseLong(schemeid) : 0L;
                    // An empty segment is parsed as 0, so that filter then matches only rows whose
                    // id is 0.
                    QFilter orgFilter = new QFilter("org","=",org);
                    QFilter projectFilter = new QFilter("project","=",project);
                    QFilter schemeFilter = new QFilter("scheme","=",scheme);
                    // The version is compared as text, because the version node id starts with the
                    // scheme entry's version code, not a numeric id.
                    QFilter versionFilter = new QFilter("version","=",version);
                    qFilters.add(orgFilter);
                    qFilters.add(projectFilter);
                    qFilters.add(schemeFilter);
                    qFilters.add(versionFilter);
                }
            }
            else
            {
                // Org, project and scheme nodes show an empty list, because "1 != 1" is never
                // true.
                QFilter noRowsFilter = QFilter.of("1 != 1");
                qFilters.add(noRowsFilter);
            }
            // The order is set for both branches of the scheme record list.
            e.setOrderBy("controlseq asc");
        }
        else if("pro_billlistap".equals(listKey)){
            TreeView treeView = this.getControl(PRO_TREE_AP);
            // The focused node's id is compared with both org and project. One filter then serves
            // either kind of node: an org node with id 100 shows rows whose org or project is 100.
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(focusNode.get("id").toString()))
                    .or(new QFilter("project", "=", Long.parseLong(focusNode.get("id").toString())));
            qFilters.add(qFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // A refresh rebuilds the whole tree, so the default node is selected again and the
        // previous selection is lost.
        if ("refresh".equals(itemKey)) {
            // 刷新的时候要整树刷新，得进行一次树的查询排序结构生成
            refreshSchemeData(TREE_AP);
        }
        if("pro_refresh".equals(itemKey)){
            refreshSchemeData(PRO_TREE_AP);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Rebuilds the scheme tree, which also resets its selection to the default version node.
        refreshSchemeData(TREE_AP);
    }


    /**
     * Clears every node, rebuilds the tree from a new query, then checks the default node through
     * TreeUtils. If no scheme qualifies, the tree stays empty and nothing is checked.
     */
    private void refreshSchemeData(String treeType) {
        TreeView treeView = this.getView().getControl(treeType);
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        TreeNode treeNode = buildOrgTree(view,treeView,cache,treeType);
        if (treeNode != null) {
            checkNode(treeView, cache, treeNode.getId());
        }
    }

    /**
     * @param view
     * @param treeView tree控件
     * @param pageCache
     */
    public TreeNode buildOrgTree(IFormView view, TreeView treeView, IPageCache pageCache, String treeType) {
        // The default node is the first node of the wanted type in list order. That order follows
        // the query, which sorts by version code ascending. An empty list returns null without
        // building anything. A tree type that is neither key still builds the tree but returns
        // null.
        List<TreeNode> nodeList = getTreeNodeList(treeType);
        if (!nodeList.isEmpty()) {
            TreeNode defaultNode = null;
            if(TREE_AP.equals(treeType)){
                Optional<TreeNode> first = nodeList.stream().filter(a -> "version".equals(a.getType())).findFirst();
                defaultNode = first.isPresent() ? first.get() : null;
            }
            else  if(PRO_TREE_AP.equals(treeType)){
                Optional<TreeNode> first = nodeList.stream().filter(a -> "project".equals(a.getType())).findFirst();
                defaultNode = first.isPresent() ? first.get() : null;
            }
            TreeUtils.build(treeView, nodeList, pageCache, false);
            return defaultNode;
        }
        return null;
    }

    /**
     * Turns query rows into a flat list of parent-linked nodes: an org under "0", a project under
     * its org, and, for the scheme tree only, a scheme under its project and a version under its
     * scheme. Example: two rows for scheme 300 (org 100, project 200) with versions V1 and V2 give
     * nodes 100, 200, 300, V1 and V2. The project tree would keep only 100 and 200.
     */
    private List<TreeNode> getTreeNodeList(String treeType) {
        List<TreeNode> nodeList =  new ArrayList<>();
        // Only orgs the user has permission for are queried, and the projects come from those
        // orgs.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()),true);
        List<Long> orgids = col.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        //根据当前授权组织去找关联的项目
        List<Long> projectIds = TaxProjectDataService.queryProjectByOrg(orgids);
        // 未填写版本号的方案不查询
        DynamicObjectCollection collection = QueryServiceHelper.query("tcept_scheme", "id,name,org.id orgid,org.name orgname,project.id projectid,project.name projectname,entryentity.versioncode versioncode, entryentity.versionname versionname",
                new QFilter("status", "=", "C").and("enable", "=", "1").and(QFilter.isNotNull("entryentity.versioncode")).and("org", "in", orgids).and("project", "in", projectIds).toArray(),"entryentity.versioncode asc");
        // The sets keep one org, project and scheme node per id, even though the query returns one
        // row per scheme entry. A project id met again under another org gets no second node, so
        // it stays under the org of its first row.
        HashSet<Object> orgSet = new HashSet<>();
        HashSet<Object> projectSet = new HashSet<>();
        HashSet<Object> schemeSet = new HashSet<>();
        HashSet<Object> versionSet = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            String id = dynamicObject.getString("id");
            String name = dynamicObject.getString("name");
            String orgid = dynamicObject.getString("orgid");
            String orgname = dynamicObject.getString("orgname");
            String projectid = dynamicObject.getString("projectid");
            String projectname = dynamicObject.getString("projectname");
            String versioncode = dynamicObject.getString("versioncode");
            String versionname = dynamicObject.getString("versionname");
            if(!orgSet.contains(orgid)){
                orgSet.add(orgid);
                TreeNode orgNode = new TreeNode();
                orgNode.setParentid("0");
                orgNode.setId(orgid);
                orgNode.setText(orgname);
                orgNode.setType("org");
                nodeList.add(orgNode);
            }
            if(!projectSet.contains(projectid)){
                projectSet.add(projectid);
                TreeNode projectNode = new TreeNode();
                projectNode.setParentid(orgid);
                projectNode.setId(projectid);
                projectNode.setText(projectname);
                projectNode.setType("project");
                nodeList.add(projectNode);
            }
            // Scheme and version nodes belong only to the scheme tree. The project tree stops at
            // projects.
            if (TREE_AP.equals(treeType)) {
                if (!schemeSet.contains(id)) {
                    schemeSet.add(id);
                    TreeNode schemeNode = new TreeNode();
                    schemeNode.setParentid(projectid);
                    schemeNode.setId(id);
                    schemeNode.setText(name);
                    schemeNode.setType("scheme");
                    nodeList.add(schemeNode);
                }
                // Each row adds one version node, because each row is one entry of the scheme.
                TreeNode versionNode = new TreeNode();
                versionNode.setParentid(id);
                // A version code already shown under another scheme takes its scheme id after it,
                // so that two schemes' equal version codes give two different nodes.
                versionNode.setId(versionSet.add(versioncode) ? versioncode : versioncode + "." + id);
                versionNode.setText(versionname);
                versionNode.setType("version");
                nodeList.add(versionNode);
            }
        }
        return nodeList;
    }



    /**
     * Delegates to TreeUtils, which checks the node with the given id in the built tree.
     */
    private void checkNode(TreeView treeView, IPageCache cache, String id) {
        TreeUtils.checkNode(cache, treeView, id);
    }

    /**
     * 树的节点点击的时候，进行单据列表的显示
     * 主要是更具左侧树选中组织或者任务，右侧能够联动显示
     * 节点 ->单据
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // For the scheme tree, only the clicked id is cached and the record list is reloaded from
        // it. For the project tree, the list's filter is replaced directly from the node's type.
        if (evt.getSource() instanceof TreeView) {
            String key = ((TreeView) evt.getSource()).getKey();
            if (TREE_AP.equals(key)) {
                String nodeId = evt.getNodeId().toString();
                IPageCache pageCache = this.getPageCache();
                pageCache.put(CURRENT_NODE, nodeId);
                refreshSchemeRecordList();
            }else if(PRO_TREE_AP.equals(key)){
                String nodeId = evt.getNodeId().toString();
                IPageCache pageCache = this.getPageCache();
                TreeView treeView = this.getControl(PRO_TREE_AP);
                TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
                BillList proBilllistap = this.getControl("pro_billlistap");
                // A node that is neither an org nor a project leaves the filter null, which clears
                // the project list's own filter.
                QFilter filter = null;
                String type = treeNode.getType();
                if("org".equals(type))
                    filter=new QFilter("org","=",Long.parseLong(nodeId));
                if("project".equals(type))
                    filter=new QFilter("project","=",Long.parseLong(nodeId));
                proBilllistap.getFilterParameter().setFilter(filter);
                // The selection is cleared before the refresh, so operations cannot act on rows
                // from the previous node.
                proBilllistap.clearSelection();
                proBilllistap.refresh();
            }
        }

    }

    /**
     * Replaces the record list's filters with four equality filters for the given org, project,
     * scheme and version, then reloads the list. Empty ids become 0, as in setFilter.
     */
    private void loadList(String orgid,String projectid,String schemeid,String version){
        BillList billList = this.getControl("billlistap");
        //组织
        Long org = StringUtil.isNotEmpty(orgid)?Long.parseLong(orgid):0L;
        //项目
        Long project = StringUtil.isNotEmpty(projectid)?Long.parseLong(projectid):0L;
        //方案
        Long scheme = StringUtil.isNotEmpty(schemeid) ? Long.parseLong(schemeid) : 0L;
        QFilter orgFilter = new QFilter("org","=",org);
        QFilter projectFilter = new QFilter("project","=",project);
        QFilter schemeFilter = new QFilter("scheme","=",scheme);
        QFilter versionFilter = new QFilter("version","=",version);
        // The filters of the node clicked before, the always-false one too, give way to this one's.
        billList.getFilterParameter().setFilter(null);
        List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
        // Clearing the list stops filters from earlier clicks from piling up on each reload.
        qFilters.clear();
        qFilters.add(orgFilter);
        qFilters.add(projectFilter);
        qFilters.add(schemeFilter);
        qFilters.add(versionFilter);
        billList.clearSelection();
        billList.refresh();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Calling setCancel(true) cancels the operation. Project page checks cancel inside
        // checkbeforeDoOperation, while scheme page checks return a flag.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            switch (operateKey) {
                case SCHE_DELETE:
                    if (!checkDelBillRecord()) {
                        args.setCancel(true);
                    }
                    break;
                case SCHE_ADD:
                    if (!checkAddBillRecord()) {
                        args.setCancel(true);
                    }
                    break;
                // Every project page key goes through one check method, which is told which
                // operation it is validating.
                case PRO_COPY:
                    checkbeforeDoOperation(args,PRO_COPY);
                    break;
                case PRO_SUBMIT:
                    checkbeforeDoOperation(args,PRO_SUBMIT);
                    break;
                case PRO_UNSUBMIT:
                    checkbeforeDoOperation(args,PRO_UNSUBMIT);
                    break;
                case PRO_AUDIT:
                    checkbeforeDoOperation(args,PRO_AUDIT);
                    break;
                case PRO_UNAUDIT:
                    checkbeforeDoOperation(args,PRO_UNAUDIT);
                    break;
                case RECALCS:
                    if(!checkbeforeDoRecalcs())
                        args.setCancel(true);
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Accepts exactly one selected record. Zero or several selected rows show one hint and return
     * false.
     */
    private boolean checkbeforeDoRecalcs() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        if (selectedRows.size() == 0 || selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条单据。", "SchemeMeasureDeskFormPlugin_18", "taxc-tcept", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Checks run in order, and the first failure shows one hint and cancels. At least one row must
     * be selected. A copy then needs exactly one row with nothing to calculate. Submit, unsubmit,
     * audit and unaudit need every row to have its worksheets edited and to be in the required
     * status.
     */
    public void checkbeforeDoOperation(BeforeDoOperationEventArgs args,String type) {
        BillList proBilllist = this.getControl("pro_billlistap");
        ListSelectedRowCollection selectedRows = proBilllist.getSelectedRows();
        if(selectedRows.size()<1){
            getView().showTipNotification(ResManager.loadKDString("请至少勾选一条数据。", "SchemeMeasureDeskFormPlugin_1", "taxc-tcept", new Object[0]));
            args.setCancel(true);
            return;
        }
        if(PRO_COPY.equals(type)) {
            if (selectedRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能复制一条方案数据。", "SchemeMeasureDeskFormPlugin_2", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Whether calculation is still needed is looked up by the row's bill number.
            boolean existNeedCalc = deskService.existNeedCalc(selectedRows.get(0).getBillNo());
            if (existNeedCalc) {
                getView().showTipNotification(ResManager.loadKDString("只能复制单据的“计算状态”为无需计算的方案。", "SchemeMeasureDeskFormPlugin_3", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if(PRO_SUBMIT.equals(type) || PRO_UNSUBMIT.equals(type) || PRO_AUDIT.equals(type) || PRO_UNAUDIT.equals(type)){
            // anyMatch stops at the first row whose bill number has an unedited worksheet.
            boolean anyMatch = selectedRows.stream().anyMatch(s -> deskService.existNoEdit(s.getBillNo()));
            if (anyMatch) {
                getView().showTipNotification(ResManager.loadKDString("存在未编制的底稿，请检查。", "SchemeMeasureDeskFormPlugin_4", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Every selected row must have the given bill status. Submit needs "A", unsubmit and
            // audit need "B", and unaudit needs "C". Example: submitting one "A" row and one "B"
            // row fails, because allMatch is false. An empty selection never reaches this point.
            BiPredicate<ListSelectedRowCollection,String> predicate=(rows, status)-> rows.stream().allMatch(s->s.getBillStatus().equals(status));
            if(PRO_SUBMIT.equals(type) && !predicate.test(selectedRows,"A")){
                getView().showTipNotification(ResManager.loadKDString("只有暂存的数据才能提交。", "SchemeMeasureDeskFormPlugin_5", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
            if(PRO_UNSUBMIT.equals(type) && !predicate.test(selectedRows,"B")){
                getView().showTipNotification(ResManager.loadKDString("只有已提交的数据才能撤销。", "SchemeMeasureDeskFormPlugin_6", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
            if(PRO_AUDIT.equals(type) && !predicate.test(selectedRows,"B")){
                getView().showTipNotification(ResManager.loadKDString("只有已提交的数据才能审核。", "SchemeMeasureDeskFormPlugin_7", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
            if(PRO_UNAUDIT.equals(type) && !predicate.test(selectedRows,"C")){
                getView().showTipNotification(ResManager.loadKDString("只有已审核的数据才能反审核。", "SchemeMeasureDeskFormPlugin_8", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * A new bill may be added only on exactly one selected record whose bill number "cbillno" is
     * still empty, meaning the record has no bill yet. The record is loaded again from
     * "tcept_desk_bill_record" instead of being read from the list row.
     */
    private boolean checkAddBillRecord() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        if (selectedRows.size() == 1) {
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
            String cbillno = dynamicObject.getString("cbillno");
            if(StringUtil.isNotEmpty(cbillno)){
                getView().showErrorNotification(ResManager.loadKDString("请选择“单据编号”为空的行次新增。", "SchemeMeasureDeskFormPlugin_10", "taxc-tcept", new Object[0]));
                return false;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据为空的单据。", "SchemeMeasureDeskFormPlugin_9", "taxc-tcept", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * The selection must be non-empty, and the first selected record must already have a bill
     * number. If any selected record has billstate "B" or "C", the delete is refused.
     */
    private boolean checkDelBillRecord() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请重新选择一条单据。", "SchemeMeasureDeskFormPlugin_11", "taxc-tcept", new Object[0]));
            return false;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
        String cbillno = dynamicObject.getString("cbillno");
        if(StringUtil.isEmpty(cbillno)){
            getView().showTipNotification(ResManager.loadKDString("请重新选择一条单据。", "SchemeMeasureDeskFormPlugin_11", "taxc-tcept", new Object[0]));
            return false;
        }
        //判断单据是否已提交或已审核
        QFilter statusFilter = new QFilter("billstate","=","B");
        statusFilter.or("billstate","=","C");
        QFilter selectedFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        boolean exists = QueryServiceHelper.exists("tcept_desk_bill_record",new QFilter[]{statusFilter,selectedFilter});
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("只能删除“暂存”的单据。", "SchemeMeasureDeskFormPlugin_12", "taxc-tcept", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs the action of an operation that passed beforeDoOperation. Keys without a case do
        // nothing.
        switch (operateKey) {
            case SCHE_ADD:
                addBill();
                break;
            case SCHE_DELETE:
                // Delete only asks for confirmation here, using the selected row count in the
                // message. The records are removed in confirmCallBack after the user picks Yes.
                ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
                showConfirmTips(SCHE_DELETE,
                        String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "SchemeMeasureDeskFormPlugin_13", "taxc-tcept", new Object[0]), selectedRows.size()),
                        "");
                break;
            case PRO_COPY:
                // Only the first selected id is copied, and the copy check already required
                // exactly one row.
                getMapConsumer(PRO_COPY).accept(deskService.copySuite(getProjectIds().get(0)));
                break;
            case PRO_SUBMIT:
                // Each project status operation passes all selected primary keys at once.
                // getMapConsumer then refreshes the list and reports the result.
                getMapConsumer(PRO_SUBMIT).accept(deskService.submitSuite(getProjectIds()));
                break;
            case PRO_UNSUBMIT:
                getMapConsumer(PRO_UNSUBMIT).accept(deskService.unsubmitSuite(getProjectIds()));
                break;
            case PRO_AUDIT:
                getMapConsumer(PRO_AUDIT).accept(deskService.auditSuite(getProjectIds()));
                break;
            case PRO_UNAUDIT:
                getMapConsumer(PRO_UNAUDIT).accept(deskService.unauditSuite(getProjectIds()));
                break;
            case RECALCS:
                ListSelectedRowCollection selectedRows1 = getSchemeRecordListSelectedRows();
                Object primaryKeyValue = selectedRows1.get(0).getPrimaryKeyValue();
                // The result is a map. A true "success" shows success and reloads the records.
                // Otherwise a "code" of "-2" is shown as a tip and any other failure as an error,
                // each using "message" or a default text.
                Map<String, Object> objectMap = deskService.reCalcOne(primaryKeyValue,this.getView().getFormShowParameter().getFormId(),"recalcs");
                if(Boolean.TRUE.equals(objectMap.getOrDefault("success", false))){
                    getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "SchemeMeasureDeskFormPlugin_20", "taxc-tcept", new Object[0]));
                    refreshSchemeRecordList();
                }
                else {
                    if("-2".equals(objectMap.get("code"))){
                        getView().showTipNotification((String) objectMap.getOrDefault("message",ResManager.loadKDString("重新取数失败。", "SchemeMeasureDeskFormPlugin_21", "taxc-tcept", new Object[0])));
                    }else {
                        getView().showErrorNotification((String) objectMap.getOrDefault("message",ResManager.loadKDString("重新取数失败。", "SchemeMeasureDeskFormPlugin_21", "taxc-tcept", new Object[0])));
                    }
                }
                break;
        }
    }

    /**
     * Builds the handler for a project operation's result map. On success it refreshes the project
     * list, and after a copy it first rebuilds the project tree. On failure it refreshes the list
     * and shows the map's "message" as an error.
     */
    public Consumer<Map<String, Object>> getMapConsumer(String type) {
        return map -> {
            if((Boolean)map.get("success")){
                if(type.equals(PRO_COPY))
                    refreshSchemeData(PRO_TREE_AP);
                refreshProBillList();
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SchemeMeasureDeskFormPlugin_14", "taxc-tcept", new Object[0]));
            }
            else {
                refreshProBillList();
                getView().showErrorNotification((String) map.get("message"));
            }
        };
    }

    /**
     * The project list's row primary keys are cast to Long, since DeskService's suite methods take
     * project desk ids of that type.
     */
    private List<Long> getProjectIds() {
        BillList proBillList = this.getControl("pro_billlistap");
        ListSelectedRowCollection listSelectedRows = proBillList.getSelectedRows();
        return listSelectedRows.stream().map(s -> (Long)s.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private ListSelectedRowCollection getSchemeRecordListSelectedRows() {
        BillList billList = this.getControl("billlistap");
        return billList.getSelectedRows();
    }

    /**
     * Opens the bill form for the first selected record in add-new mode. When that form closes,
     * the SCHE_ADD callback reloads the record list.
     */
    private void addBill() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        FormShowParameter showParameterById = getShowParameterById(selectedRows.get(0).getPrimaryKeyValue(), SCHE_ADD,false);
        this.getView().showForm(showParameterById);
    }



    /**
     * Only a Yes on the delete confirmation deletes anything. The selection is read again at this
     * point, and a failed deleteMulti shows nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (SCHE_DELETE.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
            Map<String, Object> objectMap = deskService.deleteMulti(selectedRows.getPrimaryKeyValues());
            if(Boolean.TRUE.equals(objectMap.getOrDefault("success", false))){
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SchemeMeasureDeskFormPlugin_14", "taxc-tcept", new Object[0]));
                refreshSchemeRecordList();
            }
        }
    }

    /**
     * Clears the selection, so rows acted on are not left checked after the reload.
     */
    public void refreshProBillList(){
        BillList proBilllistap = this.getControl("pro_billlistap");
        proBilllistap.clearSelection();
        proBilllistap.refresh();
    }

    /**
     * Shows an OK/Cancel delete confirmation with custom captions for Cancel and Yes. The key
     * becomes the callback id that confirmCallBack matches, and customvalue is passed through to
     * it.
     */
    private void showConfirmTips(String key, String msg, String customvalue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SchemeMeasureDeskFormPlugin_16", "taxc-tcept", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "SchemeMeasureDeskFormPlugin_17", "taxc-tcept", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps, customvalue);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A bill form opened from the desk has closed, so the record list is reloaded to pick up
        // new bill numbers or states.
        if (e.getActionId().equals(SCHE_ADD) || e.getActionId().equals(SCHE_DELETE) || e.getActionId().equals(SCHE_EDIT)) {
            refreshSchemeRecordList();
        }
    }

    /**
     * Reloads the record list for the cached node, using the same long-number rule as setFilter
     * but pushing the filters through loadList. A non-version node gets the never-true filter. A
     * version long number with fewer than four segments changes nothing.
     */
    private void refreshSchemeRecordList() {
        String current = getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(TREE_AP);
        TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(), treeView, current);
        BillList billList = this.getControl("billlistap");
        if("version".equals(treeNode.getType())) {
            String longNumber = treeNode.getLongNumber();
            String[] split = longNumber.split("\\.");
            if(split.length>3) {
                String orgid = split[0];
                String projectid = split[1];
                String schemeid = split[2];
                String version = split[3];
                loadList(orgid,projectid,schemeid,version);
            }
        }
        else
        {
            billList.getFilterParameter().setFilter(QFilter.of("1 != 1"));
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab source = (Tab) tabSelectEvent.getSource();
        String key = source.getKey();
        String tabPageKey = tabSelectEvent.getTabKey();
        // Switching pages rebuilds that page's tree, so it shows current schemes and starts again
        // at its default node.
        if(tabPageKey.equals("schemedesk"))
            refreshSchemeData(TREE_AP);
        if(tabPageKey.equals("projectdesk"))
            refreshSchemeData(PRO_TREE_AP);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtil.isNotEmpty(fieldName)) {
            // A "cbillno" link opens the record's bill, in view mode when billstate is "B" or "C"
            // and in edit mode otherwise. The SCHE_EDIT callback reloads the list when the bill
            // closes.
            if ("cbillno".equals(fieldName)) {
                BillList list = (BillList) args.getSource();
                ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                FormShowParameter showParameterById = getShowParameterById(primaryKeyValue, SCHE_EDIT,true);
                this.getView().showForm(showParameterById);
            }
            // A "billno" link treats the row key as a project desk id and opens that desk's scheme
            // in view mode on a new main tab.
            if ("billno".equals(fieldName)) {
                BillList list = (BillList) args.getSource();
                ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
                Long primaryKeyValue = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject projectDesk = deskService.getProjectDesk(primaryKeyValue);
                long schemeId = projectDesk.getDynamicObject("scheme").getLong("id");
                BillShowParameter billShowParameter = new BillShowParameter();
                Map<String,Object> customParams = new HashMap<>();
                billShowParameter.setCustomParams(customParams);
                billShowParameter.setPkId(schemeId);
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setFormId("tcept_scheme");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
            }
        }
    }

    /**
     * Loads the desk record and asks the service registered for its billmetanumber which form to
     * open. The parameter carries org, project, scheme, version and fromDesk, plus mainbillpk when
     * billid is non-zero. Example: a hyperlink on a record with billstate "B" and billid 500 opens
     * in VIEW mode with mainbillpk 500. A non-hyperlink call always uses ADDNEW.
     */
    public FormShowParameter getShowParameterById(Object primaryKeyValue, String closeActionID,boolean hyperLink) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
        String billmetanumber = dynamicObject.getString("billmetanumber");
        IDeskMeasureService service = deskService.getBillService(billmetanumber);
        String formNumber = service.getFormNumber();
        Map<String, Object> customParams = new HashMap<>();
        Long billid = dynamicObject.getLong("billid");
        String billstate = dynamicObject.getString("billstate");
        if (billid != null && billid != 0) {
            customParams.put("mainbillpk", billid);
        }
        OperationStatus operationStatus;
        if(hyperLink) {
            if ("B".equals(billstate) || "C".equals(billstate)) {
                operationStatus = OperationStatus.VIEW;
            } else
                operationStatus = OperationStatus.EDIT;
        }
        else {
            operationStatus = OperationStatus.ADDNEW;
        }
        customParams.put("org",dynamicObject.getString("org.id"));
        customParams.put("project",dynamicObject.getString("project.id"));
        customParams.put("scheme",dynamicObject.getString("scheme.id"));
        customParams.put("version",dynamicObject.getString("version"));
        customParams.put("fromDesk", Boolean.TRUE);
        // When the service's form is the record's own bill form, a bill parameter opens bill
        // billid. Otherwise a plain form parameter is used with no primary key. Both close with
        // closeActionID.
        if (Objects.equals(formNumber, billmetanumber)) {
            FormShowParameter formShowParameter = showBill(ShowType.MainNewTabPage, formNumber, billid, getView(), customParams, operationStatus);
            CloseCallBack closeCallBack = new CloseCallBack(this, closeActionID);
            formShowParameter.setCloseCallBack(closeCallBack);
            return formShowParameter;
        } else {
            FormShowParameter formShowParameter = createShowParameter(operationStatus, ShowType.MainNewTabPage, null, formNumber, customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this, closeActionID);
            formShowParameter.setCloseCallBack(closeCallBack);
            return formShowParameter;
        }
    }


    /**
     * Builds a bill parameter and returns it; the caller shows it. A null customParams becomes an
     * empty map.
     */
    public FormShowParameter showBill(ShowType showType, String formId, Long pkId, IFormView view, Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter billShowParameter = new BillShowParameter();
        if (customParams == null) {
            billShowParameter.setCustomParams(new HashMap<>());
        } else {
            billShowParameter.setCustomParams(customParams);
        }
        // A null or 0 pkId leaves the primary key unset, so the form opens without loading a bill.
        if (pkId != null && pkId != 0) {
            billShowParameter.setPkId(pkId);
        }
        billShowParameter.setStatus(status);
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(showType);
        return billShowParameter;
    }

    /**
     * Builds a plain form parameter. A "customCaption" entry becomes the caption, and styleCss
     * applies only to Modal. The caller here passes MainNewTabPage and null, so only the caption
     * rule can apply.
     */
    private FormShowParameter createShowParameter(OperationStatus operationStatus, ShowType showType, StyleCss styleCss, String formid, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formid);
        if (customParams == null) {
            param.setCustomParams(new HashMap<>());
        } else {
            param.setCustomParams(customParams);
        }
        if (customParams != null && customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(showType);
        if (showType == ShowType.Modal && styleCss != null) {
            param.getOpenStyle().setInlineStyleCss(styleCss);
        }
        param.setStatus(operationStatus);
        return param;
    }




}
