/*
 * List plugin for rule configuration records that sorts rows newest-modified first and tailors the
 * quick filters to how the list was opened. When the custom parameter openType equals openbyf7,
 * the org and project name filters are removed; otherwise the name and number filters are removed.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 *@description: 规则配置列表界面
 **/
public class RuleConfigListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Object openType = this.getView().getFormShowParameter().getCustomParam("openType");
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        if ("openbyf7".equals(openType)){
            fastFilterColumns.removeIf(column -> Lists.newArrayList("org.name", "project.name").contains(column.getFieldName()));
        }else {
            fastFilterColumns.removeIf(column -> Lists.newArrayList("name", "number").contains(column.getFieldName()));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("modifytime desc");
    }
}
