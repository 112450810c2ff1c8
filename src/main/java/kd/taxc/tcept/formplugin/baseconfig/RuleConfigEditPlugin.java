/*
 * Edit-form plugin for a rule configuration bill. On a new record it picks a default taxpayer org
 * the user may access and fills the fixed cost-item rows; it also limits the project picker to the
 * chosen org. Choosing a project rebuilds the tax-state combo and the mapping rows from the
 * project's swqsytfl value, and changing the org clears the project. Min/max and start/end pairs
 * are rolled back when they are out of order. Before any operation on a new record, a second
 * private rule for the same org and project is refused.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 *@description: 规则配置编辑界面
 **/
public class RuleConfigEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only for the duplicate check in beforeDoOperation.
     */
    private RuleConfigService ruleConfigService = new RuleConfigService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加基础资料的F7记录过滤条件监听
        BasedataEdit project = this.getControl("project");
        // Registering this plugin as the listener routes project F7 lookups to beforeF7Select.
        project.addBeforeF7SelectListener(this);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the context variable isChangingMainOrg is the string true, the default org is left
        // untouched and only the fetch rows are reset.
        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
        if (!"true".equals(isChangingMainOrg)){
            // Candidate orgs are the ones the user has permission for, then filtered down to the
            // ids that tax main data reports as taxpayers.
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
            List<Long> taxpayerOrgIds = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(col.stream().map(item -> item.getLong("id")).collect(Collectors.toList())).getData();
            col = col.stream().filter(item -> taxpayerOrgIds.contains(item.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            Long org = RequestContext.get().getOrgId();
            // OrgCheckUtil picks the default from these candidates, starting from the login org; a
            // null answer leaves org empty.
            Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
            if(orgid!=null) {
                getModel().setValue("org", orgid);
            }
        }
        // Runs in both branches, so every new record gets the three cost-item rows.
        initEntryentityFetch();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The duplicate check runs only for a form opened as new, once its org and project are
        // chosen; edits to an existing record skip it.
        if (status == OperationStatus.ADDNEW && getModel().getValue("org") != null && getModel().getValue("project") != null){

            String ruletype = (String)getModel().getValue("ruletype");
            Long orgId = ((DynamicObject)getModel().getValue("org")).getLong("id");
            Long projectId = ((DynamicObject)getModel().getValue("project")).getLong("id");
            // The lookup always asks about private rules. Only when this record's ruletype is also
            // private does a hit cancel the operation with an error.
            boolean exists = ruleConfigService.isExists(orgId, projectId, "private");
            if ("private".equals(ruletype) && exists){

                this.getView().showErrorNotification(ResManager.loadKDString("当前房地产项目已经存在“自用规则”，不得重复新增。", "RuleConfigEditPlugin_2", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the project field is filtered. With no org chosen, the picker opens with no added
        // conditions.
        if("project".equals(evt.getProperty().getName())){
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (org == null){
                return;
            }
            long orgid =org.getLong("id");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //按主组织、审批状态、分组、启用控制维度
            QFilter orgFilter = new QFilter("taxorg", "=", orgid);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter groupFilter = new QFilter("group.number", "=", "001");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(statusFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(groupFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(enableFilter);
            List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
            qFilters.add(new QFilter("number", "in", "001"));

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, both for the new value here and for the
        // row index in the helpers.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        if ("org".equals(name)){
            // A new org invalidates the chosen project, because projects are picked per org.
            getModel().setValue("project", null);
        }
        // Clearing the project leaves the combo items and mapping rows as they were.
        if ("project".equals(name) && newValue !=null){
            String method = ((DynamicObject) newValue).getString("swqsytfl");
            initTaxStateComboItems(method);
            initEntryentityMap(method);
        }
        // Each min/max pair is checked whichever side changed.
        if ("minarea".equals(name) || "maxarea".equals(name)){
            checkRange(e, "minarea","maxarea");
        }
        if ("mintotalprice".equals(name) || "maxtotalprice".equals(name)){
            checkRange(e, "mintotalprice","maxtotalprice");
        }
        if ("minprice".equals(name) || "maxprice".equals(name)){
            checkRange(e, "minprice","maxprice");
        }
        if ("minplotratio".equals(name) || "maxplotratio".equals(name)){
            checkRange(e, "minplotratio","maxplotratio");
        }
        if ("signingstart".equals(name) || "signingend".equals(name)){
            checkRangeDate(e, "signingstart","signingend");
        }
    }

    /**
     * 撤销修改
     * @param args
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // Writes the old value back into the field that just changed, at the row of the first
        // change, so the other bound keeps its value.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * 校验范围值
     * @param e
     * @param minKey
     * @param maxKey
     */
    private void checkRange(PropertyChangedArgs e, String minKey, String maxKey){
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        BigDecimal min = (BigDecimal)getModel().getValue(minKey, rowIndex);
        BigDecimal max = (BigDecimal)getModel().getValue(maxKey, rowIndex);
        if (min != null && max != null){
            // A pair is rejected only when both bounds are positive and min exceeds max. Min 5
            // with max 3 rolls back; min 5 with max 0, or with either side empty, is accepted.
            if (min.compareTo(max)>0 && min.compareTo(BigDecimal.ZERO)>0 && max.compareTo(BigDecimal.ZERO)>0) {
                rollbackPropertyChange(e);
                this.getView().showErrorNotification(ResManager.loadKDString("数值下限不能大于上限。", "RuleConfigEditPlugin_0", "taxc-tcept", new Object[0]));
            }
        }
    }

    /**
     * 效验起始日期是否大于截止日期
     * @param e
     * @param startKey
     * @param endKey
     */
    private void checkRangeDate(PropertyChangedArgs e, String startKey, String endKey){
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Date start = (Date)getModel().getValue(startKey, rowIndex);
        Date end = (Date)getModel().getValue(endKey, rowIndex);
        if (start != null && end != null){
            // Equal dates pass; a start after the end restores the date that was edited.
            if(start.compareTo(end)>0) {
                rollbackPropertyChange(e);
                this.getView().showErrorNotification(ResManager.loadKDString("日期起不能大于止。", "RuleConfigEditPlugin_1", "taxc-tcept", new Object[0]));
            }
        }
    }

    /**
     * 根据房地产项目维护的税前盈利方法初始化税务状态下拉框
     */
    private void initTaxStateComboItems(String type){
        ComboEdit comboEdit = this.getView().getControl("taxstate");
        // Combo items come from TaxStateEnum for the project's method string.
        comboEdit.setComboItems(TaxStateEnum.getComboItem(type));
    }

    /**
     * 根据房地产项目维护的税前盈利方法初始化包含的税务状态分录
     * method为"0"时3行，否则4行
     */
    private void initEntryentityMap(String method){
        List<ComboItem> comboItem = TaxStateEnum.getComboItem(method);
        IDataModel model = getModel();
        // Existing rows are deleted first so that switching projects does not stack rows. The
        // enum's item list must hold at least that many items, since item i fills row i.
        int rows = "0".equals(method)? 3: 4;
        model.deleteEntryData("entryentitymap");
        model.batchCreateNewEntryRow("entryentitymap", rows);
        for(int i = 0;i < rows; i++){
            this.getModel().setValue("taxstate", comboItem.get(i).getValue(), i);
        }

    }

    /**
     * 初始化提取方式：土地成本，房地产开发成本，房地产开发费用
     */
    private void initEntryentityFetch(){
        // Writes rows 0 to 2 directly, so the fetch entry must already have three rows. Land cost
        // is fetched including tax; the other two are fetched excluding tax.
        this.getModel().setValue("costitemname", ResManager.loadKDString("土地成本", "RuleConfigEditPlugin_3", "taxc-tcept", new Object[0]), 0);
        this.getModel().setValue("costitemname", ResManager.loadKDString("房地产开发成本", "RuleConfigEditPlugin_4", "taxc-tcept", new Object[0]), 1);
        this.getModel().setValue("costitemname", ResManager.loadKDString("房地产开发费用", "RuleConfigEditPlugin_5", "taxc-tcept", new Object[0]), 2);
        this.getModel().setValue("fetchtype", "includingtax", 0);
        this.getModel().setValue("fetchtype", "excludingtax", 1);
        this.getModel().setValue("fetchtype", "excludingtax", 2);
    }
}
