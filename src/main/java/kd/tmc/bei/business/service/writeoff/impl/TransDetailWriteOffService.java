/*
 * Tracks the write-off state of transaction detail records (bei_transdetail_cas) through one
 * shared instance. verifyTrans checks whether records may be written off, and transCampOn reserves
 * them by setting PROCESS and the batch id. confirmTransDetail marks them DONE; cancelVerifyTrans
 * and transCancelWriteOff check and reset finished records, and transUnCampOn resets a
 * reservation. The reserve and unreserve paths hold a per-record mutex under the key
 * writeoffbill_mutex for the whole check and update. The status updates other than the reservation
 * run as direct SQL on t_bei_transdetail_e.
 */
package kd.tmc.bei.business.service.writeoff.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 资金流水
 */
public class TransDetailWriteOffService {

    private static final Log logger = LogFactory.getLog(TransDetailWriteOffService.class);

    /**
     * Holder-class idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class initialization rules.
     */
    private static final class Singleton {
        private static final TransDetailWriteOffService INSTANCE = new TransDetailWriteOffService();
    }

    public static TransDetailWriteOffService getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * 核销校验是否能核销
     *
     * @param transIds       流水id
     * @param isClaim        是否认领
     */
    public GenericServiceResult<Map<String, Object>> verifyTrans(List<Long> transIds, boolean isClaim) {
        // Starts as success; each failure overwrites success, code and message and returns at
        // once, so only the first failure is reported.
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", transIds)};
        String selectProp = "writeoffstatus,writeoffbatch,receredtype,claimnoticebillno";
        DynamicObjectCollection list = QueryServiceHelper.query("bei_transdetail_cas", selectProp, filters);
        // A row count that differs from the number of ids means some records could not be found,
        // and the whole check fails.
        if (list.size() != transIds.size()) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            result.setMessage(ResManager.loadKDString("流水核销数据不完整。", "TransDetailWriteOffService_0", "tmc-bei-business"));
            // 数量发生变化
            return result;
        }

        for (DynamicObject obj : list) {
            String receType = obj.getString("receredtype");
            String claimNo = obj.getString("claimnoticebillno");
            String writeOffStatus = obj.getString("writeoffstatus");

            // A record passes only if receredtype is none of RECERED, NONEEDCONFIRM or CONFIRMING
            // and the write-off status is blank or INIT; for example, a blank receredtype with
            // INIT passes, while PROCESS or DONE fails.
            boolean isCheck = !StringUtils.equalsAny(receType, ReceredTypeEnum.RECERED.getValue()
                    , ReceredTypeEnum.NONEEDCONFIRM.getValue(), ReceredTypeEnum.CONFIRMING.getValue())
                    && (StringUtils.isBlank(writeOffStatus) || WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus));
            // When claiming, a record that already has a claimnoticebillno may pass; otherwise
            // that field must be blank.
            if (!isClaim) {
                // 非认领检查是否认领中
                isCheck = isCheck && StringUtils.isBlank(claimNo);
            }
            if (!isCheck) {
                result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("流水核销校验不通过。", "TransDetailWriteOffService_1", "tmc-bei-business"));
                return result;
            }
        }
        return result;
    }

    /**
     * 开始核销 更新核销状态 和 记录核销批次号
     *
     * @param batchId         核销批次号
     * @param transIds         流水id
     */
    public GenericServiceResult<Map<String, Object>> transCampOn(String batchId, List<Long> transIds) {
        // The mutex helper takes string ids, so the Long ids are converted first.
        List<String> idList = transIds.stream().map(Object::toString).collect(Collectors.toList());
        String opKey = "writeoffbill_mutex";
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_transdetail_cas", opKey);
        List<OperateErrorInfo> errors = new ArrayList<>(10);
        // requestIds holds only the ids whose lock was granted.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        try {
            // All or nothing: if any id could not be locked, nothing is changed, and the finally
            // block still releases the locks that were granted.
            if (requestIds.size() != idList.size()) {
                result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("流水核销预占获取锁失败。", "TransDetailWriteOffService_2", "tmc-bei-business"));
                return result;
            }
            doTransCampOn(batchId, transIds, result);
        } finally {
            // Only granted ids are released, so a failed request never frees another caller's
            // lock.
            if (!requestIds.isEmpty()) {
                MutexServiceHelper.batchRelease(requestIds, "bei_transdetail_cas", opKey);
            }
        }
        return result;
    }

    /**
     * Checks that every record may be reserved, sets PROCESS and the batch id in memory, then
     * saves all records through one operation.
     */
    private void doTransCampOn(String batchId, List<Long> transIds, GenericServiceResult<Map<String, Object>> result) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", transIds)};
        DynamicObject[] objList = TmcDataServiceHelper.load("bei_transdetail_cas", "writeoffstatus,writeoffbatch", filters);
        for (DynamicObject obj : objList) {
            String writeOffStatus = obj.getString("writeoffstatus");
            String wfBatchId = obj.getString("writeoffbatch");
            // A record may be reserved if status and batch are both blank, if it is INIT with no
            // batch, or if it is PROCESS under this same batchId, which lets a repeated call for
            // one batch succeed; for example, PROCESS with batch B1 passes for B1 but fails for
            // B2.
            boolean isCheck = StringUtils.isAllBlank(writeOffStatus, wfBatchId)
                    || (WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus) && StringUtils.isBlank(wfBatchId))
                    || (WriteOffStatusEnum.PROCESS.getValue().equals(writeOffStatus) && batchId.equals(wfBatchId));

            // Returning on the first failing record skips executeOperate, so no record of the call
            // is saved, not even those already changed in memory.
            if (!isCheck) {
                // 预占检查不通过
                logger.error("batchId[{}] 预占检查不通过", batchId);
                result.setSuccess(Boolean.FALSE);
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("交易明细预占检查不通过。", "TransDetailWriteOffService_3", "tmc-bei-business"));
                return;
            }
            obj.set("writeoffstatus", WriteOffStatusEnum.PROCESS.getValue());
            obj.set("writeoffbatch", batchId);
        }
        OperationServiceHelper.executeOperate("writeoffcampon", "bei_transdetail_cas", objList, OperateOption.create());
    }

    /**
     * 取消预占，重置核销状态并清空核销批次号
     */
    public GenericServiceResult<Map<String, Object>> transUnCampOn(String batchId, List<Long> transIds) {
        List<String> idList = transIds.stream().map(Object::toString).collect(Collectors.toList());
        String opKey = "writeoffbill_mutex";
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_transdetail_cas", opKey);
        List<OperateErrorInfo> errors = new ArrayList<>(10);
        List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        try {
            if (requestIds.size() != idList.size()) {
                result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("流水核销取消预占获取锁失败。", "TransDetailWriteOffService_4", "tmc-bei-business"));
                return result;
            }
            // Writes a single space into fwriteoffbatch, which StringUtils.isBlank treats as
            // blank, so doTransCampOn will accept the record again as INIT with no batch. Only a
            // record this batch still holds in PROCESS is reset.
            String sql = "update t_bei_transdetail_e set fwriteoffstatus=?,fwriteoffbatch=' ',flastmodifytime=? where fid=? and fwriteoffbatch=? and fwriteoffstatus=?";
            List<Object[]> params = transIds.stream().map(t -> new Object[]{WriteOffStatusEnum.INIT.getValue(), new Date(), t, batchId, WriteOffStatusEnum.PROCESS.getValue()}).collect(Collectors.toList());
            // Returns one update count per id; a count of zero means no row with that fid was
            // reserved by this batch, and the method returns a new ERROR result with no message
            // instead of result.
            int[] updateCounts = DB.executeBatch(DBRouteConst.TMC, sql, params);
            for (int x : updateCounts) {
                if (x == 0) {
                    return new GenericServiceResult<>(ResultCodeEnum.ERROR);
                }
            }
        } catch (Exception e) {
            logger.error("batchId " + batchId + " trans error", e);
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            result.setMessage(e.getMessage());
        } finally {
            if (!requestIds.isEmpty()) {
                MutexServiceHelper.batchRelease(requestIds, "bei_transdetail_cas", opKey);
            }
        }
        return result;
    }

    /**
     * 核销完成，只更新流水的核销状态
     */
    public void confirmTransDetail(List<Long> transIds) {
        // Sets only the status and time; fwriteoffbatch keeps the batch id written at reservation.
        String sql = "update t_bei_transdetail_e set fwriteoffstatus=?,flastmodifytime=? where fid=?";
        List<Object[]> params = transIds.stream().map(t -> new Object[]{WriteOffStatusEnum.DONE.getValue(), new Date(), t}).collect(Collectors.toList());
        DB.executeBatch(DBRouteConst.TMC, sql, params);
    }


    /**
     * 取消核销校验
     * 流水核销状态须为核销完成
     */
    public GenericServiceResult<Map<String, Object>> cancelVerifyTrans(List<Long> transIds) {
        // Every id must exist and every record must be DONE; the first record that breaks this
        // ends the check.
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", transIds)};
        String selectProp = "writeoffstatus,receredway";
        DynamicObjectCollection list = QueryServiceHelper.query("bei_transdetail_cas", selectProp, filters);
        if (list.size() != transIds.size()) {
            result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
            result.setCode(ResultCodeEnum.ERROR.getCode());
            result.setMessage(ResManager.loadKDString("流水核销数据不完整。", "TransDetailWriteOffService_5", "tmc-bei-business"));
            // 数量发生变化
            return result;
        }
        for (DynamicObject obj : list) {
            String writeOffStatus = obj.getString("writeoffstatus");
            // Blank, INIT and PROCESS statuses all fail here.
            if (!WriteOffStatusEnum.DONE.getValue().equals(writeOffStatus)) {
                result.setSuccess(ResultCodeEnum.ERROR.getSuccess());
                result.setCode(ResultCodeEnum.ERROR.getCode());
                result.setMessage(ResManager.loadKDString("流水核销校验不通过。", "TransDetailWriteOffService_6", "tmc-bei-business"));
                return result;
            }
        }
        return result;
    }

    /**
     * 取消核销取消核销状态
     */
    public GenericServiceResult<Map<String, Object>> transCancelWriteOff(List<Long> transIds) {
        // Uses the same reset as transUnCampOn, but on any record of the ids whatever its batch
        // and status, takes no mutex and does not catch exceptions, so a database error reaches
        // the caller.
        String sql = "update t_bei_transdetail_e set fwriteoffstatus=?,fwriteoffbatch=' ',flastmodifytime=? where fid=?";
        List<Object[]> params = transIds.stream().map(t -> new Object[]{WriteOffStatusEnum.INIT.getValue(), new Date(), t}).collect(Collectors.toList());
        int[] updateCounts = DB.executeBatch(DBRouteConst.TMC, sql, params);
        // A zero count for any id returns an ERROR result with no message; rows updated earlier in
        // the batch are not reverted here.
        for (int x : updateCounts) {
            if (x == 0) {
                return new GenericServiceResult<>(ResultCodeEnum.ERROR);
            }
        }
        return new GenericServiceResult<>(ResultCodeEnum.SUCCESS);
    }
}
