/*
 * Runs write-off and cancel-write-off of bank transaction details against core business bills,
 * batch by batch, and reports a combined result. Each batch is checked by the per-bill-type
 * business services and by TransDetailWriteOffService, then reserved (camp-on), then recorded as
 * bei_transbill_wflk link rows, and finally its process or cancel calls are registered in an
 * ECGlobalSession. Which cloud, app and service each bill type uses comes from
 * cas_corebill_setting rows, looked up by biztype and bill type number. Every path that touches a
 * batch's link rows holds the distributed lock "tmc/bei/wflink/" + batchId. Each step's result
 * data carries the batch id under BATCH_ID so that getServiceResult can sort batches into
 * successes and failures.
 */
package kd.tmc.bei.business.service.writeoff.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.DetailManualWriteOffHelper;
import kd.tmc.bei.business.service.writeoff.DtxWriteOffParam;
import kd.tmc.bei.business.service.writeoff.IWriteOffService;
import kd.tmc.bei.business.service.writeoff.WriteOffInvokeConfig;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.param.WriteOffParam;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 核销，取消核销服务
 */
public class WriteOffServiceImpl implements IWriteOffService {
    private static final Log logger = LogFactory.getLog(WriteOffServiceImpl.class);
    /**
     * Key under which each batch id is stored in result data maps and in the business-service
     * parameter map; getServiceResult reads it to key its success and error lists.
     */
    public static final String BATCH_ID = "batchId";

    /**
     * Loads the core-bill settings once for the bill types of all batches, groups the params by
     * batch id, and runs writeOffMatch per batch only when bizType is "cas_writeoff". For any
     * other bizType the result list stays empty, so the merged result is a plain success with an
     * empty data map.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> writeOffBill(String bizType, String confirmType,
                                                                 List<WriteOffParam> paramList) {
        logger.info("process bizType[{}],param size[{}]", bizType, paramList.size());
        // 核销时过滤交易明细单据类型
        Set<String> billType = paramList.stream().map(WriteOffParam::getBillType)
                .filter(t -> !"bei_transdetail_cas".equals(t)).collect(Collectors.toSet());
        // Transaction-detail rows are left out of the lookup because they have no core-bill
        // setting; each batch checks its own types against this shared map later.
        Map<String, DynamicObject> billTypeMap = getCoreBillSetting("cas_writeoff", billType);
        // One list per batch id; each list becomes one independent writeOffMatch call, so one
        // failed batch does not stop the others.
        Map<String, List<WriteOffParam>> batchMap = paramList.stream().collect(Collectors.groupingBy(WriteOffParam::getBatchId));
        List<GenericServiceResult<Map<String, Object>>> resultList = new ArrayList<>(10);
        if (StringUtils.equalsAny(bizType, "cas_writeoff")) {
            // 按批次分别处理
            resultList = batchExecute(t -> this.writeOffMatch(confirmType, t, billTypeMap), batchMap.values());
        }
        return getServiceResult(resultList);
    }

    /**
     * Merges per-batch results into one reply. Only failed results whose data holds a batch id are
     * counted as errors. Example: A succeeds, B fails with "x", C fails with a blank message; the
     * message reports 1 success and 2 failures with error text "【x】". The data holds successList
     * [A], errorList {B, C}, and B→"x", C→"". With no failures, the reply is SUCCESS with an empty
     * data map.
     */
    private GenericServiceResult<Map<String, Object>> getServiceResult(List<GenericServiceResult<Map<String, Object>>> resultList) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        // A failure without a message is stored under its batch id as "", so it still counts as a
        // failure.
        Map<String, String> errorMap = resultList.stream().filter(t -> !t.getSuccess())
                .filter(t -> Objects.nonNull(t.getData()) && Objects.nonNull(t.getData().get(BATCH_ID)))
                .collect(Collectors.toMap(t -> t.getData().get(BATCH_ID).toString(), t -> Objects.nonNull(t.getMessage()) ? t.getMessage() : ""));
        if (!errorMap.isEmpty()) {
            List<String> successList = resultList.stream().filter(GenericServiceResult::getSuccess)
                    .filter(t -> Objects.nonNull(t.getData()) && Objects.nonNull(t.getData().get(BATCH_ID)))
                    .map(t -> t.getData().get(BATCH_ID).toString()).collect(Collectors.toList());
            result.setSuccess(Boolean.FALSE);
            result.setCode(ResultCodeEnum.ERROR.getCode());
            // Blank messages are dropped from the joined text but still count as failures; each
            // remaining message is wrapped in 【】 and they are joined with no separator.
            String errorMessage = errorMap.values().stream().filter(StringUtils::isNotBlank)
                    .map(t->"【" + t + "】").collect(Collectors.joining());
            result.setMessage(ResManager.loadKDString("成功数量：%1$s，失败数量：%2$s。错误信息：“%3$s”。", "WriteOffServiceImpl_0", "tmc-bei-business",
                    String.valueOf(successList.size()), String.valueOf(errorMap.size()), errorMessage));
            resMap.put("successList", successList);
            resMap.put("errorList", errorMap.keySet());
            // Each failed batch id is also a key of its own, holding its message, next to the
            // successList and errorList entries.
            resMap.putAll(errorMap);
        }
        return result;
    }

    /**
     * Applies fun to each element and collects the results in iteration order. With exactly one
     * element, it calls fun directly instead of using a stream; an empty list gives no results.
     */
    private <T, W> List<W> batchExecute(Function<T, W> fun, Collection<T> list) {
        List<W> resultList = new ArrayList<>(10);
        if (list.size() != 1) {
            resultList = list.stream().map(fun).collect(Collectors.toList());
        } else {
            resultList.add(fun.apply(list.iterator().next()));
        }
        return resultList;
    }

    /**
     * Runs cancelWriteOff once per batch id, passing bizType on as the setting type, and merges
     * the results the same way writeOffBill does.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> cancelWriteOffBill(String bizType, List<String> batchIdList) {
        logger.info("process bizType[{}],batchIdList size[{}]", bizType, batchIdList.size());
        List<GenericServiceResult<Map<String, Object>>> resultList = batchExecute(t -> this.cancelWriteOff(bizType, t), batchIdList);
        return getServiceResult(resultList);
    }

    /**
     * Checks a claim batch without reserving or saving anything. It confirms that every
     * non-transaction bill type has an enabled cas_claimbill setting, then runs invokeVerify in
     * claim mode. On success it returns a plain success carrying only the batch id; otherwise it
     * returns the failing step's result. Any exception is caught and reported as an ERROR result
     * with its stack trace text.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> claimVerify(List<WriteOffParam> paramList) {
        logger.info("claimVerify param size[{}]", paramList.size());
        // 过滤交易明细单据类型
        Set<String> billTypes = paramList.stream().map(WriteOffParam::getBillType)
                .filter(t -> !"bei_transdetail_cas".equals(t)).collect(Collectors.toSet());
        Map<String, DynamicObject> billTypeConfigMap = getCoreBillSetting("cas_claimbill", billTypes);
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        // The first param's batch id is used for the whole list, so callers must pass params of a
        // single batch, and the list must not be empty.
        String batchId = paramList.get(0).getBatchId();
        resMap.put(BATCH_ID, batchId);
        try {
            Set<String> allBillType = paramList.stream().map(WriteOffParam::getBillType)
                    .filter(t -> !"bei_transdetail_cas".equals(t)).collect(Collectors.toSet());
            // Fails when any requested bill type lacks an enabled setting. Example: types {X, Y}
            // with only X configured returns the "configuration does not exist" error before any
            // service is called.
            if (!billTypeConfigMap.keySet().containsAll(allBillType)) {
                logger.error("批次【{}】关联核心单据类型配置不存在", batchId);
                result.setMessage(ResManager.loadKDString("批次“%s”关联核心单据类型配置不存在。", "WriteOffServiceImpl_1", "tmc-bei-business",
                        batchId));
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                return result;
            }
            Map<String, List<WriteOffParam>> billTypeParam = paramList.stream().collect(Collectors.groupingBy(WriteOffParam::getBillType));
            // The params must include at least one bei_transdetail_cas entry; otherwise get
            // returns null, and the resulting exception ends up in the catch block as an error
            // result.
            List<Long> transIds = billTypeParam.get("bei_transdetail_cas").stream()
                    .map(t -> Long.parseLong(t.getBillId().toString())).collect(Collectors.toList());
            // 业务服务入参
            List<Map<String, Object>> billList = billTypeParam.entrySet().stream()
                    .filter(t -> !"bei_transdetail_cas".equals(t.getKey()))
                    .flatMap(t -> t.getValue().stream()).map(WriteOffParam::toParamMap).collect(Collectors.toList());
            Map<String, Object> billParam = makeBizServiceParam(batchId, transIds, billList);
            // true selects claim mode for verifyTrans; writeOffMatch passes false.
            GenericServiceResult<Map<String, Object>> verifyResult = invokeVerify(batchId, billTypeConfigMap, transIds, billParam, true);
            if (verifyResult.getSuccess()) {
                return result;
            }
            return verifyResult;
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(),
                    ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
            return result;
        }
    }

    /**
     * Reserves a claim batch's transaction details and rewrites its link rows, all under the batch
     * lock and in one local transaction. If the camp-on reports failure, its result is returned as
     * is. An exception rolls the transaction back and becomes an ERROR result. Unlike
     * writeOffMatch, no business-bill service is called here.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> claimTransCampOn(List<WriteOffParam> paramList) {
        logger.info("claimTransCampOn param size[{}]", paramList.size());
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        String batchId = paramList.get(0).getBatchId();
        resMap.put(BATCH_ID, batchId);
        Map<String, List<WriteOffParam>> billTypeParam = paramList.stream().collect(Collectors.groupingBy(WriteOffParam::getBillType));
        // As in claimVerify, a bei_transdetail_cas entry is required, but here the lookup runs
        // before the try block, so a missing entry throws to the caller instead of becoming an
        // error result.
        List<Long> transIds = billTypeParam.get("bei_transdetail_cas").stream()
                .map(t -> Long.parseLong(t.getBillId().toString())).collect(Collectors.toList());
        // The same lock key is used by every method that reads or writes this batch's link rows,
        // so claim, write-off and cancel for one batch run one at a time.
        DLock lock = DLock.create("tmc/bei/wflink/" + batchId, "bill write off link");
        try {
            lock.lock();
            try (TXHandle h = TX.required()) {
                try {
                    GenericServiceResult<Map<String, Object>> campOnResult = TransDetailWriteOffService.getInstance().transCampOn(batchId, transIds);
                    if (!campOnResult.getSuccess()) {
                        return campOnResult;
                    }
                    // Builds one link row per bill type with confirm type "claim" and status
                    // PROCESS.
                    List<DynamicObject> originList = transToWfLink("claim", batchId, billTypeParam);
                    // 清理该批次已有的关联记录后重新保存
                    DeleteServiceHelper.delete("bei_transbill_wflk", new QFilter("batchid", "=", batchId).toArray());
                    // Deleting first lets a repeated camp-on of the same batch replace the old
                    // rows instead of adding duplicates.
                    SaveServiceHelper.save(originList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // Marks the transaction for rollback so the camp-on, delete and save are
                    // undone together, then rethrows so the outer catch builds the error result.
                    h.markRollback();
                    logger.error("TransDetailBillLinkService error:", e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(),
                    ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Checks whether a claimed batch may be cancelled, under the batch lock. The batch must have
     * link rows, and every row must be DONE. It rebuilds the per-bill-type parameters from the
     * stored link entries and runs invokeCancelVerify against the cas_claimbill settings. Nothing
     * is changed, and the lock is always released in finally.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> claimCancelVerify(String batchId) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        DLock lock = DLock.create("tmc/bei/wflink/" + batchId, "bill write off link");
        try {
            lock.lock();
            DynamicObject[] objects = TmcDataServiceHelper.load("bei_transbill_wflk",
                    "billtype,wirteoffstatus,modifytime,",
                    new QFilter("batchid", "=", batchId).toArray());
            // No link rows means the batch id is unknown, so the "batch not found" error is
            // returned.
            if (objects.length == 0) {
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("找不到批次号。", "WriteOffServiceImpl_2", "tmc-bei-business"));
                return result;
            }

            List<DynamicObject> doneObjects = Arrays.stream(objects)
                    .filter(t -> WriteOffStatusEnum.DONE.getValue().equals(t.getString("wirteoffstatus")))
                    .collect(Collectors.toList());
            // A single row in any status other than DONE, for example PROCESS or CANCEL, fails the
            // whole batch.
            if (doneObjects.size() != objects.length) {
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("核销状态不正确。", "WriteOffServiceImpl_3", "tmc-bei-business"));
                return result;
            }
            // One link row per bill type is expected, as transToWfLink writes them; the map is
            // keyed by the bill type's number.
            Map<String, DynamicObject> allBillTypeMap = Arrays.stream(objects).collect(Collectors.toMap(t ->
                            t.getDynamicObject("billtype").getString("number"),
                    Function.identity()));
            // The query returns one flat row per link entry, carrying its bill type, bill id,
            // entry id and amount, grouped here by bill type.
            Map<String, List<DynamicObject>> billObjectMap = QueryServiceHelper.query("bei_transbill_wflk",
                            "billtype,entryentity.billid,entryentity.entry,entryentity.amount",
                            new QFilter("batchid", "=", batchId).toArray()).stream()
                    .collect(Collectors.groupingBy(t -> t.getString("billtype")));
            // 业务服务入参
            List<Long> transIds = billObjectMap.getOrDefault("bei_transdetail_cas", Collections.emptyList())
                    .stream().map(t -> Long.parseLong(t.getString("entryentity.billid"))).collect(Collectors.toList());
            // Non-transaction entries are rebuilt as WriteOffParam maps from the stored bill id,
            // entry id and amount; fields not stored in these columns are not passed in.
            List<Map<String, Object>> billList =
                    billObjectMap.entrySet().stream()
                            .filter(t -> !"bei_transdetail_cas".equals(t.getKey()))
                            .flatMap(t -> t.getValue().stream())
                            .map(t -> new WriteOffParam(t.getString("billtype"),
                                    Long.parseLong(t.getString("entryentity.billid")),
                                    t.getLong("entryentity.entry"),
                                    t.getBigDecimal("entryentity.amount")).toParamMap())
                            .collect(Collectors.toList());
            // Every bill type, including bei_transdetail_cas, gets its own DtxWriteOffParam, but
            // all of them share the same transIds and billList. invokeCancelVerify needs the
            // transaction-detail key to exist.
            Map<String, DtxWriteOffParam> paramMap = billObjectMap.keySet().stream()
                    .map(t -> new DtxWriteOffParam(batchId, t, transIds, billList))
                    .collect(Collectors.toMap(DtxWriteOffParam::getBillType, Function.identity()));
            // The setting lookup excludes the transaction-detail type because it has no core-bill
            // setting.
            Set<String> allBillType = new HashSet<>(allBillTypeMap.keySet());
            allBillType.remove("bei_transdetail_cas");
            Map<String, DynamicObject> billTypeConfigMap = getCoreBillSetting("cas_claimbill", allBillType);
            // Only the success flag of the check result is used; on success a fresh result
            // carrying just the batch id is returned.
            GenericServiceResult<Map<String, Object>> verifyResult = invokeCancelVerify(batchId, billTypeConfigMap, paramMap);
            if (verifyResult.getSuccess()) {
                return result;
            }
            return verifyResult;
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(),
                    ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Cancels a claim on the transaction-detail side only, throwing KDBizException on any failure
     * instead of returning a result. Under the batch lock and one local transaction, it cancels
     * the write-off of the listed transaction details and then marks every link row of the batch
     * CANCEL. No business-bill service is called and no status is checked first.
     */
    @Override
    public void claimTransCancel(String batchId) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        DLock lock = DLock.create("tmc/bei/wflink/" + batchId, "bill write off link");
        try {
            lock.lock();
            try (TXHandle h = TX.required()) {
                try {
                    DynamicObject[] originArr = TmcDataServiceHelper.load("bei_transbill_wflk",
                            "billtype,wirteoffstatus,modifytime,entryentity.billid",
                            new QFilter("batchid", "=", batchId).toArray());
                    // Only link rows whose bill type number is bei_transdetail_cas give
                    // transaction ids; their entry bill ids are parsed as longs.
                    List<Long> transIds = Arrays.stream(originArr)
                            .filter(t -> "bei_transdetail_cas".equals(t.getDynamicObject("billtype")
                                            .getString("number")))
                            .flatMap(t->t.getDynamicObjectCollection("entryentity").stream())
                            .map(t -> Long.parseLong(t.getString("billid"))).collect(Collectors.toList());
                    GenericServiceResult<Map<String, Object>> transResult = TransDetailWriteOffService.getInstance().transCancelWriteOff(transIds);
                    if (!transResult.getSuccess()) {
                        // Throwing inside the inner try makes the catch block mark the rollback,
                        // so a failed cancel leaves the link rows unchanged.
                        throw new KDBizException(transResult.getMessage());
                    }
                    // All rows of the batch are set to CANCEL with a new modify time, whatever
                    // their current status.
                    for (DynamicObject obj : originArr) {
                        obj.set("wirteoffstatus", WriteOffStatusEnum.CANCEL.getValue());
                        obj.set("modifytime", new Date());
                    }
                    SaveServiceHelper.update(originArr);
                } catch (Exception e) {
                    h.markRollback();
                    logger.error("TransDetailBillLinkService error:", e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            // Any failure, including one from the cancel service, reaches the caller as a
            // KDBizException carrying only the message text.
            throw new KDBizException(e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Cancels a claim batch through invokeCancelWriteOff under the batch lock, without the
     * existence and DONE-status checks and without invokeCancelVerify. The cas_claimbill settings
     * decide which business cancel services get registered. Exceptions become an ERROR result
     * carrying the batch id.
     */
    @Override
    public GenericServiceResult<Map<String, Object>> transClaimCancel(String batchId) {
        DLock lock = DLock.create("tmc/bei/wflink/" + batchId, "bill write off link");
        try {
            lock.lock();
            DynamicObject[] objects = TmcDataServiceHelper.load("bei_transbill_wflk",
                    "billtype,wirteoffstatus,modifytime,",
                    new QFilter("batchid", "=", batchId).toArray());
            Map<String, DynamicObject> allBillTypeMap = Arrays.stream(objects).collect(Collectors.toMap(t ->
                            t.getDynamicObject("billtype").getString("number"),
                    Function.identity()));
            Map<String, List<DynamicObject>> billObjectMap = QueryServiceHelper.query("bei_transbill_wflk",
                            "billtype,entryentity.billid,entryentity.entry,entryentity.amount",
                            new QFilter("batchid", "=", batchId).toArray()).stream()
                    .collect(Collectors.groupingBy(t -> t.getString("billtype")));
            List<Long> transIds = billObjectMap.getOrDefault("bei_transdetail_cas", Collections.emptyList())
                    .stream().map(t -> Long.parseLong(t.getString("entryentity.billid"))).collect(Collectors.toList());
            List<Map<String, Object>> billList =
                    billObjectMap.entrySet().stream()
                            .filter(t -> !"bei_transdetail_cas".equals(t.getKey()))
                            .flatMap(t -> t.getValue().stream())
                            .map(t -> new WriteOffParam(t.getString("billtype"),
                                    Long.parseLong(t.getString("entryentity.billid")),
                                    t.getLong("entryentity.entry"),
                                    t.getBigDecimal("entryentity.amount")).toParamMap())
                            .collect(Collectors.toList());
            Map<String, DtxWriteOffParam> paramMap = billObjectMap.keySet().stream()
                    .map(t -> new DtxWriteOffParam(batchId, t, transIds, billList))
                    .collect(Collectors.toMap(DtxWriteOffParam::getBillType, Function.identity()));
            Set<String> allBillType = new HashSet<>(allBillTypeMap.keySet());
            allBillType.remove("bei_transdetail_cas");
            Map<String, DynamicObject> billTypeConfigMap = getCoreBillSetting("cas_claimbill", allBillType);
            // All loaded link rows are passed in, so all of them are set to CANCEL when the
            // transaction-detail cancel succeeds.
            return invokeCancelWriteOff(batchId, Arrays.asList(objects), billTypeConfigMap, paramMap);
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            Map<String, Object> resMap = new HashMap<>(16);
            resMap.put(BATCH_ID, batchId);
            return new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(),
                    ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes off one batch. Steps, in order: confirm every bill type has a setting, narrow the
     * settings to this batch, verify, then under the batch lock camp on every type and register
     * the process services. Verification runs before the lock is taken. Each step returns its own
     * failing result; any exception becomes an ERROR result with the batch id.
     */
    private GenericServiceResult<Map<String, Object>> writeOffMatch(String confirmType, List<WriteOffParam> paramList,
                                                                    Map<String, DynamicObject> billTypeConfigMap) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        // All params in the list share one batch id because writeOffBill grouped them by it.
        String batchId = paramList.get(0).getBatchId();
        resMap.put(BATCH_ID, batchId);
        try {
            Set<String> allBillType = paramList.stream().map(WriteOffParam::getBillType)
                    .filter(billType -> !"bei_transdetail_cas".equals(billType)).collect(Collectors.toSet());
            // Example: a batch with bill types {X} when only {Y} has a setting stops here with the
            // configuration error.
            if (!billTypeConfigMap.keySet().containsAll(allBillType)) {
                logger.error("批次【{}】关联核心单据类型配置不存在", batchId);
                result.setMessage(ResManager.loadKDString("批次“%s”关联核心单据类型配置不存在。", "WriteOffServiceImpl_4", "tmc-bei-business",
                        batchId));
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                return result;
            }
            // 过滤本批次的配置
            billTypeConfigMap = billTypeConfigMap.entrySet().stream()
                    .filter(t -> allBillType.contains(t.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Grouping includes bei_transdetail_cas so its ids can be pulled out, and so
            // transToWfLink later writes a link row for it too.
            Map<String, List<WriteOffParam>> billTypeParam = paramList.stream().collect(Collectors.groupingBy(WriteOffParam::getBillType));
            // A batch with no bei_transdetail_cas param gets null here, and the exception is
            // caught below as an error result.
            List<Long> transIds = billTypeParam.get("bei_transdetail_cas").stream()
                    .map(t -> Long.parseLong(t.getBillId().toString())).collect(Collectors.toList());
            List<Map<String, Object>> billList = billTypeParam.entrySet().stream()
                    .filter(t -> !"bei_transdetail_cas".equals(t.getKey()))
                    .flatMap(t -> t.getValue().stream()).map(WriteOffParam::toParamMap).collect(Collectors.toList());
            // The bill type is left null because invokeUnCampOn and invokeWriteOff set it on this
            // shared instance before each registration.
            DtxWriteOffParam dtxWriteOffParam = new DtxWriteOffParam(batchId, null, transIds, billList);
            // 业务服务入参
            Map<String, Object> billParam = makeBizServiceParam(batchId, transIds, billList);
            // false selects non-claim mode for verifyTrans.
            GenericServiceResult<Map<String, Object>> verifyResult = invokeVerify(batchId, billTypeConfigMap, transIds, billParam, false);
            if (!verifyResult.getSuccess()) {
                return verifyResult;
            }
            // Camp-on and registration run under the batch lock so a concurrent cancel of the same
            // batch cannot read half-written link rows; unlock is in finally so an early return
            // still releases it.
            DLock lock = DLock.create("tmc/bei/wflink/" + batchId, "bill write off link");
            try {
                lock.lock();
                // Reserves each bill type and the transaction details and saves link rows with
                // status PROCESS; on failure the reservations already made are released inside
                // invokeCampOn.
                GenericServiceResult<Map<String, Object>> campOnResult = invokeCampOn(batchId, billTypeConfigMap, transIds,
                        dtxWriteOffParam, confirmType, billTypeParam);
                if (!campOnResult.getSuccess()) {
                    return campOnResult;
                }
                // Only registers the business process calls in a global session; the batch
                // succeeds here when registration throws no exception.
                GenericServiceResult<Map<String, Object>> writeResult = invokeWriteOff(dtxWriteOffParam, billTypeConfigMap);
                if (writeResult.getSuccess()) {
                    return result;
                }
                return writeResult;
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(),
                    ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
        }
        return result;
    }

    /**
     * Cancels a completed write-off batch under the batch lock: the batch must exist and every
     * link row must be DONE. It then runs the cancel checks and, if they pass, the cancel itself,
     * looking up settings under the given bizType. Failures from either step get the batch id set
     * before being returned.
     */
    private GenericServiceResult<Map<String, Object>> cancelWriteOff(String bizType, String batchId) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        DLock lock = DLock.create("tmc/bei/wflink/" + batchId, "bill write off link");
        try {
            lock.lock();
            DynamicObject[] objects = TmcDataServiceHelper.load("bei_transbill_wflk",
                                                                "billtype,wirteoffstatus,modifytime,",
                                                                new QFilter("batchid",
                                                                            "=", batchId).toArray());
            // With no link rows, the batch is reported as not found before any service is called.
            if (objects.length == 0) {
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("找不到批次号。", "WriteOffServiceImpl_5", "tmc-bei-business"));
                return result;
            }

            List<DynamicObject> doneObjects = Arrays.stream(objects)
                    .filter(t -> WriteOffStatusEnum.DONE.getValue().equals(t.getString("wirteoffstatus")))
                    .collect(Collectors.toList());
            // Any row that is not DONE fails the batch, so doneObjects equals all rows from here on.
            if (doneObjects.size() != objects.length) {
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("核销状态不正确。", "WriteOffServiceImpl_6", "tmc-bei-business"));
                return result;
            }
            Map<String, DynamicObject> allBillTypeMap = Arrays.stream(objects).collect(Collectors.toMap(t ->
                            t.getDynamicObject("billtype").getString("number"),
                    Function.identity()));
            Map<String, List<DynamicObject>> billObjectMap = QueryServiceHelper.query("bei_transbill_wflk",
                                                                                      "billtype,entryentity.billid,entryentity.entry,entryentity.amount",
                                                                                      new QFilter("batchid", "=", batchId).toArray()).stream()
                    .collect(Collectors.groupingBy(t -> t.getString("billtype")));
            // 业务服务入参
            List<Long> transIds = billObjectMap.getOrDefault("bei_transdetail_cas", Collections.emptyList())
                    .stream().map(t -> Long.parseLong(t.getString("entryentity.billid"))).collect(Collectors.toList());
            List<Map<String, Object>> billList =
                    billObjectMap.entrySet().stream()
                            .filter(t -> !"bei_transdetail_cas".equals(t.getKey()))
                            .flatMap(t -> t.getValue().stream())
                            .map(t -> new WriteOffParam(t.getString("billtype"),
                                    Long.parseLong(t.getString("entryentity.billid")),
                                    t.getLong("entryentity.entry"),
                                    t.getBigDecimal("entryentity.amount")).toParamMap())
                            .collect(Collectors.toList());
            Map<String, DtxWriteOffParam> paramMap = billObjectMap.keySet().stream()
                    .map(t -> new DtxWriteOffParam(batchId, t, transIds, billList))
                    .collect(Collectors.toMap(DtxWriteOffParam::getBillType, Function.identity()));
            Set<String> allBillType = new HashSet<>(allBillTypeMap.keySet());
            allBillType.remove("bei_transdetail_cas");
            // Unlike the claim cancel paths, the setting type comes from the caller, for example
            // "cas_writeoff" from cancelWriteOffBill.
            Map<String, DynamicObject> billTypeConfigMap = getCoreBillSetting(bizType, allBillType);
            GenericServiceResult<Map<String, Object>> verifyResult = invokeCancelVerify(batchId, billTypeConfigMap, paramMap);
            if (!verifyResult.getSuccess()) {
                // Sets the batch id so getServiceResult can key this failure by batch.
                checkAndSetBatchId(verifyResult, batchId);
                return verifyResult;
            }
            // Passes only the DONE rows, which after the check above are all rows.
            GenericServiceResult<Map<String, Object>> cancelResult = invokeCancelWriteOff(batchId, doneObjects, billTypeConfigMap, paramMap);
            if (cancelResult.getSuccess()) {
                return result;
            }
            checkAndSetBatchId(cancelResult, batchId);
            return cancelResult;
        } catch (Exception e) {
            logger.error("batchId[" + batchId + "] unknow error:", e);
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(),
                    ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs the cancel checks for one batch, stopping at the first failure. Transaction details are
     * checked first, through cancelVerifyTrans; only then is each configured bill type's
     * "cancelVerify" service called with that type's entry from paramMap. paramMap must hold a
     * bei_transdetail_cas entry. Each failure is logged, tagged with the batch id and returned; if
     * all pass, a success carrying the batch id is returned.
     */
    private GenericServiceResult<Map<String, Object>> invokeCancelVerify(String batchId,
                                                                         Map<String, DynamicObject> billTypeConfigMap,
                                                                         Map<String, DtxWriteOffParam> paramMap) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        // 先校验交易明细，通过后再调用业务服务校验
        List<Long> transIds = paramMap.get("bei_transdetail_cas").getTransIds();
        GenericServiceResult<Map<String, Object>> transResult= TransDetailWriteOffService.getInstance().cancelVerifyTrans(transIds);
        if (!transResult.getSuccess()) {
            logger.error("取消核销校验batchId【{}】单据类型【{}】不通过，消息：{}", batchId, "bei_transdetail_cas",
                    transResult.getMessage());
            checkAndSetBatchId(transResult, batchId);
            return transResult;
        }
        // A bill type in the settings but absent from paramMap passes null as the service
        // argument.
        for (Map.Entry<String, DynamicObject> entry : billTypeConfigMap.entrySet()) {
            WriteOffInvokeConfig config = DetailManualWriteOffHelper.getInvokeConfig(entry.getValue(), "cancelVerify");
            // 业务服务校验
            GenericServiceResult<Map<String, Object>> billResult = invokeBizService(batchId, config, paramMap.get(entry.getKey()));
            if (!billResult.getSuccess()) {
                logger.error("取消核销校验batchId【{}】单据类型【{}】不通过，消息：{}", batchId, entry.getKey(),
                        billResult.getMessage());
                checkAndSetBatchId(billResult, batchId);
                return billResult;
            }
        }
        return result;
    }

    /**
     * Cancels a write-off inside one local transaction. It refuses when TxCheckUtil reports any of
     * the batch's transaction ids as locked. It then begins the async "bei_cancel_writeoff" global
     * session, registers each bill type's "cancel" service, cancels the transaction details
     * locally, and, on success, sets the given link rows to CANCEL. A failed local cancel or an
     * exception marks the transaction for rollback; an exception becomes an ERROR result.
     */
    private GenericServiceResult<Map<String, Object>> invokeCancelWriteOff(String batchId, List<DynamicObject> linkList,
                                                                           Map<String, DynamicObject> billTypeConfigMap,
                                                                           Map<String, DtxWriteOffParam> paramMap) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        try (TXHandle handle = TX.required()) {
            try {
                // paramMap must hold a bei_transdetail_cas entry; its transIds list identifies the
                // transactions being cancelled.
                List<Long> transIds = paramMap.get("bei_transdetail_cas").getTransIds();
                // 交易明细正在处理中，退出。
                List<String> businessIds = transIds.stream().map(String::valueOf).collect(Collectors.toList());
                // Returns before any session is begun when any transaction id is already held, so
                // a batch already being processed is not cancelled twice.
                if (!TxCheckUtil.getLocked(businessIds).isEmpty()) {
                    result.setSuccess(Boolean.FALSE);
                    result.setCode(ResultCodeEnum.ERROR.getCode());
                    result.setMessage(ResManager.loadKDString("该批次交易明细已经在处理中，请稍后重试。", "WriteOffServiceImpl_7", "tmc-bei-business"));
                    return result;
                }
                // The transaction ids are set as the session's business info, the same ids the
                // lock check above tested.
                ECGlobalSession.begin("bei_cancel_writeoff", DBRouteConst.TMC, true);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessType("bei_transdetail_cas");
                ECGlobalSession.setBusinessInfo(businessIds);
                // Each registration passes that bill type's own DtxWriteOffParam; all of them
                // carry the same transIds and billList.
                for (Map.Entry<String, DynamicObject> entry : billTypeConfigMap.entrySet()) {
                    WriteOffInvokeConfig config =
                            DetailManualWriteOffHelper.getInvokeConfig(entry.getValue(), "cancel");
                    ECGlobalSession.register(config.getCloudValue(), config.getAppValue(), config.getServiceNameValue(),
                            paramMap.get(entry.getKey()));
                }
                GenericServiceResult<Map<String, Object>> transResult =
                        TransDetailWriteOffService.getInstance().transCancelWriteOff(transIds);
                // On a failed transaction cancel, its result is returned and the transaction is
                // rolled back, so the registered cancels never run and the link rows keep their
                // status; the rows are updated only after a success.
                if (transResult.getSuccess()) {
                    for (DynamicObject obj : linkList) {
                        obj.set("wirteoffstatus", WriteOffStatusEnum.CANCEL.getValue());
                        obj.set("modifytime", new Date());
                    }
                    SaveServiceHelper.update(linkList.toArray(new DynamicObject[0]));
                    return result;
                } else {
                    handle.markRollback();
                    return transResult;
                }
            } catch (Exception e) {
                handle.markRollback();
                logger.error("batchId[" + batchId + "] invokeCancelWriteOff error:", e);
                result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(),
                        ResultCodeEnum.ERROR.getCode(), ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
            }
        }
        return result;
    }

    /**
     * Runs the pre-write-off checks for one batch, stopping at the first failure. Each configured
     * bill type's "verify" service is called with the same billParam map; then verifyTrans checks
     * the transaction details in claim or non-claim mode; finally TxCheckUtil must report none of
     * the transaction ids as locked. Every returned result carries the batch id.
     */
    private GenericServiceResult<Map<String, Object>> invokeVerify(String batchId,
                                                                   Map<String, DynamicObject> billTypeConfigMap,
                                                                   List<Long> transIds, Map<String, Object> billParam,
                                                                   boolean isClaim) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        // 按单据类型逐个校验
        for (Map.Entry<String, DynamicObject> entry : billTypeConfigMap.entrySet()) {
            String billType = entry.getKey();
            DynamicObject billConfig = entry.getValue();
            WriteOffInvokeConfig config =
                    DetailManualWriteOffHelper.getInvokeConfig(billConfig, "verify");
            // The shared map is overwritten with the current bill type before each call, so each
            // service sees only its own type. Example: types X then Y give billType X on the first
            // call and Y on the second.
            billParam.put("billType",billType);
            // 业务服务校验
            GenericServiceResult<Map<String, Object>> billResult =
                    invokeBizService(batchId, config, billParam);
            if (!billResult.getSuccess()) {
                logger.error("batchId【{}】单据类型【{}】校验不通过，消息：{}", batchId, billType, billResult.getMessage());
                checkAndSetBatchId(billResult, batchId);
                return billResult;
            }
        }
        // 交易明细校验
        GenericServiceResult<Map<String, Object>> transResult = TransDetailWriteOffService.getInstance().verifyTrans(transIds, isClaim);
        if (!transResult.getSuccess()) {
            logger.error("batchId【{}】交易明细校验不通过，消息：{}", batchId, transResult.getMessage());
            checkAndSetBatchId(transResult, batchId);
            return transResult;
        }
        // 交易明细正在处理中，退出。
        List<String> businessIds = transIds.stream().map(String::valueOf).collect(Collectors.toList());
        // A locked transaction id means another global transaction holds it, so the batch is
        // refused with a retry-later message.
        if (!TxCheckUtil.getLocked(businessIds).isEmpty()) {
            result.setSuccess(Boolean.FALSE);
            result.setCode(ResultCodeEnum.ERROR.getCode());
            result.setMessage(ResManager.loadKDString("该批次交易明细已经在处理中，请稍后重试。", "WriteOffServiceImpl_7", "tmc-bei-business"));
            return result;
        }
        checkAndSetBatchId(result, batchId);
        return result;
    }

    /**
     * Reserves every configured bill type and then the transaction details, inside one local
     * transaction, and saves the link rows with status PROCESS. The first failed reservation
     * triggers invokeUnCampOn for the types already reserved and returns that failure. An
     * exception marks the rollback, then releases the business types already reserved the same
     * way and returns a failure with the exception message.
     */
    private GenericServiceResult<Map<String, Object>> invokeCampOn(String batchId,
                                                                   Map<String, DynamicObject> billTypeConfigMap,
                                                                   List<Long> transIds,
                                                                   DtxWriteOffParam dtxWriteOffParam,
                                                                   String confirmType,
                                                                   Map<String, List<WriteOffParam>> billTypeParam) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        resMap.put(BATCH_ID, batchId);
        List<String> successList = new ArrayList<>(10);
        List<String> allBillType = new ArrayList<>(billTypeConfigMap.keySet());
        // The transaction detail is appended last, so it is reserved only after every business
        // type succeeds. The order of the business types follows the settings map's key iteration.
        allBillType.add("bei_transdetail_cas");
        // One parameter map is shared by every business camp-on call; only its billType value
        // changes between calls.
        Map<String, Object> billParam = dtxWriteOffParam.toParamMap();
        try (TXHandle handle = TX.required()) {
            try {
                // 按单据类型逐个预占，失败时撤销已成功的预占
                for (String billType : allBillType) {
                    GenericServiceResult<Map<String, Object>> billResult;
                    // The transaction detail is reserved through the local transCampOn instead of
                    // a configured service, since it has no core-bill setting.
                    if ("bei_transdetail_cas".equals(billType)) {
                        billResult= TransDetailWriteOffService.getInstance().transCampOn(batchId, transIds);
                    } else {
                        DynamicObject billConfig = billTypeConfigMap.get(billType);
                        WriteOffInvokeConfig config = DetailManualWriteOffHelper.getInvokeConfig(billConfig, "campOn");
                        billParam.put("billType",billType);
                        // 业务服务预占
                        billResult = invokeBizService(batchId, config, billParam);
                    }
                    if (!billResult.getSuccess()) {
                        logger.error("batchId【{}】单据类型【{}】预占失败，消息：{}", batchId, billType, billResult.getMessage());
                        // successList holds only business types at this point because the
                        // transaction detail is reserved last, so every type passed to
                        // invokeUnCampOn has a setting.
                        invokeUnCampOn(batchId, billTypeConfigMap, successList, dtxWriteOffParam);
                        checkAndSetBatchId(billResult, batchId);
                        return billResult;
                    }
                    // Recorded only after a success, so a failed type is never un-reserved.
                    successList.add(billType);
                }
                // One link row per bill type in the batch, including bei_transdetail_cas, saved in
                // the same local transaction as the reservations.
                List<DynamicObject> originList = transToWfLink(confirmType, batchId, billTypeParam);
                SaveServiceHelper.save(originList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Rolls back the local transaction; reservations already made by business services
                // in this loop are released below, once the rollback is done.
                handle.markRollback();
                logger.error("invokeCampOn error:", e);
                result.setSuccess(Boolean.FALSE);
                result.setMessage(e.getMessage());
            }
        }
        if (!result.getSuccess()) {
            // The transaction details' own reservation went with the rollback.
            successList.remove("bei_transdetail_cas");
            try (TXHandle handle = TX.required()) {
                invokeUnCampOn(batchId, billTypeConfigMap, successList, dtxWriteOffParam);
            }
        }
        checkAndSetBatchId(result, batchId);
        return result;
    }

    /**
     * 返回结果的data可能为null，统一在这里处理确保batchId有值
     *
     * @param result
     * @param batchId
     */
    private void checkAndSetBatchId(GenericServiceResult<Map<String, Object>> result, String batchId) {
        Map<String, Object> data = result.getData();
        if (null == data) {
            data = new HashMap<>(16);
            result.setData(data);
        }
        // Any batch id already in the data is overwritten with the given one.
        data.put(BATCH_ID, batchId);
    }

    /**
     * Begins the async "bei_writeoff_uncampon" global session and registers each listed bill
     * type's "unCampOn" service. Before each registration the shared DtxWriteOffParam's bill type
     * is set to that type, so the instance passed in ends up holding the last type in the list.
     * Every listed type must have an entry in billTypeConfigMap.
     */
    private void invokeUnCampOn(String batchId, Map<String, DynamicObject> billTypeConfigMap, List<String> billTypeList,
                                DtxWriteOffParam dtxWriteOffParam) {
        logger.info("batch【{}】 invokeUnCampOn", batchId);
        ECGlobalSession.begin("bei_writeoff_uncampon", DBRouteConst.TMC, true);
        ECGlobalSession.setAsync(true);
        for (String billType : billTypeList) {
            DynamicObject billConfig = billTypeConfigMap.get(billType);
            WriteOffInvokeConfig config = DetailManualWriteOffHelper.getInvokeConfig(billConfig, "unCampOn");
            dtxWriteOffParam.setBillType(billType);
            ECGlobalSession.register(config.getCloudValue(), config.getAppValue(), config.getServiceNameValue(),
                    dtxWriteOffParam);
        }
    }

    /**
     * Begins the async "bei_writeoff" global session with the transaction ids as business info and
     * registers each business bill type's "process" service with the shared DtxWriteOffParam. No
     * local data is changed here. Only an exception during setup or registration makes the result
     * fail, after marking the local transaction for rollback.
     */
    private GenericServiceResult<Map<String, Object>> invokeWriteOff(DtxWriteOffParam dtxWriteOffParam,
                                                                     Map<String, DynamicObject> billTypeConfigMap) {
        Map<String, Object> resMap = new HashMap<>(16);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS, resMap);
        String batchId = dtxWriteOffParam.getBatchId();
        logger.info("invokeWriteOff batchId[{}]", batchId);
        try (TXHandle handle = TX.required()) {
            try {
                List<String> businessIds = dtxWriteOffParam.getTransIds().stream().map(String::valueOf).collect(Collectors.toList());
                ECGlobalSession.begin("bei_writeoff", DBRouteConst.TMC, true);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessType("bei_transdetail_cas");
                ECGlobalSession.setBusinessInfo(businessIds);
                for (Map.Entry<String, DynamicObject> entry : billTypeConfigMap.entrySet()) {
                    // The transaction-detail type never gets a process registration.
                    if ("bei_transdetail_cas".equals(entry.getKey())) {
                        continue;
                    }
                    DynamicObject billConfig = entry.getValue();
                    WriteOffInvokeConfig config = DetailManualWriteOffHelper.getInvokeConfig(billConfig, "process");
                    // The same parameter instance is registered each time with its bill type
                    // changed in between.
                    dtxWriteOffParam.setBillType(entry.getKey());
                    ECGlobalSession.register(config.getCloudValue(), config.getAppValue(), config.getServiceNameValue(),
                            dtxWriteOffParam);
                }
            } catch (Exception e) {
                handle.markRollback();
                logger.error("batchId[" + batchId + "] invokeWriteOff error:", e);
                result = new GenericServiceResult<>(ResultCodeEnum.ERROR.getSuccess(),
                        ResultCodeEnum.ERROR.getCode(), ExceptionUtils.getExceptionStackTraceMessage(e), resMap);
            }
        }
        return result;
    }

    /**
     * Builds one new bei_transbill_wflk object per bill type in billTypeParam, with status PROCESS
     * and one entry per param. Example: 2 transaction-detail params and 3 params of type X give 2
     * objects with 2 and 3 entries. The objects are only built here; callers save them.
     */
    private List<DynamicObject> transToWfLink(String confirmType, String batchId,
                                              Map<String, List<WriteOffParam>> billTypeParam) {
        List<DynamicObject> objectList = new ArrayList<>(10);
        for (Map.Entry<String, List<WriteOffParam>> entry : billTypeParam.entrySet()) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bei_transbill_wflk");
            obj.set("batchid", batchId);
            obj.set("billtype", entry.getKey());
            obj.set("confirmtype", confirmType);
            obj.set("wirteoffstatus", WriteOffStatusEnum.PROCESS.getValue());
            obj.set("createtime", new Date());
            DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entryentity");
            for (WriteOffParam param : entry.getValue()) {
                DynamicObject item = entryList.addNew();
                item.set("billno", param.getBillNo());
                item.set("billid", param.getBillId());
                item.set("entry", param.getEntryId());
                item.set("currency", param.getCurrencyId());
                item.set("amount", param.getBillAmount());
            }
            objectList.add(obj);
        }
        return objectList;
    }

    /**
     * The map carries the batch id, the transaction ids and the bill param maps; invokeVerify
     * later adds the current billType to the same map.
     */
    private Map<String, Object> makeBizServiceParam(String batchId, List<Long> transIds, List<Map<String, Object>> billList) {
        Map<String, Object> param = new HashMap<>(16);
        param.put(BATCH_ID, batchId);
        param.put("transIds", transIds);
        param.put("billList", billList);
        return param;
    }

    /**
     * 调用业务服务包装
     *
     * @param config
     * @param param
     * @return
     */
    private GenericServiceResult<Map<String, Object>> invokeBizService(String batchId, WriteOffInvokeConfig config, Object param) {
        GenericServiceResult<Map<String, Object>> result;
        try {
            // Any exception from the remote call is caught and turned into an ERROR result holding
            // its message, so a failing service never aborts the loops that call this method.
            result = invokeService(config.getCloudValue(), config.getAppValue(),
                    config.getServiceNameValue(), config.getMethodNameValue(), param);
        } catch (Exception e) {
            logger.error("bathchId[" + batchId + "] invoke bizService " +
                    config.getServiceNameValue() + '#' + config.getMethodNameValue() + " error:", e);
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(e.getMessage());
        }
        // The batch id is set on success and failure results alike.
        checkAndSetBatchId(result, batchId);
        return result;
    }

    /**
     * 分布式调用
     *
     * @param <T>
     * @param cloud       云
     * @param app         应用
     * @param service     服务
     * @param methodName  方法
     * @param params      参数
     * @return
     */
    @SuppressWarnings("unchecked")
    private <T> T invokeService(String cloud, String app, String service, String methodName, Object... params) {
        // A cloud value containing '-' has every '-' replaced with '.' and goes through
        // DispatchServiceHelper.invokeService; any other value goes through invokeBizService.
        // Example: "a-b" is sent as "a.b" through invokeService. The return value is cast
        // unchecked to the caller's type.
        if (cloud.contains("-")) {
            // 云标识中的'-'替换为'.'后走普通服务调用
            cloud = cloud.replaceAll("-", ".");
            return (T) DispatchServiceHelper.invokeService(cloud, app, service, methodName, params);
        }
        return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, methodName, params);
    }

    /**
     * Loads enabled cas_corebill_setting rows for the given biztype whose number is in billType,
     * and keys them by number. If two rows share a number, the first one met is kept. Bill types
     * with no enabled row are simply missing from the map, which callers check with containsAll.
     */
    private Map<String, DynamicObject> getCoreBillSetting(String bizType, Set<String> billType) {
        QFilter[] filters = {new QFilter("biztype", "=", bizType),
                             new QFilter("number", "in", billType),
                             new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())};
        // Rows are read through the cache-backed loader; only their values are used.
        return TmcDataServiceHelper.loadFromCache("cas_corebill_setting", filters).values().stream()
                .collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (p, q) -> p));
    }

    /**
     * Holder for the shared instance. The JVM creates it the first time getInstance touches this
     * class.
     */
    private static final class Singleton {
        // 静态初始化器，由JVM来保证线程安全
        private static final WriteOffServiceImpl INSTANCE = new WriteOffServiceImpl();

        private Singleton() {
            // 空的构造函数，避免多次生成该类的对象
        }
    }

    /**
     * Returns the shared instance held by Singleton; the class keeps no per-call state in fields,
     * so callers can share it.
     */
    public static WriteOffServiceImpl getInstance() {
        return WriteOffServiceImpl.Singleton.INSTANCE;
    }
}
