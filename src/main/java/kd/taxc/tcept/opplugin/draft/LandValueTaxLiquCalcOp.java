/*
 * Keeps land value tax liquidation calculation bills (tcept_liquida_calc) unique and notifies
 * DeskServiceMediator when they change. On save, a validator rejects any bill whose org, scheme,
 * house project and version already appear on another bill. At the start of the delete
 * transaction, entry detail rows tied to the deleted bill ids are removed through
 * ManualAdjustDetailService. At the end of the transaction, saved bills are reported by id and
 * deleted bills by their key fields.
 */
package kd.taxc.tcept.opplugin.draft;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

public class LandValueTaxLiquCalcOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These four fields are read later by the duplicate validator and the delete notification,
        // so they must be loaded on the operation's data entities.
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
            // Collects the primary keys of every bill being deleted, so the detail rows stored
            // under the entry entity name can be removed by business id in the same transaction as
            // the bills.
            List<Object> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.get("id")).collect(Collectors.toList());
            ManualAdjustDetailService.deleteDataByBizids("tcept_liquida_calc_entryentity", ids);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only save runs the duplicate check; every other operation this validator is
                // attached to passes it without any checks.
                if ("save".equals(getOperateKey())) {
                    for(ExtendedDataEntity dataEntity :dataEntities){
                        DynamicObject data = dataEntity.getDataEntity();
                        Object org = data.get("org.id");
                        Object scheme = data.get("scheme.id");
                        Object houseproject = data.get("houseproject.id");
                        String version = data.getString("version");
                        Object billPkId = dataEntity.getBillPkId();
                        QFilter orgFilter = new QFilter("org", "=", org);
                        QFilter projectFilter = new QFilter("houseproject", "=", houseproject);
                        QFilter schemeFilter = new QFilter("scheme", "=", scheme);
                        // Excludes the bill being saved, so re-saving an existing bill does not
                        // match its own stored row and count as a duplicate.
                        QFilter idFilter = new QFilter("id", "!=", billPkId);
                        QFilter versionFilter = new QFilter("version", "=", version);
                        // A match needs all five filters at once, for example the same org, scheme
                        // and project but a different version finds nothing; queryOne returns a
                        // single row or null.
                        DynamicObject draft = QueryServiceHelper.queryOne("tcept_liquida_calc", "version,houseproject.name as project, scheme.name as scheme", new QFilter[]{orgFilter, schemeFilter, projectFilter, idFilter,versionFilter});
                        if(draft!=null){
                            String projectname = draft.getString("project");
                            // The scheme id is cast to Long to look up a display name for the
                            // version; when that lookup yields null, the raw version value is
                            // shown instead.
                            String versionName = SchemaDataService.queryVersionName((Long) scheme, version);
                            versionName = versionName==null ? version : versionName;
                            String message = String.format(ResManager.loadKDString("保存失败：“%1$s”在“%2$s”中已存在数据，请检查。",
                                    "LandValueTaxLiquCalcOp_0", "taxc-tcept", new Object[0]), versionName, projectname);
                            addFatalErrorMessage(dataEntity, message);
                            // Returning after the first duplicate ends the whole validation, so
                            // entities later in the same batch get no check and no message.
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Notifications fire after the transaction: a saved bill is reported by id, while a
        // deleted bill is reported by org, project, scheme and version read from the entity.
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long id = dataEntity.getLong("id");
                DeskServiceMediator.fireBillChange("tcept_liquida_calc", id);
            }
        }else if ("delete".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long org = dataEntity.getLong("org.id");
                long project = dataEntity.getLong("houseproject.id");
                long scheme = dataEntity.getLong("scheme.id");
                String version = dataEntity.getString("version");
                DeskServiceMediator.fireBillDelete("tcept_liquida_calc", org, project,scheme,version);
            }
        }
    }
}
