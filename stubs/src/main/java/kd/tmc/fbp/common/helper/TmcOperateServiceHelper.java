// Stand-in for the shared treasury framework's operate helper: the platform's operation runner.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    /** Runs the operation and throws its messages when it fails. */
    public static OperationResult execOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return checked(OperationServiceHelper.executeOperate(operationKey, entity, pks, option));
    }

    public static OperationResult execOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        return checked(OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option));
    }

    /** As above; with throwError false a failed result is returned instead of thrown. */
    public static OperationResult execOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option, boolean throwError) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option);
        return throwError ? checked(result) : result;
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, Object[] pks,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, pks, option);
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entity,
            DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option);
    }

    private static OperationResult checked(OperationResult result) {
        if (!result.isSuccess()) {
            String message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            throw new KDBizException(message.isEmpty() ? result.getMessage() : message);
        }
        return result;
    }
}
