/*
 * List plugin for cost split draft bills. It blocks copy and recalculate unless exactly one row is
 * selected. After an operation it recalculates the selected draft and reports the outcome, or
 * opens the tcept_cost_split_page editor in a new main tab, empty for a new bill or seeded from
 * the selected bill for a copy. Clicking a bill number opens the same editor on that bill,
 * read-only when its status is B or C.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * @Description 成本拆分底稿列表插件
 */
public class CostSplitDraftListPlugin extends AbstractListPlugin  {
    /**
     * Operation key of the recalculate action, checked in both the before and after hooks.
     */
    private static final String RECALCS = "recalcs";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only entity operations carry an operate key; other sources pass through unchanged.
        if (args.getSource() instanceof EntityOperate){
            EntityOperate source = (EntityOperate)args.getSource();
            String operateKey = source.getOperateKey();
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // copynew and recalcs act on a single bill, so zero or several selected rows cancel
            // the operation before it runs.
            if (("copynew".equals(operateKey) || RECALCS.equals(operateKey)) && (selectedRows.size()>1 || selectedRows.size()==0)){
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。","CostSplitDraftListPlugin_0","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (RECALCS.equals(operateKey)){
            // get(0) relies on beforeDoOperation having cancelled recalcs unless exactly one row
            // was selected.
            ListSelectedRow selectedRow = selectedRows.get(0);
            // A null result is reported as missing data, success as a tip, and any other result
            // through the standard operation result display.
            OperationResult operationResult = CostSplitDraftService.reCalcOne(selectedRow.getPrimaryKeyValue(),false);
            if (operationResult == null){
                getView().showErrorNotification(ResManager.loadKDString("操作的数据已不存在。","CostSplitDraftListPlugin_2","taxc-tcept",new Object[0]));
            }else if (operationResult != null && operationResult.isSuccess()){
                getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。","CostSplitDraftListPlugin_3","taxc-tcept",new Object[0]));
            }else {
                getView().showOperationResult(operationResult);
            }
            ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            // The log entry is written whatever the outcome, including a null result, with the
            // list's bill form id and the selected bill number.
            DraftCommonUtils.logOperation(operationResult,formShowParameter.getBillFormId(),ResManager.loadKDString("重新取数","CostSplitDraftListPlugin_4","taxc-tcept",new Object[0]),selectedRow.getBillNo());
            // 刷新数据
            BillList billlist = getControl("billlistap");
            // Reloads the list so it shows the recalculated values.
            billlist.refreshData();
        }else if ("createnew".equals(operateKey)){
            Map<String,Object> customParams = new HashMap<>();
            // Opens the draft page with an empty parameter map, so no bill key is passed.
            PageShowCommon.showForm(ShowType.MainNewTabPage, "tcept_cost_split_page",getView(),customParams,this);
        }else if ("copynew".equals(operateKey) && selectedRows.size()==1){
            FormShowParameter param = new FormShowParameter();
            Map<String,Object> customParams = new HashMap<>();
            // originalbilid carries the source bill's primary key as text, so the new page can
            // copy from it.
            customParams.put("originalbilid",selectedRows.get(0).getPrimaryKeyValue().toString());
            param.setFormId("tcept_cost_split_page");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("billno".equals(args.getFieldName())){
            // Cancelling stops the default bill opening so the custom page is shown instead.
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
            // mainbillpk carries the clicked bill's primary key as text.
            customParams.put("mainbillpk",primaryKeyValue.toString());
            OperationStatus operationStatus;
            String billstate = billListHyperLinkClickEvent.getCurrentRow().getBillStatus();
            // Status B or C opens read-only; any other status, including null, opens for editing.
            if ("B".equals(billstate)||"C".equals(billstate)){
                operationStatus = OperationStatus.VIEW;
            }else{
                operationStatus = OperationStatus.EDIT;
            }
            param.setFormId("tcept_cost_split_page");
            param.setCustomParams(customParams);
            param.setStatus(operationStatus);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }
}
