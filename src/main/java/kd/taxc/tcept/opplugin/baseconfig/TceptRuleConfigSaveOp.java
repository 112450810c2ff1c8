/*
 * Attaches a validator to this operation that reads each data entity in turn and adds no error
 * messages.
 */
package kd.taxc.tcept.opplugin.baseconfig;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class TceptRuleConfigSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    dataEntity.getDataEntity();
                }
            }
        });
    }
}
