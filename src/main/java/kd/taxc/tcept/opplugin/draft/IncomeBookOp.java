/*
 * Notifies DeskServiceMediator when income book records are saved or deleted. Saves are reported
 * by record id. Deletes are reported by org, project, scheme and version, read from the fields
 * that onPreparePropertys loads.
 */
package kd.taxc.tcept.opplugin.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

/**
 * 收入核算账簿插件
 */
public class IncomeBookOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org");
        // Unlike the draft plugins, this bill keys its project as project, not houseproject, and
        // the delete branch reads project.id to match.
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("version");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long bizId = dataEntity.getLong("id");
                DeskServiceMediator.fireBillChange("tcept_income_book", bizId);
            }
        } else if ("delete".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long orgId = dataEntity.getLong("org.id");
                long projectId = dataEntity.getLong("project.id");
                long schemeId = dataEntity.getLong("scheme.id");
                // The version is passed as the business cycle argument of fireBillDelete.
                String bizCycle = dataEntity.getString("version");
                DeskServiceMediator.fireBillDelete("tcept_income_book" ,orgId , projectId , schemeId , bizCycle);
            }
        }
    }


}
