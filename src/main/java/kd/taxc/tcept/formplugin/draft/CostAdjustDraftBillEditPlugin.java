/*
 * Drives a cost-adjustment draft bill form. It fills the header (org, project, scheme, version)
 * from show parameters or from a default permitted taxpayer org, and builds the entryentity and
 * entryentity2 grids from CostAdjustDraftService results. calc sends the header and the
 * entryentity1 rows to callBillAll and rebuilds those two grids. A header change clears all three
 * grids and runs calc again, while an amount or cost item edit rebuilds only the summary grid. The
 * recalc and reset operations run calc again, recalc only after checkCalcCondition passes, and the
 * costitem1 picker is narrowed to cost items from the cost report.
 */
package kd.taxc.tcept.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;

public class CostAdjustDraftBillEditPlugin extends AbstractDraftBillEditPlugin implements BeforeF7SelectListener{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin as the F7 listener for costitem1 so beforeF7Select can restrict
		// what the picker offers.
		BasedataEdit costitem1 = getView().getControl("costitem1");
		costitem1.addBeforeF7SelectListener(this);
	}
	
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A context variable of "true" means the main org is being switched; then no defaults are
        // loaded and only project, scheme and version are cleared.
        if(!"true".equals(getModel().getContextVariable("isChangingMainOrg"))) {
            Long orgid = null;
            Long project = null;
            Long scheme = null;
            String version = null;
            // When org and project arrive as string custom params, scheme and version are read
            // from the params too. Long.parseLong needs each id to be a numeric string.
            if(customParams.get("org") != null && customParams.get("project")!= null) {
                orgid = Long.parseLong((String)customParams.get("org"));
                project = Long.parseLong((String)customParams.get("project"));
                scheme = Long.parseLong((String)customParams.get("scheme"));
                version = (String)customParams.get("version");
            } else {
                // The default org is the model's current org, else the request's org, checked by
                // OrgCheckUtil.setDefaultOrg against the orgs the user has permission for. A null
                // result leaves the form blank.
                DynamicObject defaultorg = (DynamicObject) getModel().getValue("org");
                Long org = defaultorg != null ? defaultorg.getLong("id") : RequestContext.get().getOrgId();
                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()), true);
                orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
                if(orgid == null) {
                    return;
                }
                // A non-taxpayer org is cleared from the header and nothing else is filled.
                Boolean isTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
                if(!isTaxpayer) {
                    getModel().setValue("org", null);
                    return;
                }
                // The org's first project is used, then the last scheme for that org and project,
                // then the first version combo item for that scheme, or null when the scheme has
                // no versions.
                project = TaxProjectDataService.queryFirstProjectByOrg(orgid);
                scheme = SchemaDataService.queryLastScheme(orgid, project);
                List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
            }
            getModel().setValue("org", orgid);
            getModel().setValue("houseproject", project);
            getModel().setValue("scheme", scheme);
            getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(project));
            getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(scheme));
            getModel().setValue("version", version);
            // Calculation needs nonzero project and scheme ids. A new bill has no entryentity1
            // rows yet, so an empty list is passed.
            if(project != null && project.longValue() != 0L && scheme != null && scheme.longValue() != 0L) {
                calc(orgid, project, scheme, getVersion(), new ArrayList<Map<String, Object>>());
            }
        } else {
            getModel().setValue("houseproject", null);
            getModel().setValue("scheme", null);
            getModel().setValue("version", null);
        }
        // The version combo is rebuilt from whatever scheme the model now holds, including null
        // after an org switch.
        setVersionComboItemsList((DynamicObject) getModel().getValue("scheme"));
    }
    
    @Override
    public void afterBindData(EventObject e) {
        // Version items depend on the scheme, so they are rebuilt every time data is bound.
        // fromDesk must be a Boolean when present because of the cast. When it is true, the header
        // is locked.
        setVersionComboItemsList((DynamicObject) getModel().getValue("scheme"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean fromDesk = (boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE);
        if(fromDesk) {
            getView().setEnable(false, "org", "houseproject", "scheme", "version");
        }
    }
    
    /**
     * A copied bill loses its scheme and its entryentity rows, so the copy has to pick a scheme
     * and be recalculated.
     */
    public void afterCopyData(EventObject e) {
    	getModel().setValue("scheme", null);
    	DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
    	entryentity.clear();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // amoutAdj names entryentity1 fields that affect only the summary, and baseField names
        // header fields that affect everything. Changes to any other property are ignored.
        ArrayList<String> amoutAdj =Lists.newArrayList("sgtzzhsje1","sgtzzbhsje1","costitem1");
        ArrayList<String> baseField =Lists.newArrayList("org","houseproject","scheme","billno","version");
        if(!amoutAdj.contains(name) && !baseField.contains(name))
            return;
        // All three grids are cleared before the header check below. This way a header change
        // never leaves rows from the old header, even when recalculation is skipped.
        if(baseField.contains(name)) {
        	//基础字段变更时需要清空分录
		    getModel().deleteEntryData("entryentity");
		    getModel().deleteEntryData("entryentity1");
		    getModel().deleteEntryData("entryentity2");
		    //重新加载行框数据
		    getView().updateView("entryentity");
		    getView().updateView("entryentity1");
		    getView().updateView("entryentity2");
        	
        }
        // Without org, project and scheme, nothing is calculated, so after a header change the
        // grids stay empty.
        if(getOrgid() == null || getProjectId() == null || getSchemeId() == null) {
            return;
        }

        // This is read after any clearing above. On a header change it is therefore an empty list,
        // and calc starts with no entryentity1 rows.
        List<Map<String,Object>> cbsgtz = getCbsgTzEntryData();
        // For an amount or costitem1 edit, only entryentity2 is recomputed by calcCbHj from the
        // current entryentity and entryentity1 rows. entryentity keeps its rows.
        if(amoutAdj.contains(name)) {
            List<Map<String,Object>> stxstz = getStxsTzEntryData();
            List<Map<String, Object>> cbhjlist = CostAdjustDraftService.calcCbHj(getOrgid(), getProjectId(), 
            		getSchemeId(), getVersion(), stxstz, cbsgtz);
            setCbhjEntryData(cbhjlist);
            getView().updateView("entryentity2");
        }
        // For a header change, calc rebuilds both entryentity and entryentity2.
        if(baseField.contains(name)) {
            calc(getOrgid(), getProjectId(),  getSchemeId(), getVersion(), cbsgtz);
        }
    }

    /**
     * 各种计算
     */
    private void calc(Long orgid, Long projectId, Long schemeId, String version, List<Map<String,Object>> cbsgtz) {
        // callBillAll must return non-null lists under "stxstz" and "cbhj", because both setters
        // call size() on them. entryentity1 is not touched here, so callers refresh it themselves.
        Map<String, List> result = CostAdjustDraftService.callBillAll(orgid, projectId, 
        		schemeId, version, cbsgtz);
        List<Map<String,Object>> stxstzlist = result.get("stxstz");
        List<Map<String,Object>> cbhjlist = result.get("cbhj");
        setValueInModel(stxstzlist, cbhjlist);
        getView().updateView("entryentity");
        getView().updateView("entryentity2");
    }

    private void setValueInModel(List<Map<String,Object>> stxstzlist, List<Map<String,Object>> cbhjlist) {
        setStxsTzEntryData(stxstzlist);
        setCbhjEntryData(cbhjlist);
    }
    /**
     * 收集分录entryentity1的数据
     */
    private List<Map<String,Object>> getCbsgTzEntryData() {
        // Row-to-map conversion is done by the service. The resulting list feeds both calc and
        // calcCbHj.
        DynamicObjectCollection cbsgEntity = getModel().getEntryEntity("entryentity1");
        return CostAdjustDraftService.getCbsgTzEntryData(cbsgEntity);
    }
    
    /**
     * 收集分录entryentity的数据
     */
    private List<Map<String,Object>> getStxsTzEntryData() {
        DynamicObjectCollection stxsEntry = getModel().getEntryEntity("entryentity");
        return CostAdjustDraftService.getStxsTzEntryData(stxsEntry);
    }

    private void setStxsTzEntryData(List<Map<String,Object>> stxstz) {
    	IDataModel model = getModel();
        // Existing rows are dropped and exactly stxstz.size() rows are created, with row i filled
        // from map i. An empty list leaves the grid empty.
        model.beginInit();
        model.deleteEntryData("entryentity");
        if(stxstz.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", stxstz.size());
            for(int i=0; i<stxstz.size(); i++) {
                Map<String, Object> map = stxstz.get(i);
                int finalI = i;
                // Each registered extension service writes its own fields into row i before the
                // standard fields are set. finalI exists because the lambda needs an effectively
                // final index.
                CostAdjustDraftService.getCostAdjustDraftExtServices().forEach(extService->extService.setStxsTzFieldDataToModel(model, map, finalI));
                model.setValue("costadtype", map.get("costadtype"), i);
                model.setValue("clearterm", map.get("clearterm"), i);
                model.setValue("costitem", map.get("costitem"), i);
                model.setValue("sgtzzhsje", map.get("sgtzzhsje"), i);
                model.setValue("sgtzzbhsje", map.get("sgtzzbhsje"), i);
            }
        }
        model.endInit();
    }
    
    private void setCbhjEntryData(List<Map<String,Object>> cbhj) {
    	IDataModel model = getModel();
        model.beginInit();
        // Same rebuild pattern as setStxsTzEntryData: one row per summary map, in list order.
        model.deleteEntryData("entryentity2");
        if(cbhj.size()>0)
        {
            model.batchCreateNewEntryRow("entryentity2", cbhj.size());
            for(int i=0; i<cbhj.size();i++)
            {                   
                Map<String,Object> map = cbhj.get(i);
                model.setValue("costitemname",map.get("costitemname"),i);
                model.setValue("costitem2",map.get("costitem2"),i);
                model.setValue("tzqhsje",map.get("tzqhsje"),i);
                model.setValue("tzqbhsje",map.get("tzqbhsje"),i);
                model.setValue("sgtzzhsje3",map.get("sgtzzhsje3"),i);
                model.setValue("sgtzzbhsje4",map.get("sgtzzbhsje4"),i);
                model.setValue("tzhhsje",map.get("tzhhsje"),i);
                model.setValue("tzhbhsje",map.get("tzhbhsje"),i);
                //内部成本项目汇总项填汇总数据
                if(0L == ((Long) map.get("costitem2")))
                {
                	model.setValue("befortaxamount",map.get("tzqhsje"));
                    model.setValue("adjamount",map.get("sgtzzhsje3"));
                    model.setValue("aftertaxamount",map.get("tzhhsje"));
                }
            }
        }
        model.endInit();
    }
    
    
    /**
     * These are the preconditions for recalc: the header is filled, billstatus is "A", and, only
     * for a saved bill (non-null, nonzero id), the cost items in entryentity2 still match the cost
     * report. New bills skip that last check.
     */
    private boolean checkCalcCondition() {
        if(getOrgid() == null || getProjectId() == null || getSchemeId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "CostAdjustDraftBillEditPlugin_1", "taxc-tcept", new Object[0]));
            return false;
        }
        if(!"A".equals(getModel().getValue("billstatus"))) {
            getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "CostAdjustDraftBillEditPlugin_2", "taxc-tcept", new Object[0]));
            return false;
        }
        DynamicObjectCollection entryentity2 = getModel().getEntryEntity("entryentity2");
        Long id = (Long) getModel().getValue("id");
        boolean changedCostItem = id != null && id != 0L ? CostAdjustDraftService.isChangedCostItem(getOrgid(),getProjectId(),getSchemeId(),getVersion(), entryentity2) : false;
        if(changedCostItem) {
            getView().showErrorNotification(ResManager.loadKDString("成本报表中的成本项目已变更，请重置底稿。", "CostAdjustDraftBillEditPlugin_3", "taxc-tcept", new Object[0]));
            return false;
        }
        return true;
    }
    
    
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            String operateKey = operate.getOperateKey(); 
            // Only recalc is checked. Cancelling here means afterDoOperation never runs calc for
            // it.
            if("recalc".equals(operateKey)) {
                if (!checkCalcCondition()) {
                    args.setCancel(true);
                }
            }
        }
	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("recalc".equals(operateKey)) {
            // Recalc keeps the user's entryentity1 rows and recalculates the other two grids with
            // them.
            calc(getOrgid(), getProjectId(), getSchemeId(), getVersion(), getCbsgTzEntryData());
            getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "CostAdjustDraftBillEditPlugin_4", "taxc-tcept", new Object[0]));
        } else if("reset".equals(operateKey)) {
        	// Reset rereads the project and scheme header values and drops entryentity1, so the
        	// calc that follows gets an empty list.
        	getModel().setValue("swqsytfl", TaxProjectDataService.queryProjectSwqsytfl(getProjectId()));
        	getModel().setValue("clearperiod", SchemaDataService.querySchemeClearperiod(getSchemeId()));
        	getModel().deleteEntryData("entryentity1");
        	calc(getOrgid(), getProjectId(), getSchemeId(), getVersion(), getCbsgTzEntryData());
        	getView().updateView("entryentity1");
        	getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "CostAdjustDraftBillEditPlugin_5", "taxc-tcept", new Object[0]));
        }

    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String name = beforeF7SelectEvent.getProperty().getName();
		// ids are the leaf cost items from the cost report for the current header. The list is
		// limited to those ids, and the tree panel to their ancestor numbers within the current
		// org.
		if("costitem1".equals(name)) {
			// 获取可选取的成本项目ID及上层节点
			Set<Object> ids = CostReportDataService.getLastLevelCostItemIdsByUniq(getOrgid(), getProjectId(), 
					getSchemeId(), getVersion());
			
			Set<String> numbers = CostReportDataService.queryCostItemsUpLevelNumbers(ids);
			QFilter idFilter = new QFilter("id", "in", ids);

			beforeF7SelectEvent.getCustomQFilters().add(idFilter);

			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
			formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("org", "=", getOrgid()));
			formShowParameter.setCustomParam("custom_filter", "1");
		}
	}


}
