/*
 * Drives the edit form of a scheme bill whose entry grid "entryentity" holds numbered versions
 * (versioncode, versionname). A new bill gets a default org picked among the user's permitted
 * taxpayer orgs. On save, checkClearPeriod validates the clear period against the chosen project's
 * cbfq, and a newly added bill with no rows gets a first version. Each added row gets the code and
 * name after the highest existing one, and deleting rows is refused when any selected version code
 * is reported as referenced. checkClearPeriod is shared by the save check and by changes to the
 * fields it reads, and beforeF7Select narrows the project, income and cost lookups before they
 * open.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.statistics.DeskService;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;

public class SchemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Used only in the delete-entry check, to ask whether a version code is referenced elsewhere.
	 */
	private DeskService deskService=new DeskService();
	/**
	 * Registers this plugin as the before-lookup listener of project, incomever and costver;
	 * beforeF7Select tells the three apart by property name.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit project = this.getControl("project");
		project.addBeforeF7SelectListener(this);
		BasedataEdit incomever = this.getControl("incomever");
		incomever.addBeforeF7SelectListener(this);
		BasedataEdit costver = this.getControl("costver");
		costver.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The default org is chosen only when the context variable isChangingMainOrg is not the
		// string "true"; null or any other value counts as not changing.
		String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
		if (!"true".equals(isChangingMainOrg)) {
		// Starts from the orgs the user holds permission for, as a collection of org rows carrying
		// an id.
		DynamicObjectCollection col=TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()),true);
		//过滤出纳税人
		List<Long> taxpayerOrgIds=TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(col.stream().map(s->s.getLong("id")).collect(Collectors.toList())).getData();
		// Keeps only orgs whose id came back as a taxpayer, so the default below is picked among
		// taxpayer orgs only.
		col=col.stream().filter(s->taxpayerOrgIds.contains(s.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
		// 设置税务组织默认值
		Long org = RequestContext.get().getOrgId();
			// setDefaultOrg chooses from the filtered list using the request's current org; a null
			// result leaves org unset.
			Long orgid= OrgCheckUtil.setDefaultOrg(this.getView(), org,col);
			if (orgid!=null){
				this.getModel().setValue("org",orgid);
			}
		}
	}
	/**
	 * 拷贝本单据时，清空分录数据
	 *
	 * @param e
	 */
	public void afterCopyData(EventObject e) {
		// With the rows gone, if the copy is saved as a new bill, the save finds an empty grid and
		// adds a fresh version row numbered from the copy's own scheme number.
		this.getModel().deleteEntryData("entryentity");
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (source instanceof Save) {
			// A failed check cancels the save; checkClearPeriod has already shown the error and
			// cleared sameclearofcost.
			if (!checkClearPeriod()) {
				args.setCancel(true);
			}
			// Only for a bill opened in add-new status: an empty grid gets one row with code
			// "<number>-0001" and name "V1", e.g. scheme number S100 gives S100-0001.
			if (status == OperationStatus.ADDNEW) {
				// 保存时校验，全新添加时候，自动带一条信息
				DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
				if (CollectionUtils.isEmpty(entity)) {
					DynamicObject dataEntity = this.getModel().getDataEntity();
					String schemeNumber = dataEntity.getString("number");
					this.getModel().batchCreateNewEntryRow("entryentity", 1);
					// Index 0 is the row just created, since the grid was empty before it.
					this.getModel().setValue("versioncode", String.format("%1$s-%2$s", schemeNumber, "0001"), 0);
					this.getModel().setValue("versionname", "V1", 0);
					this.getView().updateView("entryentity");
				}
			}
		}
		if (args.getSource() instanceof DeleteEntry){
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// Maps each selected index to its row, keeps rows whose versioncode deskService
			// reports as referenced, and joins their codes with a full-width comma, e.g.
			// "S100-0001，S100-0002".
			String referencedCodes = Arrays.stream(selectRows).boxed().map(index -> getModel().getEntryRowEntity("entryentity", index))
					.filter(s -> deskService.existRefVersion(s.getString("versioncode"))).map(s-> s.getString("versioncode")).collect(Collectors.joining("，"));
			// Any referenced row cancels the whole delete, including unreferenced rows selected
			// with it.
			if (StringUtil.isNotEmpty(referencedCodes)){
				this.getView().showTipNotification(String.format(ResManager.loadKDString("版本号:【%s】已经被引用，不允许删除。","SchemeEditPlugin_1","taxc-tcept",new Object[0]),referencedCodes ));
				args.setCancel(true);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The row just added is the last one, at index size - 1, and it receives the next version
		// code and name.
		if (args.getSource() instanceof NewEntry) {
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			int size = entity.size();
			// versioncode 最大值记录
			List<DynamicObject> sortedRows = entity.stream()
					.sorted(Comparator.comparing((DynamicObject s) -> s.getString("versioncode")).reversed()).collect(Collectors.toList());
			DynamicObject maxObj = sortedRows.get(0);
			String versioncode = maxObj.getString("versioncode");
			String versionname = maxObj.getString("versionname");
			String schemeNumber = (String) this.getModel().getValue("number");
			// Both blank means no earlier row had a version, so numbering starts at 0001 and V1.
			if (StringUtil.isBlank(versioncode) && StringUtil.isBlank(versionname)) {
				this.getModel().setValue("versioncode", String.format("%1$s-%2$s", schemeNumber, "0001"), size - 1);
				this.getModel().setValue("versionname", "V1", size - 1);
			}else{
				// Takes the number after the last hyphen and the number after V: from S100-0003
				// and V3 the new row gets S100-0004 and V4.
				String[] codeParts = maxObj.getString("versioncode").split("-");
				String[] nameParts = maxObj.getString("versionname").split("V");
				String newvercode  = String.format("%04d", Integer.parseInt(codeParts[codeParts.length - 1]) + 1);
				Integer newvername  = Integer.parseInt(nameParts[1]) + 1;
				// The prefix is the current scheme number, not the prefix stored in the highest
				// row.
				this.getModel().setValue("versioncode", String.format("%1$s-%2$s", schemeNumber, newvercode), size - 1);
				this.getModel().setValue("versionname", String.format("%1$s%2$s", "V", newvername), size - 1);
			}
			this.getView().updateView("entryentity");
		}
	}

	@Override

	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Changing any field the check reads reruns it at once, so a mismatch is reported before
		// saving.
		if ("sameclearofcost".equals(name) || "project".equals(name) || "clearperiod".equals(name)) {
			checkClearPeriod();

		}
	}


	// 【清算分期】和【房地产项目-成本分期】不一致时，不可选择【是】
	public boolean checkClearPeriod() {
		// Returns false only after showing the error and clearing sameclearofcost; every other
		// path returns true.
		String sameclearofcost = (String) this.getModel().getValue("sameclearofcost");
		String clearperiod = (String) this.getModel().getValue("clearperiod");
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		// The check applies only when sameclearofcost is "1" and both project and clearperiod are
		// set.
		if ("1".equals(sameclearofcost) && project != null && sameclearofcost != null && clearperiod != null) {
			String cbfq = project.getString("cbfq");
			ClearPeriodEnum byCode = ClearPeriodEnum.getByCode(clearperiod);
			// Compares the enum's order, as a string, with the project's cbfq text: order 2
			// against cbfq "3" fails, against "2" passes; an unknown clearperiod code or a null
			// cbfq passes.
			if (cbfq != null && byCode != null && !Objects.equals(byCode.getOrder() + "", cbfq)) {
				this.getView().showErrorNotification(ResManager.loadKDString("本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。","SchemeEditPlugin_2","taxc-tcept",new Object[0]));
				// Clearing sameclearofcost undoes the choice just made, and the false result lets
				// beforeDoOperation cancel a save.
				this.getModel().setValue("sameclearofcost", null);
				return false;
			}

		}
		return true;

	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {

		if ("project".equals(evt.getProperty().getName())) {
			Object org = this.getModel().getValue("org");
			// Without an org the project lookup opens with no added filters.
			if (org == null) {
				return;
			}
			long orgid = ((DynamicObject) org).getLong("id");
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

			// The project list is limited to the chosen tax org, status C, group number 001 and
			// enable "1", and the group tree to node number 001.
			QFilter orgFilter = new QFilter("taxorg", QCP.equals, orgid);
			QFilter statusFilter = new QFilter("status", QCP.equals, "C");
			QFilter groupFilter = new QFilter("group.number", QCP.equals, "001");
			QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
			listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(statusFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(groupFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(enableFilter);
			List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
			qFilters.add(new QFilter("number", QCP.in, "001"));
		} else if ("incomever".equals(evt.getProperty().getName())) {
			// Each version lookup gets its own caption and a new tree filter that shows only one
			// fixed node id.
			evt.getFormShowParameter().setCaption(ResManager.loadKDString("收入数据源版本","SchemeEditPlugin_3","taxc-tcept",new Object[0]));
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
			// 只显示指定的树节点
			treeFilterParameter.getQFilters().add(new QFilter("id", QCP.equals, 1910236729319735296L));
			formShowParameter.setTreeFilterParameter(treeFilterParameter);
		} else if ("costver".equals(evt.getProperty().getName())) {
			evt.getFormShowParameter().setCaption(ResManager.loadKDString("成本数据源版本","SchemeEditPlugin_4","taxc-tcept",new Object[0]));
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
			// 只显示指定的树节点
			treeFilterParameter.getQFilters().add(new QFilter("id", QCP.equals, 1910236729319735296L));
			formShowParameter.setTreeFilterParameter(treeFilterParameter);
		}
	}

}
