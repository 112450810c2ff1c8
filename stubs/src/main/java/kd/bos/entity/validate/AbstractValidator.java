// Stand-in of the validator base: validate() checks dataEntities and adds its errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private final List<ValidateResult> errors = new ArrayList<>();

    public abstract void validate();

    public void init(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public List<ValidateResult> getErrors() {
        return errors;
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidateResult(dataEntity.getBillPkId(), message));
    }

    /**
     * Recorded like a fatal error here, with no level kept; the platform's validator records each
     * error's level.
     */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addFatalErrorMessage(dataEntity, message);
    }
}
