/*
 * Keeps related data in step with the cost split draft. On delete, beginOperationTransaction first
 * removes the rows of tcept_cost_split_draft_entryentity2 whose business ids match the deleted
 * drafts. endOperationTransaction then notifies DeskServiceMediator: saves are reported by id, and
 * deletes by org, house project, scheme and version.
 */
package kd.taxc.tcept.opplugin.draft;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

public class CostSplitDraftOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These header fields are loaded so the delete notification can read their ids and the
        // version.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("houseproject");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("version");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // The ids of all drafts in the batch are collected so that the dependent rows are
            // removed in one call within the same transaction.
            List<Object> ids = Arrays.stream(dataEntities).map(a -> a.get("id")).collect(Collectors.toList());
            ManualAdjustDetailService.deleteDataByBizids("tcept_cost_split_draft_entryentity2", ids);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long bizId = dataEntity.getLong("id");
                DeskServiceMediator.fireBillChange("tcept_cost_split_draft", bizId);
            }
        } else if ("delete".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // A delete reports the key fields rather than the id. The version is passed as the
                // business cycle.
                long orgId = dataEntity.getLong("org.id");
                long projectId = dataEntity.getLong("houseproject.id");
                long schemeId = dataEntity.getLong("scheme.id");
                String bizCycle = dataEntity.getString("version");
                DeskServiceMediator.fireBillDelete("tcept_cost_split_draft" ,orgId , projectId , schemeId , bizCycle);
            }
        }
    }
}
