/*
 * Reverses write-offs for selected transaction details by their write-off batch. beforeProcess
 * groups the details by writeoffbatch and cancels every distinct batch in one cancelWriteOffBill
 * call on cas_writeoff. If the call fails, each batch listed in the result's errorList has its
 * message added as an error for all of that batch's details, and those details are removed from
 * the list. Removing them keeps any later step from treating them as processed. process is left
 * empty because all the work happens in beforeProcess.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.tmc.bei.business.service.writeoff.WriteOffServiceFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailCancelWriteOffService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Adds the write-off fields to the parent selector so beforeProcess can read
        // writeoffbatch.
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("writeoffbatch");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        /**
        * 按核销批次号分组
        */
        Map<String, List<ExtendedDataEntity>> batchIdMap = dataEntities.stream().collect(Collectors.groupingBy(t->t.getDataEntity().getString("writeoffbatch")));
        /**
         * 执行反核销
         */
        GenericServiceResult<Map<String, Object>> result = WriteOffServiceFactory.getWriteOffService().cancelWriteOffBill("cas_writeoff", new ArrayList<>(batchIdMap.keySet()));
        if (!result.getSuccess()){
            Map<String, Object> data = result.getData();
            // The result data maps each failed batch id to its error text, alongside the errorList
            // set of failed ids.
            if (null != data && data.containsKey("errorList")){
                Set<String> errorList = (Set)data.get("errorList");
                errorList.forEach(batchId -> {
                    /**
                     * 获取错误信息
                     */
                    String message = (String) data.get(batchId);
                    /**
                     * 获取核销批次对应的流水
                     */
                    List<ExtendedDataEntity> errorExtends = batchIdMap.get(batchId);
                    if (EmptyUtil.isNoEmpty(errorExtends)){
                        for (ExtendedDataEntity extendedData : errorExtends) {
                            this.operationResult.addErrorInfo(new ValidationErrorInfo("",extendedData, ResultCodeEnum.ERROR.getCode(),"",message, ErrorLevel.Error));
                            // Safe while iterating, because the loop walks the grouped list and
                            // not dataEntities.
                            dataEntities.remove(extendedData);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 反核销已在 beforeProcess 中完成
    }

}
