/*
 * List plugin for land value tax liquidation that handles the recalculation operation. Before the
 * operation runs, it cancels unless exactly one row is selected. After the operation, it passes
 * the first selected key to the service, shows a message based on the result, logs the action and
 * reloads the list.
 */
package kd.taxc.tcept.formplugin.measure;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tcept.business.measure.LandValueTaxLiquCalcService;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * @desc: 土地增值税清算
 */
public class LandValueTaxLiquCalcListPlugin extends AbstractListPlugin {

    /**
     * Operation key checked in both hooks; other operations pass through unchanged.
     */
    private static final String RECALCS = "recalcs";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (RECALCS.equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Zero or several selected rows cancel the operation, so the recalculation below works
            // on a single record.
            if (selectedRows.size() > 1 || selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。",
                        "LandValueTaxLiquCalcListPlugin_0", "taxc-tcept", new Object[]{}));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult;
        String operateKey = args.getOperateKey();
        if (RECALCS.equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // Guards against an empty selection, since only the first key is used.
            if (pks.length > 0) {//重新取数，给出提示信息
                // The primary key is cast to Long, so keys of another type would fail here.
                operationResult = LandValueTaxLiquCalcService.reCalc((Long) pks[0]);
                // A null result is reported as the record no longer existing.
                if (operationResult == null) {
                    getView().showErrorNotification(ResManager.loadKDString("操作的数据已不存在。", "LandValueTaxLiquCalcListPlugin_2", "taxc-tcept", new Object[]{}));
                } else if (operationResult != null && operationResult.isSuccess()) {
                    getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。",
                            "LandValueTaxLiquCalcListPlugin_3", "taxc-tcept", new Object[]{}));
                } else {
                    // A non-successful result is shown in full so its details stay visible.
                    getView().showOperationResult(operationResult);
                }
                // 记录日志
                ListSelectedRow selectedRow = selectedRows.get(0);
                ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
                // The log entry uses the list's bill form id and the selected row's bill number,
                // and is written whatever the result, null included.
                DraftCommonUtils.logOperation(operationResult, showParameter.getBillFormId(), ResManager.loadKDString("重新取数", "LandValueTaxLiquCalcListPlugin_4", "taxc-tcept", new Object[]{}), selectedRow.getBillNo());
                BillList billlist = getControl("billlistap");
                // Reloads the list so the recalculated values show.
                billlist.refreshData();
            }
        }
    }
}
