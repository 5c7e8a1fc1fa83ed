/*
 * Handles one eventual-consistency call for a write-off batch. It marks the batch's link record of
 * the requested bill type as written off and stores the generated receipt or payment ids on it.
 * When no other non-transaction link record in the batch is still pending, it also marks the
 * transaction-detail link record and its transaction details as done. Under a distributed lock per
 * batch, execute loads all link records of the batch and indexes them by bill type number. It then
 * updates the requested record through processBillType and lets processTransDetail decide on
 * completion, saving inside one transaction scope. After the lock is released it runs the
 * writeoffdone operation on the transaction details.
 */
package kd.tmc.bei.business.service.writeoff.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.service.writeoff.DtxWriteOffParam;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 核销单关联流水业务服务
 */
public class TransDetailBillLinkService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(TransDetailBillLinkService.class);

    @Override
    public DtxResponse execute(Object arg, Object extra) throws Exception {
        // Serializing to JSON and back turns whatever object arrives as arg into a
        // DtxWriteOffParam instead of casting it directly.
        String json = SerializationUtils.toJsonString(arg);
        DtxWriteOffParam param = SerializationUtils.fromJsonString(json, DtxWriteOffParam.class);

        logger.info("receiver batchId[{}] billType[{}]", param.getBatchId(), param.getBillType());

        // Both batchId and billType are required; a null or blank value in either throws before
        // any lock is taken or data is loaded.
        if (StringUtils.isAnyBlank(param.getBatchId(), param.getBillType())) {
            logger.error("batchId或billType参数为空。");
            throw new KDException(new ErrorCode(ResultCodeEnum.ERROR.getCode()
                    , ResManager.loadKDString("batchId或billType参数为空。", "TransDetailBillLinkService_0", "tmc-bei-business")));
        }

        // The lock key contains the batchId, so calls for the same batch run one after another
        // while different batches proceed in parallel; this keeps the completion check in
        // processTransDetail consistent with what each call saves.
        DLock lock = DLock.create("tmc/bei/wflink/" + param.getBatchId(), "bill write off link");
        boolean isWriteOff;
        DynamicObject transBill;
        try {
            lock.lock();
            // Loads every link record of the batch; each record's billtype number tells its kind,
            // and the one numbered bei_transdetail_cas stands for the transaction side.
            DynamicObject[] objects = TmcDataServiceHelper.load("bei_transbill_wflk", "billtype,confirmtype,wirteoffstatus,modifytime,recpaytype,recpayentry.recpayid,entryentity.billno,"
                            + "entryentity.billid,entryentity.entry,entryentity.currency,entryentity.amount,recpayentry.recpayid",
                    new QFilter("batchid", "=", param.getBatchId()).toArray());

            // If two records share a billtype number, the merge function keeps the first one
            // loaded.
            Map<String, DynamicObject> billMap = Arrays.stream(objects).collect(Collectors.toMap(t -> t.getDynamicObject("billtype").getString("number"), Function.identity(), (p, q) -> p));
            // Throws if no record matches the requested bill type; otherwise returns that same
            // instance, already changed in memory.
            DynamicObject bill = processBillType(param, billMap);

            List<DynamicObject> objectList = new ArrayList<>(10);
            objectList.add(bill);
            // 资金流水单据
            transBill = billMap.get("bei_transdetail_cas");

            // The completion check, the direct SQL update run by confirmTransDetail and the save
            // all run inside this transaction scope; any exception marks it for rollback and is
            // rethrown to the caller.
            try (TXHandle txHandle = TX.required()) {
                try {
                    // The bill changed by processBillType is the same instance held in objects, so
                    // its in-memory DONE status already counts as finished in this check.
                    isWriteOff = processTransDetail(objects, transBill);
                    if (isWriteOff) {
                        objectList.add(transBill);
                    }
                    // 保存单据
                    SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error("TransDetailBillLinkService error:", e);
                    throw e;
                }
            }
        } finally {
            lock.unlock();
        }

        // Runs only after the lock is released and the transaction scope is closed.
        if (isWriteOff) {
            // The billid strings are parsed and sorted ascending, so transIds.get(0) is the
            // smallest id, e.g. ids 305, 102 and 210 give 102; an empty entry list would make
            // get(0) throw IndexOutOfBoundsException.
            List<Long> transIds = transBill.getDynamicObjectCollection("entryentity").stream()
                    .map(t -> Long.valueOf(t.getString("billid"))).sorted().collect(Collectors.toList());
            param.setTransIds(Collections.singletonList(transIds.get(0)));
            // 核销流水
            OperationServiceHelper.executeOperate("writeoffdone", "bei_transdetail_cas", transIds.toArray(), OperateOption.create());
        }
        // The call returns no response payload.
        return null;
    }

    /**
     * Returns true only when transBill exists and every record other than bei_transdetail_cas is
     * DONE; for example, with records A, B and the transaction record, A done earlier and B set in
     * this call, the list is empty and the transaction side is completed.
     */
    private boolean processTransDetail(DynamicObject[] objects, DynamicObject transBill) {
        // 全部核销标记
        List<DynamicObject> toProcessList = Arrays.stream(objects).filter(t ->
                        !"bei_transdetail_cas".equals(t.getDynamicObject("billtype").getString("number"))
                                && !WriteOffStatusEnum.DONE.getValue().equals(t.getString("wirteoffstatus")))
                .collect(Collectors.toList());
        if (toProcessList.isEmpty() && null != transBill) {
            transBill.set("wirteoffstatus", WriteOffStatusEnum.DONE.getValue());
            transBill.set("modifytime", new Date());
            // The transaction ids come from a fresh database query on the transaction link record,
            // not from the loaded entity.
            List<Long> transIds = QueryServiceHelper.query("bei_transbill_wflk", "entryentity.billid"
                            , new QFilter("id", "=", transBill.getPkValue()).toArray()).stream()
                    .map(t -> Long.parseLong(t.getString("entryentity.billid"))).collect(Collectors.toList());
            // 更新流水单据状态
            TransDetailWriteOffService.getInstance().confirmTransDetail(transIds);
            return true;
        }
        return false;
    }

    /**
     * Sets the requested bill to DONE and rebuilds its recpayentry from the generated ids in
     * param.
     */
    private DynamicObject processBillType(DtxWriteOffParam param, Map<String, DynamicObject> billMap) {
        DynamicObject bill = billMap.get(param.getBillType());
        if (null == bill) {
            logger.error("billType未找到。");
            throw new KDException(new ErrorCode(ResultCodeEnum.ERROR.getCode()
                    , ResManager.loadKDString("billType未找到。", "TransDetailBillLinkService_1", "tmc-bei-business")));
        }
        // 核销状态 核销成功
        bill.set("wirteoffstatus", WriteOffStatusEnum.DONE.getValue());
        bill.set("modifytime", new Date());
        // The genType is stored even when it is blank.
        bill.set("recpaytype", param.getGenType());
        DynamicObjectCollection recPayList = bill.getDynamicObjectCollection("recpayentry");
        // Clearing first makes a repeated call for the same bill replace the earlier ids instead
        // of adding to them.
        recPayList.clear();
        // Ids are written only when genType is not blank and genIds is not empty; otherwise
        // recpayentry stays empty.
        boolean hasGen = StringUtils.isNotBlank(param.getGenType()) && EmptyUtil.isNoEmpty(param.getGenIds());
        if (hasGen) {
            logger.info("生成单据类型【{}】", param.getGenType());
            for (Long genId : param.getGenIds()) {
                DynamicObject object = recPayList.addNew();
                object.set("recpayid", genId);
            }
        }
        return bill;
    }


}
