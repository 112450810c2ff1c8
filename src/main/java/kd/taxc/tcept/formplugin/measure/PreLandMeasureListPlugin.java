/*
 * Adds a single-row recalculation action and a newest-first sort to a draft list. Before the
 * recalcs operation runs, beforeDoOperation cancels it unless exactly one row is selected.
 * Afterwards, afterDoOperation passes that row's primary key to PreLandMeasureService.reCalc,
 * reports the outcome, writes an operation log entry and reloads the list control. setFilter
 * orders rows by modification time, latest first.
 */
package kd.taxc.tcept.formplugin.measure;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.taxc.tcept.business.measure.PreLandMeasureService;
import kd.taxc.tcept.common.utils.DraftCommonUtils;
import kd.taxc.tcept.formplugin.draft.CommonDraftListPlugin;

public class PreLandMeasureListPlugin  extends CommonDraftListPlugin {

	private static final String RECALCS = "recalcs";
	/**
	 * One service instance per plugin instance, used only by the recalcs branch of
	 * afterDoOperation.
	 */
	PreLandMeasureService preLandMeasureService=new PreLandMeasureService();
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (RECALCS.equals(operateKey)) {
        	int size = args.getListSelectedData().size();
        	// Zero rows and two or more rows both cancel, so afterDoOperation can treat index 0 as
        	// the only selection.
        	if(size<=0 || size>1) {
        		getView().showTipNotification(ResManager.loadKDString("请选择一条要重新计算的数据。", "PreLandMeasureListPlugin_1", "taxc-tcept", new Object[0]));
        		args.setCancel(true);
        		return;
        	}
        }
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (RECALCS.equals(operateKey)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			// 批量选中id
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// The guard in beforeDoOperation normally leaves exactly one key here. The cast
			// requires the list's primary key to be a Long.
			if (primaryKeyValues.length > 0) {
				OperationResult operationResult = preLandMeasureService.reCalc((Long)primaryKeyValues[0]);
				// A null result is reported as the record no longer existing. A failed result
				// shows its detailed messages through showOperationResult.
				if (operationResult == null) {
					getView().showErrorNotification(ResManager.loadKDString("操作的数据已不存在。", "PreLandMeasureListPlugin_3", "taxc-tcept", new Object[0]));
                } else if (operationResult != null && operationResult.isSuccess()) {
                	getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "PreLandMeasureListPlugin_4", "taxc-tcept", new Object[0]));
                } else {
                	getView().showOperationResult(operationResult);
                }
				ListSelectedRow selectedRow = selectedRows.get(0);
				ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
				// The log is written for every outcome, including a null result, and uses the bill
				// number of the recalculated row.
				DraftCommonUtils.logOperation(operationResult , formShowParameter.getBillFormId(),ResManager.loadKDString("重新取数", "PreLandMeasureListPlugin_5", "taxc-tcept", new Object[0]) , selectedRow.getBillNo());
				BillList billlist = this.getControl("billlistap");
				billlist.refreshData();
			}
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		e.setOrderBy("modifytime desc");
	}
	

}
