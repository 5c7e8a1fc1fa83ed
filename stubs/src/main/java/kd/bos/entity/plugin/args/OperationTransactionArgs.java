// Stand-in for the platform's transaction events (begin, end, after): the entities the operation runs on.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
