/*
 * Base plugin for the cost split rate forms. It reads the organisation, project, scheme and
 * version from the form's custom parameters and uses them to limit the cost item picker to
 * last-level cost items, with the picker's tree pane cut down to those items' ancestors. On the
 * period rate form it also hides items already chosen in other rows of the entry. Helpers count
 * the numbered period columns on the form, and read the clear period and swqsytfl values from the
 * parent view that opened this form.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcept.business.basedata.CostReportDataService;

/**
 * 抽象表单基类
 */
public class AbstractCostSplitRateForm extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both costitem and costitem1 are optional; whichever exists on the form gets this plugin
        // as its F7 listener, so its picks reach beforeF7Select.
        BasedataEdit costitem = this.getView().getControl("costitem");
        if (costitem != null){
            costitem.addBeforeF7SelectListener(this);
        }
        BasedataEdit costitem1 = this.getView().getControl("costitem1");
        if (costitem1 != null){
            costitem1.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Prefix of the numbered period controls; subclasses override it so getMaxPeriod can probe
     * their columns.
     */
    public String getAnyPeriodKey() {
        return "null";
    }
    public int getMaxPeriod() {
        int defaultMax = 30;// 初始设置默认有30期
        // Probes prefix1, prefix2 and so on, and returns the number before the first missing
        // control; for example, if basenum1 to basenum12 exist and basenum13 does not, it returns
        // 12. If all 30 exist, it returns 30.
        for (int i = 1; i <= defaultMax; i++) {
            Control control = this.getControl(this.getAnyPeriodKey() + i);
            if (control == null) {
                return i - 1;
            }
        }
        return defaultMax;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // startsWith matches both costitem and costitem1.
        if (name.startsWith("costitem")){
            String formId = this.getView().getFormShowParameter().getFormId();
            // getOrgid and getSchemeId fall back to "0", but getProjectId has no fallback, so the
            // project parameter must hold a number here or parseLong throws.
            Object org = Long.parseLong(this.getOrgid());
            Object houseproject = Long.parseLong(this.getProjectId());
            Long schemeId = Long.parseLong(this.getSchemeId());
            String version = this.getVersion();
            // 最底级成本项目数据
            Set<Object> costitemIds = CostReportDataService.getLastLevelCostItemIdsByUniq(org, houseproject, schemeId, version);
            QFilter costItemFilter = new QFilter("id", "in", costitemIds);
            // Only on the period rate form does a cost item have to be unique across rows; items
            // already chosen in this row stay selectable.
            if ("tcept_cost_split_peri_rat".equals(formId)){
                // 获取整体拆分表中所有的成本项目
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                // costitem is a multi-select base data field; each chosen item is a sub-row whose
                // fbasedataid_id holds the item id.
                Set<Long> allRowsCostItemIds = entryentity.stream()
                        .map(entry -> entry.getDynamicObjectCollection("costitem"))
                        .flatMap(costItems -> costItems.stream())
                        .map(item -> item.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                // 本行成本项目
                DynamicObjectCollection costitems = (DynamicObjectCollection) this.getModel().getValue("costitem", beforeF7SelectEvent.getRow());
                Set<Long> thisRowCostItemIds = costitems.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toSet());

                // Example: rows hold {A, B} and {C}; picking for the second row gives the
                // difference {A, B}, so only C and unused items remain in the list.
                Sets.SetView<Long> difference = Sets.difference(allRowsCostItemIds, thisRowCostItemIds);
                // An empty exclusion set is left out of the filter.
                if (difference.size() > 0){
                    costItemFilter.and("id", "not in", difference);
                }
            }
            beforeF7SelectEvent.getCustomQFilters().add(costItemFilter);

            // 最底级成本项目的所有上级，树形过滤
            Set<String> numbers = CostReportDataService.queryCostItemsUpLevelNumbers(costitemIds);
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The tree pane gets its own filters: the ancestor numbers and the current
            // organisation, while the list itself uses costItemFilter.
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("org", "=", org));

            formShowParameter.setCustomParam("custom_filter", "1");
        }
    }

    /**
     * 描述: 获取项目id参数
     *
     * @return java.lang.String
     */
    public String getProjectId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("project");
    }

    public String getOrgid() {
        String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
        // Both a missing value and the text "null" in any case become "0", so callers that parse
        // it get a number.
        return org != null && !"null".equalsIgnoreCase(org) ? org : "0";
    }

    public String getSchemeId() {
        String scheme = (String) this.getView().getFormShowParameter().getCustomParam("scheme");
        // Same "0" fallback as getOrgid.
        return scheme != null && !"null".equalsIgnoreCase(scheme) ? scheme : "0";
    }

    public String getVersion() {
        String version = (String) this.getView().getFormShowParameter().getCustomParam("version");
        // Same "0" fallback as getOrgid.
        return version != null && !"null".equalsIgnoreCase(version) ? version : "0";
    }

    /**
     * 是否为查看状态
     *
     * @return boolean
     */
    public boolean isViewStatus() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return OperationStatus.VIEW.equals(status);
    }

    /**
     * 描述: 获取清算期数参数
     *
     * @return java.lang.String
     */
    public String getClearPeriod() {
        // 本单据由整体拆分调用，因此获取owner上的清算期数作为当前单据的清算期数
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            IDataModel model = parentView.getModel();
            // Reads from the parent's model; without a parent view the default is one period.
            return String.valueOf(model.getValue("clearperiod"));
        }
        return "1";
    }

    /**
     * 描述: 获取父页面上的swqsytfl参数
     *
     * @return java.lang.String
     */
    public String getSwqsytfl() {
        // 本单据由整体拆分调用，因此获取owner上的swqsytfl作为当前单据的参数
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            IDataModel model = parentView.getModel();
            // Same lookup as getClearPeriod, with "1" as the default when no parent view exists.
            return String.valueOf(model.getValue("swqsytfl"));
        }
        return "1";
    }
}
