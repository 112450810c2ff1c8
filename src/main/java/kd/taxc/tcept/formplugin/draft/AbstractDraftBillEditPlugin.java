/*
 * Base edit behaviour for draft bills whose header chains tax org, house project, scheme and
 * version. A change to org, houseproject or scheme cascades downward in propertyChanged, filling
 * each lower field with a default from SchemaDataService or TaxProjectDataService and rereading
 * swqsytfl and clearperiod. The version combo is rebuilt from the scheme's entryentity rows, with
 * versionname as caption and versioncode as value. beforeF7Select narrows each lookup by the
 * fields above it, and setBaseFieldEnable locks the header when the form is opened with fromDesk.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.common.utils.OrgControlUtil;

public class AbstractDraftBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Field keys of the scheme lookup and the version combo.
	 */
	public static final String SCHEME = "scheme";
	public static final String VERSION = "version";

	/**
	 * 设置版本下拉列表
	 */
	public void setVersionComboItemsList(DynamicObject object) {
		// Replaces the version combo's items with those of the given scheme object; a null object
		// empties the combo.
		ComboEdit control = this.getControl(VERSION);
		List<ComboItem> comboItemsList = getVersionComboItemsList(object);
		control.setComboItems(comboItemsList);
	}

	/**
	 * 根据方案，获取版本列表
	 *
	 * @param object
	 * @return
	 */
	public List<ComboItem> getVersionComboItemsList(DynamicObject object) {
		if (object != null) {
			// Items follow entry row order, so get(0) in propertyChanged is the first row, not the
			// highest version.
			return object.getDynamicObjectCollection("entryentity").stream()
					.map(s -> new ComboItem(new LocaleString(s.getString("versionname")), s.getString("versioncode"))).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}


	/**
	 * 根据方案主键，获取版本列表
	 */
	public List<ComboItem> getVersionComboItemsList(Long schemePk) {
		if (schemePk!= null) {
			// Loads the scheme by primary key on every call; a null key skips the query and yields
			// an empty list.
			DynamicObject scheme = SchemaDataService.querySchemeSingle(schemePk);
			return scheme.getDynamicObjectCollection("entryentity").stream()
					.map(s -> new ComboItem(new LocaleString(s.getString("versionname")), s.getString("versioncode"))).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	/**
	 * 点击按钮时，重新设置基础字段的可编辑性
	 *
	 * @param evt
	 */
	public void itemClick(ItemClickEvent evt) {
		// Reapplies the lock after any toolbar item click.
		setBaseFieldEnable();
	}

	public void setBaseFieldEnable() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The lock applies only when the custom param fromDesk is true; otherwise nothing changes,
		// and fields are never re-enabled here.
		if ((Boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE)) {
			getView().setEnable(Boolean.FALSE, new String[]{"org", "houseproject", "scheme", "version"});
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three header lookups share this plugin's beforeF7Select, which branches on the field
		// name.
		BasedataEdit project = this.getView().getControl ("houseproject");
		project.addBeforeF7SelectListener(this);
		BasedataEdit scheme = this.getView().getControl("scheme");
		scheme.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	/**
	 * This and the following id getters return null when their header field is empty.
	 */
	public Long getOrgid() {
		Object org = this.getModel().getValue("org");
		return org == null ? null : ((DynamicObject) org).getLong("id");
	}

	public Long getProjectId() {
		Object projectValue = this.getModel().getValue("houseproject");
		return projectValue == null ? null : ((DynamicObject) projectValue).getLong("id");
	}

	public String getVersion() {
		return (String) this.getModel().getValue(VERSION);
	}

	public Long getSchemeId() {
		Object schemeValue = this.getModel().getValue(SCHEME);
		return schemeValue == null ? null : ((DynamicObject) schemeValue).getLong("id");
	}

	public int getClearPeriod() {
		Object clearperiodValue = this.getModel().getValue("clearperiod");
		// An empty clearperiod counts as 1; a set value must be an Integer for the cast.
		return clearperiodValue == null ? 1 : (int) clearperiodValue;
	}

	public String getSwytfl() {
		Object swqsytfl = this.getModel().getValue("swqsytfl");
		// An empty swqsytfl counts as "1".
		return swqsytfl == null ? "1" : (String)swqsytfl;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("org".equals(name) || "houseproject".equals(name) || "scheme".equals(name)) {
			// Only the first change in the set is read.
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject newValue = (DynamicObject) changeData.getNewValue();
			DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
			IDataModel model = getModel();
			// The cascade of setValue calls runs between beginInit and endInit, so setting
			// houseproject, scheme and version here does not enter this handler again for them.
			model.beginInit();
			if ("org".equals(name)) {
				if (newValue == null) {
					model.setValue("houseproject", null);
					model.setValue("scheme", null);
					model.setValue("version", null);
				}else {
					// A new org selects its first project, that project's latest scheme and the
					// scheme's first version row; e.g. a scheme with rows S100-0001 then S100-0002
					// yields S100-0001.
					Long houseproject = TaxProjectDataService.queryFirstProjectByOrg(getOrgid());
					Long scheme = SchemaDataService.queryLastScheme(getOrgid(), houseproject);
					List<ComboItem> comboItems = getVersionComboItemsList(scheme);
					String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
					model.setValue("houseproject", houseproject);
					model.setValue("scheme", scheme);
					model.setValue(VERSION, version);
				}
			} else if ("houseproject".equals(name)) {
				if (newValue == null) {
					// 清空项目后，需要联动清空
					model.setValue("scheme", null);
					model.setValue(VERSION, null);
				}else {
					// A new project keeps the org and picks the latest scheme for that org and
					// project.
					Long scheme = SchemaDataService.queryLastScheme(getOrgid(), getProjectId());
					List<ComboItem> comboItems = getVersionComboItemsList(scheme);
					String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
					model.setValue("scheme", scheme);
					model.setValue(VERSION, version);
				}

				// 根据项目带出 swqsytfl
				String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());
				this.getModel().setValue("swqsytfl", swqsytfl);
			} else if ("scheme".equals(name)) {
				if (newValue == null) {
					model.setValue(VERSION, null);
				} else {
					// A new scheme takes its first version row, and clearperiod below is read from
					// the scheme.
					List<ComboItem> comboItems = getVersionComboItemsList(getSchemeId());
					String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
					model.setValue(VERSION,version );
				}
				int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());
				this.getModel().setValue("clearperiod", clearperiod);
			}
			if (!"scheme".equals(name)) {
				// An org or project change replaces the project and scheme too, so both are reread.
				this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(getProjectId()));
				this.getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(getSchemeId()));
			}
			// After endInit the combo is rebuilt from the scheme now in the model, so its items
			// match the version just set, and the base info panel is redrawn to show the values
			// set during init.
			model.endInit();
			setVersionComboItemsList(getSchemeId());
			getView().updateView("fs_baseinfo");
		}
	}

	public void setVersionComboItemsList(Long schemePk) {
		ComboEdit control = this.getControl(VERSION);
		List<ComboItem> comboItemsList = getVersionComboItemsList(schemePk);
		control.setComboItems(comboItemsList);
	}

	/**
	 * Branches match by name prefix, so each also covers any field whose name starts with the same
	 * key.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		// 项目，基于税务组织过滤
		if (name.startsWith("houseproject")) {
			// Without an org the tip is shown and the lookup is cancelled.
			if(getOrgid() == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。","AbstractDraftBillEditPlugin_0","taxc-tcept",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}
			// Projects are limited to the chosen tax org and to group number 001 in both list and
			// tree; focusNodeId passes a fixed tree node id to the lookup form.
			QFilter orgFilter = new QFilter("taxorg", QCP.equals,getOrgid());
			beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
			// 只显示编码为001的分组
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", QCP.in, "001"));
			listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", QCP.equals, "001"));
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId", "1888314377338207232");
		}
		// 方案，基于项目和税务组织过滤
		if (name.startsWith("scheme")) {
			// A scheme lookup needs both org and project.
			if(getOrgid() == null || getProjectId() == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织和房地产项目。","AbstractDraftBillEditPlugin_1","taxc-tcept",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}
			// Filtering on both fields offers only schemes of that org and project.
			QFilter orgFilter = new QFilter("org", QCP.equals,getOrgid());
			QFilter projectFilter = new QFilter("project", QCP.equals,getProjectId());
			beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
			beforeF7SelectEvent.getCustomQFilters().add(projectFilter);

		}

		if (name.startsWith("org")) {
			// The org lookup lists only orgs the user holds permission for.
			List<Long> permOrgs = OrgControlUtil.getPermOrgs(getView());
			QFilter permOrgFilter = new QFilter("id", QCP.in, permOrgs);
			beforeF7SelectEvent.getCustomQFilters().add(permOrgFilter);
		}
	}
}
