// Stand-in for the shared treasury framework's bank-payment error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BankPayingErrorCode {
    public ErrorCode EDITBESTATUS_BYHAND() {
        return new ErrorCode("EDITBESTATUS_BYHAND", ResManager.loadKDString("手工修改银企付款状态。", "BankPayingErrorCode_0", "tmc-fbp-business"));
    }

    public ErrorCode STATUS_CANNOT_AUDIT() {
        return new ErrorCode("STATUS_CANNOT_AUDIT", ResManager.loadKDString("只有银企付款状态为“待支付”的单据才能审核。", "BankPayingErrorCode_1", "tmc-fbp-business"));
    }
}
