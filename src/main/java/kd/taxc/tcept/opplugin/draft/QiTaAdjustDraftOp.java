/*
 * Sends DeskServiceMediator change and delete events for "qita" adjustment draft bills
 * (tcept_qita_draft_bill) at the end of save and delete transactions. A saved bill is reported by
 * its id; a deleted bill is reported by its org, project, scheme and version.
 */
package kd.taxc.tcept.opplugin.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

public class QiTaAdjustDraftOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Ensures org, project, scheme and version are loaded, because the delete branch below
        // reads them from each entity.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("version");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long id = dataEntity.getLong("id");
                DeskServiceMediator.fireBillChange("tcept_qita_draft_bill", id);
            }
        }else if ("delete".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // Each deleted bill is reported by its org, project, scheme and version values
                // rather than by its own primary key.
                long org = dataEntity.getLong("org.id");
                long project = dataEntity.getLong("project.id");
                long scheme = dataEntity.getLong("scheme.id");
                String version = dataEntity.getString("version");
                DeskServiceMediator.fireBillDelete("tcept_qita_draft_bill", org, project, scheme, version);
            }
        }
    }
}
