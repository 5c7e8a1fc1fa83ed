// Stand-in for the platform's operation service plug-in: the lifecycle the operation runner calls in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.entity.plugin.args.PreparePropertysEventArgs;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    private OperateOption option;

    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(OperationTransactionArgs e) {
    }

    public void endOperationTransaction(OperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(OperationTransactionArgs e) {
    }
}
