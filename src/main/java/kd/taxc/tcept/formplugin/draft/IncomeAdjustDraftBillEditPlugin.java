/*
 * Drives the edit form of an income adjustment draft bill that has one header and three entry
 * grids. A new bill gets its org, house project, scheme and version either from the opener's
 * custom params or from defaults worked out from the user's permitted orgs. Two values derived
 * from the project and the scheme are then stored. After binding, the tax-type and clear-term
 * dropdowns of all three grids are narrowed, and the header keys are locked when the form is
 * opened from the desk. F7 lookups on the sell-type and cost-item-type fields are filtered by the
 * current org, project, scheme and version, and header changes clear the grid rows that depend on
 * them.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.IncomeDraftService;

public class IncomeAdjustDraftBillEditPlugin extends AbstractDraftBillEditPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costitemtype = this.getView().getControl("costitemtype");
        costitemtype.addBeforeF7SelectListener(this);
        BasedataEdit selltype = this.getView().getControl("selltype");
        selltype.addBeforeF7SelectListener(this);
        BasedataEdit selltype1 = this.getView().getControl("selltype1");
        selltype1.addBeforeF7SelectListener(this);
        BasedataEdit selltype2 = this.getView().getControl("selltype2");
        selltype2.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the context variable isChangingMainOrg is "true", only the project, scheme and
        // version are cleared and the org is left as it stands.
        if (!"true".equals(this.getModel().getContextVariable("isChangingMainOrg"))) {
            Long orgid = null;
			Long project = null;
			Long scheme = null;
			String version = null;
            // The opener's values are used only when both org and project are passed; scheme is
            // then parsed as well, so it has to be a numeric string too.
            if (customParams.get("org") !=null && customParams.get("project") !=null){
				orgid = Long.parseLong((String)customParams.get("org"));
				project = Long.parseLong((String)customParams.get("project"));
				scheme = Long.parseLong((String) customParams.get("scheme"));
				version = (String) customParams.get("version");
			}else {
				DynamicObject defaultorg = (DynamicObject) this.getModel().getValue("org");
				// Uses the org already in the model, or else the org of the current request.
				Long org = defaultorg != null ? defaultorg.getLong("id") : RequestContext.get().getOrgId();
				DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
				orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
				// A null result from setDefaultOrg means no usable org, so the form is left
				// unfilled.
				if (orgid == null) {
					return;
				}
				Boolean isTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
				// For an org that is not a taxpayer, the org is cleared and nothing else is
				// filled.
				if (!isTaxpayer) {
					this.getModel().setValue("org", null);
					return;
				}
				// Defaults chain off each other: the org's first project, then the last scheme for
				// that org and project, then the first version item of that scheme, or null if the
				// scheme offers none.
				project = TaxProjectDataService.queryFirstProjectByOrg(orgid);
				scheme = SchemaDataService.queryLastScheme(orgid, project);
				List<ComboItem> comboItems = getVersionComboItemsList(scheme);
				version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
			}
            this.getModel().setValue("org", orgid);
            this.getModel().setValue("houseproject", project);
            this.getModel().setValue("scheme", scheme);
            this.getModel().setValue("version", version);
            // getProjectId and getSchemeId read back the values set just above, so these two lines
            // must stay after those setValue calls.
            this.getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()));
            this.getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(this.getSchemeId()));
        } else {
            this.getModel().setValue("houseproject", null);
            this.getModel().setValue("scheme", null);
            this.getModel().setValue("version", null);
        }
        // Runs in both branches, so the version dropdown always matches whatever scheme the model
        // now holds, including none.
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        setVersionComboItemsList(scheme);
    }
    
    @Override
    public void afterCopyData(EventObject e) {
        // 复制时把方案清空
        this.getModel().setValue("scheme", null);

        // 复制时把各分录的清算期重置为01
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
    	for(DynamicObject dynamicObject : entryentity) {
    		dynamicObject.set("clearterm", "01");
    	}
    	DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
    	for(DynamicObject dynamicObject : entryentity1) {
    		dynamicObject.set("clearterm1", "01");
    	}
    	DynamicObjectCollection entryentity2 = this.getModel().getEntryEntity("entryentity2");
    	for(DynamicObject dynamicObject : entryentity2) {
    		dynamicObject.set("clearterm2", "01");
    	}

    }

    @Override
    public void afterBindData(EventObject e) {
        // 根据项目的分类控制税种下拉项
        this.updateTaxTypeCombo();

        // 根据方案的清算周期控制清算期下拉项
        this.updateClearPeriodCombo();

        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        setVersionComboItemsList(scheme);

        // fromDesk counts as false when absent. When it is true, the user cannot change the header
        // keys that the grids depend on.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean fromDesk = (Boolean)customParams.getOrDefault("fromDesk", Boolean.FALSE);
        if (fromDesk){
            this.getView().setEnable(Boolean.FALSE, "org", "houseproject","scheme","version");
        }

    }

    /**
     * A new bill takes its clear period from the scheme, and a saved bill takes it from its own
     * stored value. The same items go to the clear-term column of all three grids, and an empty
     * list leaves the existing items in place.
     */
    private void updateClearPeriodCombo() {
        int clearperiod = OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus() ?
                SchemaDataService.querySchemeClearperiod(this.getSchemeId()) :
                this.getClearPeriod();
        List<ComboItem> clearterms = SchemaDataService.getItemsByClearPeriod(clearperiod);
        if (EmptyCheckUtils.isNotEmpty(clearterms)) {
            ComboEdit cleartermComboEdit = this.getView().getControl("clearterm");
            cleartermComboEdit.setComboItems(clearterms);

            ComboEdit cleartermComboEdit1 = this.getView().getControl("clearterm1");
            cleartermComboEdit1.setComboItems(clearterms);

            ComboEdit cleartermComboEdit2 = this.getView().getControl("clearterm2");
            cleartermComboEdit2.setComboItems(clearterms);
        }
    }


    /**
     * Same pattern as the clear-period combo: a new bill looks up swqsytfl from the project, a
     * saved bill uses its stored value, and an empty item list leaves the three tax-type columns
     * unchanged.
     */
    private void updateTaxTypeCombo() {
        String swqsytfl = OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus() ?
                TaxProjectDataService.queryProjectSwqsytfl(this.getProjectId()) :
                this.getSwytfl();
        List<ComboItem> comboItemsBySwqsytfl = TaxProjectDataService.getComboItemsBySwqsytfl(swqsytfl);
        if (EmptyCheckUtils.isNotEmpty(comboItemsBySwqsytfl)) {
            ComboEdit taxtypeComboEdit = this.getView().getControl("taxtype");
            taxtypeComboEdit.setComboItems(comboItemsBySwqsytfl);
            ComboEdit taxtypeComboEdit1 = this.getView().getControl("taxtype1");
            taxtypeComboEdit1.setComboItems(comboItemsBySwqsytfl);
            ComboEdit taxtypeComboEdit2 = this.getView().getControl("taxtype2");
            taxtypeComboEdit2.setComboItems(comboItemsBySwqsytfl);
        }
    }


    /**
     * The body is empty and super is not called, so whatever the base class does after an
     * operation is skipped for this form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // startsWith covers selltype, selltype1 and selltype2. The list is limited to the
        // sell-type ids that IncomeDraftService returns for the current org, project, scheme and
        // version.
        if (name.startsWith("selltype")) {
            Set<Object> selltypeIds = IncomeDraftService.queryIncomeBookSelltypeIds(getOrgid(),getProjectId(),getSchemeId(),getVersion());
            QFilter selltypeFilter = new QFilter("id", "in", selltypeIds);
            beforeF7SelectEvent.getCustomQFilters().add(selltypeFilter);
        }
        // Only last-level cost items for the current keys are listed. The tree beside the list is
        // limited to the numbers of their upper levels and to the current org. The cast assumes
        // this F7 opens a list view.
        if (name.startsWith("costitemtype")) {
            Set<Object> ids = CostReportDataService.getLastLevelCostItemIdsByUniq(getOrgid(),getProjectId(),getSchemeId(),getVersion());
            QFilter idFilter = new QFilter("id","in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(idFilter);
            Set<String> numbers = CostReportDataService.queryCostItemsUpLevelNumbers(ids);
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("org", "=", getOrgid()));
            formShowParameter.setCustomParam("custom_filter", "1");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The grid rows depend on these header keys, so changing any of them deletes every row in
        // all three grids.
        if ("org".equals(name) || "houseproject".equals(name) || "scheme".equals(name)) {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("entryentity1");
            this.getModel().deleteEntryData("entryentity2");
        } else if ("version".equals(name)) {
            // 切换版本时清空分录中已选的成本项目类型
            int rowCount = this.getModel().getEntryRowCount("entryentity1");
            // beginInit suppresses change handling while costitemtype is reset on each row of the
            // second grid. updateView then redraws that grid.
            this.getModel().beginInit();
            for(int i=0; i < rowCount; i++) {
                this.getModel().setValue("costitemtype", null, i);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity1");
        }
    }
}
