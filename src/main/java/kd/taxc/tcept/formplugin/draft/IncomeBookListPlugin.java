/*
 * Income worksheet list: after a successful delete it also deletes the adjustment records whose
 * bizid matches a deleted bill, and it sorts the list newest-modified first.
 */
package kd.taxc.tcept.formplugin.draft;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @description 收入底稿列表
 **/
public class IncomeBookListPlugin extends CommonDraftListPlugin{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // Runs only on a successful delete, and only the successful primary keys are used to
        // remove linked tcept_adj_record rows.
        if ("delete".equals(operateKey) && eventArgs.getOperationResult().isSuccess()){
            DeleteServiceHelper.delete("tcept_adj_record", new QFilter[]{new QFilter("bizid", "in", eventArgs.getOperationResult().getSuccessPkIds())});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Overrides the sort so the most recently modified worksheets come first.
        e.setOrderBy("modifytime desc");
    }
}
