/*
 * Posts transaction details selected on the workbench by generating and saving target bills.
 * execute turns the keys into strings and rejects large batches. It skips ids already held by a
 * kdtx distributed transaction or whose mutex is refused. WorkBenchHelper then supplies target
 * bills grouped by entity, and each group is saved. Saved or failed bills are traced back to their
 * source ids in the caller's OperationResult. Mutexes taken here are always released in finally.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.business.service.factory.IWorkBenchService;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description:工作台入账
 *
 */
public class WorkBenchServiceImpl implements IWorkBenchService {
    private static final Log LOGGER = LogFactory.getLog(WorkBenchServiceImpl.class);

    /**
     * Single-instance
     */
    static final class Singleton {
        /**
         * The holder class is loaded only on the first getInstance call, so the instance is
         * created once and lazily.
         */
        private static WorkBenchServiceImpl instance = new WorkBenchServiceImpl();
    }

    /**
     * 获取实例
     */
    public static WorkBenchServiceImpl getInstance() {
        return WorkBenchServiceImpl.Singleton.instance;
    }

    /**
     * Upper bound on ids per call, checked by checkMax.
     */
    public static final Long MAX_COUNT = 2000L;

    /**
     * 检查最大生单数量
     */
    public void checkMax(Long count) {
        // The check is >, so a batch of exactly 2000 passes and a batch of 2001 is rejected.
        if (count > MAX_COUNT) {
            throw new KDBizException(ResManager.loadKDString("本批次交易明细生单数据量超过2000，请分批操作。", "AutoMatchServiceImpl_3", "tmc-bei-business", new Object[0]));
        }
    }

    @Override
    @SdkDeprecated
    public boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way) {
        // A true return means result ended in failure. Empty input returns false before any lock
        // is touched.
        boolean errorFlag = false;
        if (selectedPks == null || selectedPks.length == 0) {
            return false;
        }
        List<String> businessIds = new ArrayList<>(selectedPks.length);
        for (Object selectedPk : selectedPks) {
            businessIds.add(String.valueOf(selectedPk));
        }
        // 生单控制
        checkMax((long) businessIds.size());

        /* ********* kdtx分布式事务 start ********* */
        List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
        // The batch is aborted only when every id is locked: with 5 ids and 5 locked it throws,
        // but with 2 of 5 locked it continues and reports the 2 one by one in the loop below.
        if (businessIds.size() == lockBusinessIds.size()) {
            LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", lockBusinessIds.toString());
            throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_0", "tmc-bei-business", new Object[0]));
        }
        // 申请互斥锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(businessIds, entity, "batchWork_bench");
        List<OperateErrorInfo> errors = new ArrayList<>();
        // Only ids listed in requestIds are processed below and later released.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(businessIds, errors, request);

        /* ********* kdtx分布式事务 end ********* */
        List<Object> list = new ArrayList<>(8);
        try {
            for (Object selectedPk : selectedPks) {
                // Ids are compared as strings because both lists were built from string forms. A
                // key is kept only if no kdtx lock holds it and its mutex was granted; any other
                // key gets its own error entry in result.
                if (!lockBusinessIds.contains(selectedPk.toString()) && requestIds.contains(selectedPk.toString())) {
                    list.add(selectedPk);
                } else {
                    LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", selectedPk.toString());
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(selectedPk.toString());
                    operateErrorInfo.setMessage(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_0", "tmc-bei-business", new Object[0]));
                    result.addErrorInfo(operateErrorInfo);
                }
            }
            if (list.size() > 0) {
                LOGGER.info("[WorkBenchServiceImpl]入账id列表：{}", list);
                // Passed in empty and serialized right after the helper call, so whatever the
                // helper writes into it reaches the save operation through option.
                Map<Long, String> ruleNameMap = new HashMap<>(list.size() * 2);
                Map<String, DynamicObject[]> businessBills = WorkBenchHelper.getTargetBillByWay(list.toArray(), entity, way, target, false, result, ruleNameMap);
                option.setVariableValue("ruleNameMap", SerializationUtils.toJsonString(ruleNameMap));
                List<Object> successIdList = new ArrayList<>(10);
                // Each entry maps a target entity name to the bills to save for it, and entries
                // with no bills are skipped.
                for (Map.Entry<String, DynamicObject[]> entry : businessBills.entrySet()) {
                    if (EmptyUtil.isEmpty(entry.getValue())) {
                        continue;
                    }
                    // Indexes bills by primary key so that success and error ids from the save can
                    // be matched back. Collectors.toMap throws on a duplicate key, and the catch
                    // below turns that into errors for every kept id.
                    Map<Object, DynamicObject> idAndObjectMap = Arrays.stream(entry.getValue()).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
                    OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", entry.getKey(), entry.getValue(), option);
                    LOGGER.info("WorkBenchServiceImpl execute save operationResult: {}", operationResult.toString());
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (EmptyUtil.isNoEmpty(successPkIds)) {
                        for (Object pkId : successPkIds) {
                            DynamicObject dynamicObject = idAndObjectMap.get(pkId);
                            if (EmptyUtil.isEmpty(dynamicObject)) {
                                continue;
                            }
                            // Success is reported as the bill's sourcebillid, the originating
                            // detail id, not as the saved bill's own id.
                            long sourceBillId = dynamicObject.getLong("sourcebillid");
                            if (EmptyUtil.isNoEmpty(sourceBillId)) {
                                successIdList.add(sourceBillId);
                            }
                        }
                    }
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
                        // If the save fails but reports neither errors nor successes (0 + 0), the
                        // throw hands its message to the catch, which marks the whole kept list as
                        // failed.
                        int successCnt = EmptyUtil.isNoEmpty(operationResult.getSuccessPkIds()) ? operationResult.getSuccessPkIds().size() : 0;
                        int size = allErrorOrValidateInfoList.size() + successCnt;
                        if (size == 0) {
                            throw new KDBizException(operationResult.getMessage());
                        }
                        // Each error on a target bill is mapped to its source id. Errors whose key
                        // matches no bill in this group are dropped.
                        for (IOperateInfo errorInfo : allErrorOrValidateInfoList) {
                            Object pkValue = errorInfo.getPkValue();
                            DynamicObject dynamicObject = idAndObjectMap.get(pkValue);
                            if (EmptyUtil.isEmpty(dynamicObject)) {
                                continue;
                            }
                            long sourceBillId = dynamicObject.getLong("sourcebillid");
                            if (EmptyUtil.isNoEmpty(sourceBillId)) {
                                OperateErrorInfo info = new OperateErrorInfo();
                                info.setLevel(ErrorLevel.Error);
                                info.setPkValue(sourceBillId);
                                info.setMessage(errorInfo.getMessage());
                                result.addErrorInfo(info);
                            }
                        }
                    }
                }
                // Replaces any success ids already in result with the source ids collected across
                // all groups. This line is not reached if an exception occurs.
                result.setSuccessPkIds(successIdList);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            // One failure fails the whole kept list, including ids whose bills in earlier groups
            // were already saved.
            for (Object pk : list) {
                result.addErrorInfo(getOperateErrorInfo(pk, e.getMessage()));
            }
        } finally {
            // Only granted mutexes are released. kdtx locks are not released here because this
            // method never acquired them.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, entity, "batchWork_bench");
            }
        }

        if (!result.isSuccess()) {
            errorFlag = true;
        }

        return errorFlag;
    }

    /**
     * Builds an error-level entry for one key with the given message.
     */
    private OperateErrorInfo getOperateErrorInfo(Object pk, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(message);
        return operateErrorInfo;
    }

}
