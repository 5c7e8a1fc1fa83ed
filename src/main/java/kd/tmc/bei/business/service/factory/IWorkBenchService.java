/*
 * Generates business bills from transaction details on the workbench, by rule or by hand.
 */
package kd.tmc.bei.business.service.factory;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface IWorkBenchService {

    /**
     * Generates the target bills of the selected details and saves them; failures go into result
     * by detail. Returns true when the result failed.
     */
    boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way);
}
