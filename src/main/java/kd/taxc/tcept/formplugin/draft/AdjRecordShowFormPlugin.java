/*
 * Shows a bill list restricted by a filter that the opener passes, serialized, in the custom param
 * adjustQFilter.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class AdjRecordShowFormPlugin extends AbstractFormPlugin {
    private static final String BILLLISTAP = "billlistap";
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILLLISTAP);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The param must be present; its string form is parsed back into a QFilter.
        Object adjustQFilter = customParams.get("adjustQFilter");
        QFilter filter = QFilter.fromSerializedString(adjustQFilter.toString());
        // Added on every set-filter event as well as set directly, so later list refreshes keep
        // the restriction.
        billList.addSetFilterListener(setFilterEvent -> setFilterEvent.addCustomQFilter(filter));
        billList.setFilter(filter);
    }
}
