// Stand-in for the shared treasury framework's operation service base: maps the platform lifecycle onto
// getSelector, beforeProcess, process, beforeCommit and afterProcess.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.entity.plugin.args.PreparePropertysEventArgs;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {
    /** The fields the service reads; a new list each call, so subclasses add to it. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    /** Runs before the transaction; entities removed from the list are left out of the rest. */
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(getSelector());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        beforeProcess(e.getValidExtDataEntities());
    }

    @Override
    public void beginOperationTransaction(OperationTransactionArgs e) {
        process(e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(OperationTransactionArgs e) {
        beforeCommit(e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(OperationTransactionArgs e) {
        afterProcess(e.getDataEntities());
    }
}
