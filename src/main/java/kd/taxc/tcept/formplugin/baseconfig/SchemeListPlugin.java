/*
 * Orders the scheme list by number descending; its other handlers add nothing beyond the base
 * calls.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class SchemeListPlugin extends AbstractListPlugin {
	public void filterContainerInit(FilterContainerInitArgs args) {
	}
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		formOperate.getOperateKey();
	}

	public void setFilter(SetFilterEvent e) {
		// Highest scheme number first, e.g. S102 above S101.
		e.setOrderBy("number desc");
	}


}
