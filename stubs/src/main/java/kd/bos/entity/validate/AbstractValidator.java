// Stand-in for the platform's operation validator: checks the data entities, messages drop an entity.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private ValidateResultCollection validateResult;
    private final java.util.Set<ExtendedDataEntity> failed = new java.util.HashSet<>();

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option,
            ValidateResultCollection validateResult) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.validateResult = validateResult;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new ValidationErrorInfo("", dataEntity, "", "", message, level));
        if (level == ErrorLevel.Error) {
            failed.add(dataEntity);
        }
    }

    /** The entities that got an error: the operation drops them. */
    public java.util.Set<ExtendedDataEntity> getFailedEntities() {
        return failed;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
