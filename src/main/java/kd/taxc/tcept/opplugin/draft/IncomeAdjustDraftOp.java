/*
 * Validates and announces saves and deletes of the income adjustment draft. On save, each draft is
 * first checked against other drafts with the same org, scheme, house project and version. Only a
 * draft with no such duplicate has its entryentity1 rows checked. endOperationTransaction then
 * notifies DeskServiceMediator, reporting saves by id and deletes by the key fields.
 */
package kd.taxc.tcept.opplugin.draft;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;

public class IncomeAdjustDraftOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("houseproject");
		e.getFieldKeys().add("scheme");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("entryentity1");
		// entryentity1 and its stxscosttotal column are loaded for the row check in the validator.
		e.getFieldKeys().add("entryentity1.stxscosttotal");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		AbstractValidator abstractValidator = new AbstractValidator() {
			@Override
			public void validate() {
				// Only save is validated; every other key returns without messages.
				if (!"save".equals(this.getOperateKey())) {
					return;
				}
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject bill = dataEntity.getDataEntity();
					Object org = bill.get("org.id");
					Object bizScheme = bill.get("scheme.id");
					Object project = bill.get("houseproject.id");
					String version = bill.getString("version");
					Object id = dataEntity.getBillPkId();
					QFilter qf_org = new QFilter("org", "=", org);
					QFilter qf_project = new QFilter("houseproject", "=", project);
					QFilter qf_bizScheme = new QFilter("scheme", "=", bizScheme);
					// The != filter on the draft's own id stops a re-save of an existing draft
					// from matching itself.
					QFilter qf_id = new QFilter("id", "!=", id);
					QFilter qf_version = new QFilter("version", "=", version);
					// At most one draft may exist per org, scheme, house project and version. A
					// duplicate skips the row checks of this draft.
					DynamicObject one = QueryServiceHelper.queryOne("tcept_inco_adj_draft", "version,houseproject.name as project, scheme.name as scheme", new QFilter[] { qf_org, qf_bizScheme, qf_project, qf_id, qf_version });
					if (one != null) {
						String projectname = one.getString("project");
						// The message uses the version's display name for the scheme. It falls
						// back to the stored version code when the lookup returns null.
						String versionName = SchemaDataService.queryVersionName((Long) bizScheme, version);
						if (versionName == null) {
							versionName = version;
						}
						String message = String.format(ResManager.loadKDString("保存失败：“%1$s”在“%2$s”中已存在数据，请检查。", "IncomeAdjustDraftOp_0", "taxc-tcept", new Object[0]), versionName, projectname);
						addFatalErrorMessage(dataEntity, message);
						continue;
					}

					DynamicObjectCollection stxsEntry = bill.getDynamicObjectCollection("entryentity1");
					// A row with a nonzero total needs a nonzero tax-exclusive cost and a cost
					// item type. Example: total 113 with tax-exclusive 0 fails. Total 113 with
					// tax-exclusive 100 and a type set passes. Rows with a total of 0 or null are
					// not checked.
					for (DynamicObject entryRow : stxsEntry) {
						// 视同销售成本
						if (entryRow.getBigDecimal("stxscosttotal") != null && entryRow.getBigDecimal("stxscosttotal").compareTo(BigDecimal.ZERO) != 0) {
							// 视同销售成本不含税金额为空或者，成本项目类型为空报错
							if (entryRow.getBigDecimal("stxscostnotax").compareTo(BigDecimal.ZERO) == 0 || entryRow.get("costitemtype") == null) {
								addFatalErrorMessage(dataEntity, ResManager.loadKDString("视同销售成本总额不为空时，需录入【视同销售成本不含税金额】、【视同销售成本项目类型】的值后保存。", "IncomeAdjustDraftOp_1", "taxc-tcept", new Object[0]));
								// The first failing row ends the row checks of this draft.
								break;
							}
						}
					}
				}

			}
		};
		e.addValidator(abstractValidator);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		if ("save".equals(e.getOperationKey())) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				// Each saved draft is reported by its id.
				long bizId = dataEntity.getLong("id");
				DeskServiceMediator.fireBillChange("tcept_inco_adj_draft", bizId);
			}
		} else if ("delete".equals(e.getOperationKey())) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				// A delete reports org, house project, scheme and version rather than the id. The
				// version is passed as the business cycle.
				long orgId = dataEntity.getLong("org.id");
				long projectId = dataEntity.getLong("houseproject.id");
				long schemeId = dataEntity.getLong("scheme.id");
				String bizCycle = dataEntity.getString("version");
				DeskServiceMediator.fireBillDelete("tcept_inco_adj_draft", orgId, projectId, schemeId, bizCycle);
			}
		}
	}
}
