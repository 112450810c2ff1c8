/*
 * List plugin for cost-adjustment drafts. beforeDoOperation cancels copy and recalcs unless
 * exactly one row is selected. afterDoOperation then runs CostAdjustDraftService.reCalc on that
 * row, shows the outcome, logs it and refreshes the list.
 */
package kd.taxc.tcept.formplugin.draft;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

public class CostAdjustDraftListPlugin extends AbstractListPlugin {
	private static final String RECALCS = "recalcs";
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if(RECALCS.equals(operateKey)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
            // beforeDoOperation normally leaves exactly one selected row, so only row 0 is used.
            // This guard covers an empty selection.
            if(selectedRows.size() > 0) {
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                OperationResult operationResult = CostAdjustDraftService.reCalc((Long) listSelectedRow.getPrimaryKeyValue());
                // A null result means the selected bill no longer exists. Any other result shows
                // success or the full operation result.
                if(operationResult == null) {
                	 getView().showErrorNotification(ResManager.loadKDString("操作的数据已不存在。", "CostAdjustDraftListPlugin_2", "taxc-tcept", new Object[0]));
                	 } else if(operationResult != null && operationResult.isSuccess()) {
                         getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "CostAdjustDraftListPlugin_1", "taxc-tcept", new Object[0]));
                     } else {
                         getView().showOperationResult(operationResult);
                     }
                ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
                // The log entry is written for every outcome, including a null result, and the
                // list is refreshed afterwards.
                DraftCommonUtils.logOperation(operationResult, formShowParameter.getBillFormId(), ResManager.loadKDString("重新取数", "CostAdjustDraftListPlugin_3", "taxc-tcept", new Object[0]), listSelectedRow.getBillNo());
                BillList billlist = getControl("billlistap");
                billlist.refreshData();
            }
		}
	}
	
	@Override
	public  void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof EntityOperate) {
            EntityOperate operate = (EntityOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Selecting zero rows or more than one row cancels copy and recalcs. Other operations
            // pass through unchecked.
            if(("copy".equals(operateKey) || RECALCS.equals(operateKey))  && (selectedRows.size() > 1 || selectedRows.size() == 0)) {
            	getView().showTipNotification(ResManager.loadKDString("请选择一条单据。", "CostAdjustDraftListPlugin_0", "taxc-tcept", new Object[0]));
                args.setCancel(true);
            	return;
            }
		}
	}
}
