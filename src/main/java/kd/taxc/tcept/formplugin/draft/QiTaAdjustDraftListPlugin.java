/*
 * Drives the list view of "other adjustment" drafts, extending the shared draft list behaviour.
 * When the filter panel is built, the organisation filter defaults to an organisation picked from
 * the user's permitted ones. A recalculation may only start when exactly one row is selected. Once
 * it runs, the service result decides which notification appears, the action is logged against the
 * row's bill number and the list is refreshed. The new-record button and bill hyperlinks both open
 * the draft form in a new main tab, and the list is sorted newest-modified first.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 其他调整草稿列表
 */
public class QiTaAdjustDraftListPlugin extends CommonDraftListPlugin {
    
    /**
     * Operate key for re-fetching the draft's data; both the pre-check and the post-operation
     * handler match on it.
     */
    private static final String RECALCS = "recalcs";
    
    private QiTaAdjustDraftService qiTaAdjDraftService = new QiTaAdjustDraftService();
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        // Collects the organisations the user may see so that the default chosen below is one of
        // them, starting from the current request's organisation.
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        List<Long> hasPermOrgList = OrgCheckUtil.hasPermOrgList(hasPermOrgs);
        Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(),RequestContext.get().getOrgId(),hasPermOrgList);
        for (FilterColumn column : filterColumnList) {
            // Only the "org.id" filter column gets a default. If no organisation could be chosen,
            // the filter keeps its own defaults.
            if ("org.id".equals(column.getFieldName())&&orgid != null) {
                    column.setDefaultValues(new Object[] {String.valueOf(orgid)});
            }
        }
    }
    
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof EntityOperate) {
            EntityOperate operate = (EntityOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Cancels the operation for zero rows or for two or more rows, since the recalculation
            // handler only processes one row.
            if (RECALCS.equals(operateKey) && (selectedRows.size() > 1 || selectedRows.size() == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。", "QiTaAdjustDraftListPlugin_0", "taxc-tcept", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }
    
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // The selection is read for every operation, but only the recalcs branch uses it.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // For the new-record button, the draft form opens with empty custom params and no
        // "mainbillpk", so it starts without a loaded record.
        if ("tblnew".equals(operateKey)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tcept_qita_adjust_draft");
            param.setCustomParams(new HashMap<>());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } else if (RECALCS.equals(operateKey) && primaryKeyValues.length > 0) {// 重新取数
            // Recalculates only the first selected row, which the pre-operation check makes the
            // only row. A null result is treated as the record no longer existing.
            OperationResult operationResult = qiTaAdjDraftService.doRecalc((Long) primaryKeyValues[0]);
            if (operationResult == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作的数据已不存在。", "QiTaAdjustDraftListPlugin_2", "taxc-tcept"));
            } else if(null!=operationResult&&operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "QiTaAdjustDraftListPlugin_3", "taxc-tcept"));
            } else {
                this.getView().showOperationResult(operationResult);
            }
            // The first selected row's bill number is attached to the operation log entry, under
            // this list's bill form id.
            ListSelectedRow selectedRow = selectedRows.get(0);
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            DraftCommonUtils.logOperation(operationResult, formShowParameter.getBillFormId(), ResManager.loadKDString("重新取数", "QiTaAdjustDraftListPlugin_4", "taxc-tcept"), selectedRow.getBillNo());
            BillList billlist = this.getControl("billlistap");
            // Reloads the list so the recalculated values show without a manual refresh.
            billlist.refreshData();
        }
    }
    
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling so that only the custom form below opens.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcept_qita_adjust_draft");
        Map<String, Object> customParams = new HashMap<>(16);
        // The focused row's primary key goes in as "mainbillpk", so the form opens that existing
        // draft in EDIT status instead of a new one.
        customParams.put("mainbillpk", pkId);
        param.setCustomParams(customParams);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }
    
    public void setFilter(SetFilterEvent e) {
        // Orders the list by modification time, most recent first.
        e.setOrderBy("modifytime desc");
    }
}
