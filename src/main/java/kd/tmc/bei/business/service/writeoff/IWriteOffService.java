/*
 * Service contract for write-off work on bills that need it: writing back or cancelling by batch
 * number, and claim-based verification, transfer to posting, and their cancellations. Results come
 * back as GenericServiceResult wrapping a string-keyed map, except claimTransCancel, which returns
 * nothing.
 */
package kd.tmc.bei.business.service.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.service.GenericServiceResult;
import kd.tmc.bei.common.param.WriteOffParam;

public interface IWriteOffService {

    /**
     * 回写须销账单据
     *
     * @param confirmType 确认类型
     */
    GenericServiceResult<Map<String, Object>> writeOffBill(String bizType, String confirmType, List<WriteOffParam> writeOffParamList);

    /**
     * 取消回写
     */
    GenericServiceResult<Map<String, Object>> cancelWriteOffBill(String bizType, List<String> batchIdList);

    /**
     * 认领核销
     */
    GenericServiceResult<Map<String, Object>> claimVerify(List<WriteOffParam> writeOffParamList);

    /**
     * 认领转入账
     */
    GenericServiceResult<Map<String, Object>> claimTransCampOn(List<WriteOffParam> writeOffParamList);

    /**
     * 认领取消核销
     */
    GenericServiceResult<Map<String, Object>> claimCancelVerify(String batchId);

    /**
     * 认领转入账取消
     */
    void claimTransCancel(String batchId);

    /**
     * Takes a batch id and returns a result map, while claimTransCancel takes a batch id and
     * returns nothing.
     */
    GenericServiceResult<Map<String, Object>> transClaimCancel(String batchId);
}
