/*
 * Runs a batch-edit dialog for income book rows in which the user picks one field, either clear
 * period or tax state, and a value for it. The opener passes method and maxclearperiod, which
 * build the two dropdowns. OK returns the choice to the parent and closes the dialog.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

public class IncomeBookBatchEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String method = (String) customParams.get("method");
        String maxclearperiod = (String) customParams.get("maxclearperiod");

        ComboEdit taxstateComboEdit = this.getView().getControl("taxstate");
        taxstateComboEdit.setComboItems(TaxStateEnum.getComboItem(method));

        ComboEdit clearperiodComboEdit = this.getView().getControl("clearperiod");
        // maxclearperiod must be passed as a numeric string, because parseInt throws on null or
        // non-numeric text.
        clearperiodComboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(Integer.parseInt(maxclearperiod)));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("editfields".equals(name)){
            // Only the first change-set entry is read. Choosing clearperiod shows that field and
            // hides and clears taxstate, and any other choice does the reverse, so at most one of
            // the two values is filled when the dialog returns.
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if ("clearperiod".equals(newValue)){
                getView().setVisible(Boolean.TRUE,"clearperiod");
                getView().setVisible(Boolean.FALSE,"taxstate");
                getModel().setValue("taxstate",null);
            }else {
                getView().setVisible(Boolean.FALSE,"clearperiod");
                getView().setVisible(Boolean.TRUE,"taxstate");
                getModel().setValue("clearperiod",null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button)evt.getSource();
        Map<String, Object> customs = this.getView().getFormShowParameter().getCustomParams();
        if ("btnok".equals(source.getKey())){
            String editfields = (String)this.getModel().getValue("editfields");
            String clearperiod = (String) this.getModel().getValue("clearperiod");
            String taxstate = (String) this.getModel().getValue("taxstate");

            // A blank field choice shows an error and keeps the dialog open.
            if (StringUtil.isBlank(editfields)){
                this.getView().showErrorNotification(ResManager.loadKDString("批量编辑的字段不能为空。", "IncomeBookBatchEditPlugin_0", "taxc-tcept", new Object[0]));
                return;
            }
            // The returned map is the form's own custom params with three keys added, so the
            // parent also gets back the method and maxclearperiod it passed in.
            customs.put("editfields",editfields);
            customs.put("clearperiod",clearperiod);
            customs.put("taxstate",taxstate);
            this.getView().returnDataToParent(customs);
            this.getView().close();
        }
    }
}
