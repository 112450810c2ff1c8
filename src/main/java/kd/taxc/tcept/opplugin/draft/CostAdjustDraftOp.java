/*
 * Guards and announces saves and deletes of the cost adjustment draft. On save, the validator
 * checks each draft in turn. Its reclassification rows must net to zero for both the tax-inclusive
 * and the tax-exclusive manual adjustment, and no other draft may share its org, scheme, house
 * project and version. After the transaction work, endOperationTransaction notifies
 * DeskServiceMediator of each saved or deleted draft.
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

public class CostAdjustDraftOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("houseproject");
		e.getFieldKeys().add("scheme");
		e.getFieldKeys().add("version");
		// entryentity1 is loaded because the validator sums its rows.
		e.getFieldKeys().add("entryentity1");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		AbstractValidator abstractValidator = new AbstractValidator() {
			@Override
			public void validate() {
				if (!"save".equals(this.getOperateKey())) {
					return;
				}
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity1");

					// Only rows whose costadtype1 is cfl are summed. Example: manual tax-inclusive
					// values 100 and -100 give 0 and pass. Values 100 and -60 give 40, and the
					// message reports 40 via toPlainString.
					BigDecimal bzje = dynamicObjectCollection.stream().filter(a -> "cfl".equals(a.getString("costadtype1"))).map(a -> a.getBigDecimal("sgtzzhsje1")).reduce(BigDecimal.ZERO, BigDecimal::add);
					// compareTo is used instead of equals, so a total of 0.00 counts as zero
					// whatever its scale.
					if (bzje.compareTo(BigDecimal.ZERO) != 0) {
						String message = String.format(ResManager.loadKDString("重分类中的【手工调整值-含税金额】合计值=%1$s，请调整合计值为0", "CostAdjustDraftOp_0", "taxc-tcept", new Object[0]), bzje.toPlainString());
						addFatalErrorMessage(dataEntity, message);
						// The other checks of this entity are skipped; the next entity is checked.
						continue;
					}
					// The same rule is applied to the tax-exclusive column. This check is reached
					// only when the tax-inclusive total is zero.
					bzje = dynamicObjectCollection.stream().filter(a -> "cfl".equals(a.getString("costadtype1"))).map(a -> a.getBigDecimal("sgtzzbhsje1")).reduce(BigDecimal.ZERO, BigDecimal::add);
					if (bzje.compareTo(BigDecimal.ZERO) != 0) {
						String message = String.format(ResManager.loadKDString("重分类中的【手工调整值-不含税金额】合计值=%1$s，请调整合计值为0", "CostAdjustDraftOp_1", "taxc-tcept", new Object[0]), bzje.toPlainString());
						addFatalErrorMessage(dataEntity, message);
						continue;
					}

					DynamicObject bill = dataEntity.getDataEntity();
					Object org = bill.get("org.id");
					Object bizScheme = bill.get("scheme.id");
					Object project = bill.get("houseproject.id");
					String version = bill.getString("version");
					Object id = dataEntity.getBillPkId();
					QFilter qf_org = new QFilter("org", "=", org);
					QFilter qf_project = new QFilter("houseproject", "=", project);
					QFilter qf_bizScheme = new QFilter("scheme", "=", bizScheme);
					// Excluding the draft's own id lets an existing draft be saved again without
					// matching itself.
					QFilter qf_id = new QFilter("id", "!=", id);
					QFilter qf_version = new QFilter("version", "=", version);
					DynamicObject one = QueryServiceHelper.queryOne("tcept_cost_adj_draft", "version,houseproject.name as project, scheme.name as scheme", new QFilter[] { qf_org, qf_bizScheme, qf_project, qf_id, qf_version });
					if (one != null) {
						String projectname = one.getString("project");
						// The message names the version by its display name for the scheme. When
						// the lookup returns null, the raw version code is shown instead.
						String versionName = SchemaDataService.queryVersionName((Long) bizScheme, version);
						if (versionName == null) {
							versionName = version;
						}
						String message = String.format(ResManager.loadKDString("保存失败：“%1$s”在“%2$s”中已存在数据，请检查。", "CostAdjustDraftOp_2", "taxc-tcept", new Object[0]), versionName,projectname);
						addFatalErrorMessage(dataEntity, message);
						continue;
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
				// Each saved draft is announced by its id after the transaction work.
				long bizId = dataEntity.getLong("id");
				DeskServiceMediator.fireBillChange("tcept_cost_adj_draft", bizId);
			}
		} else if ("delete".equals(e.getOperationKey())) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				// A delete reports the draft's org, house project, scheme and version instead of
				// its id. The version is passed as the business cycle.
				long orgId = dataEntity.getLong("org.id");
				long projectId = dataEntity.getLong("houseproject.id");
				long schemeId = dataEntity.getLong("scheme.id");
				String bizCycle = dataEntity.getString("version");
				DeskServiceMediator.fireBillDelete("tcept_cost_adj_draft", orgId, projectId, schemeId, bizCycle);
			}
		}
	}
}
