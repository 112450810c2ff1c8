/*
 * Runs the scheme audit step inside the operation transaction. onPreparePropertys declares the
 * header fields and version entry fields to load. beginOperationTransaction hands the audited
 * schemes to SchemaDataService.syncCreateBill, and other operation keys pass through with no extra
 * work.
 */
package kd.taxc.tcept.opplugin.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tcept.business.basedata.SchemaDataService;

/**
 * 方案维护
 */
public class TceptSchemeOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(TceptSchemeOp.class);
    private SchemaDataService schemaDataService = new SchemaDataService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are loaded onto the entities passed to later events, including each version
        // row's code and name from entryentity.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("clearperiod");
        e.getFieldKeys().add("sameclearofcost");
        e.getFieldKeys().add("deductbycost");
        e.getFieldKeys().add("reshareofunclear");
        e.getFieldKeys().add("entryentity.versioncode");
        e.getFieldKeys().add("entryentity.versionname");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the audit key triggers the sync. It runs at the start of the transaction, before
        // the operation's own work is committed.
        if ("audit".equals(operationKey)) {
            try {
                schemaDataService.syncCreateBill(dataEntities);
            } catch (Exception ex) {
                // The cause is logged in full, while the user sees only a generic audit failure
                // message. Throwing here stops the audit operation.
                logger.error(ex);
                throw new KDBizException(ResManager.loadKDString("方案审核异常。", "TceptSchemeOp_0", "taxc-tcept", new Object[0]));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }
}
