/*
 * List plugin that removes fields from the filter panels, matched by field name. Each panel has
 * its own set: the scheme filter drops the most fields, and the fast filter drops only billno.
 */
package kd.taxc.tcept.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

//从列表过滤面板中移除创建时间、启用状态等过滤字段
public class FilterColumnIgnoreListPlugin extends AbstractListPlugin {
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
		// removeIf edits the lists held by args in place, so the removed columns never reach the
		// panels.
		commonFilterColumns.removeIf(column-> Lists.newArrayList("enable","createtime").contains(column.getFieldName()));
		schemeFilterColumns.removeIf(column-> Lists.newArrayList("enable","billstatus","createtime","auditdate","creator.number","creator.name","auditor.number","auditor.name").contains(column.getFieldName()));
		fastFilterColumns.removeIf(column-> "billno".equals(column.getFieldName()));
	}
}
