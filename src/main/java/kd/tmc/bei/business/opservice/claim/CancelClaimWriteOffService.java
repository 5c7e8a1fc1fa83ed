/*
 * Cancels claim write-offs one write-off batch at a time, all inside beforeProcess. The incoming
 * entities are grouped by their writeoffbatch value, and transClaimCancel is called once for each
 * distinct batch. Every entity in a failed batch gets an error and is dropped from the working
 * list, while entities in successful batches are left untouched. process itself does nothing.
 */
package kd.tmc.bei.business.opservice.claim;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.tmc.bei.business.service.writeoff.IWriteOffService;
import kd.tmc.bei.business.service.writeoff.WriteOffServiceFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description:
 * 按核销批次取消认领核销，失败批次的数据不再继续处理
 *
 */
public class CancelClaimWriteOffService extends AbstractTmcBizOppService {

    /**
     * 增加核销批次号selector
     */
    @Override
    public List<String> getSelector() {
        // The batch number has to be loaded because beforeProcess reads it from every data entity
        // to build the groups.
        List<String> selector = super.getSelector();
        selector.add("writeoffbatch");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);

        // 按批次处理
        Map<String, List<ExtendedDataEntity>> batchMap =
                dataEntities.stream().collect(Collectors.groupingBy(t -> t.getDataEntity().getString("writeoffbatch")));

        IWriteOffService service = WriteOffServiceFactory.getWriteOffService();
        // Each distinct batch is cancelled exactly once, so five entities in batches A, A, B, B, B
        // lead to two calls, one for A and one for B.
        Map<String, GenericServiceResult<Map<String, Object>>> resultMap = batchMap.keySet().stream()
                .map(t -> Tuple.create(t, service.transClaimCancel(t)))
                .collect(Collectors.toMap(t -> t.item1, t -> t.item2));

        for (Map.Entry<String, GenericServiceResult<Map<String, Object>>> entry : resultMap.entrySet()) {
            // Only failed results are acted on, and successful batches stay in dataEntities.
            if (!entry.getValue().getSuccess()) {
                addBatchErrorMessage(dataEntities, batchMap, entry.getKey(), entry.getValue().getMessage());
            }

        }
    }

    private void addBatchErrorMessage(List<ExtendedDataEntity> dataEntities, Map<String,
            List<ExtendedDataEntity>> batchIdMap, String batchId, String message) {
        // The service message is copied to every entity of the failed batch, and each one is then
        // removed from the list that beforeProcess received.
        List<ExtendedDataEntity> errorExtends = batchIdMap.get(batchId);
        if (EmptyUtil.isNoEmpty(errorExtends)) {
            for (ExtendedDataEntity extendedData : errorExtends) {
                operationResult.addErrorInfo(new ValidationErrorInfo("", extendedData,
                        ResultCodeEnum.ERROR.getCode(), "", message, ErrorLevel.Error));
                dataEntities.remove(extendedData);
            }
        }
    }

    /**
     * Left empty because all cancellation work happens in beforeProcess.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }
}
