// Stand-in for the shared treasury framework's bank-payment error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BankPayingErrorCode {
    public ErrorCode EDITBESTATUS_BYHAND() {
        return new ErrorCode("EDITBESTATUS_BYHAND", ResManager.loadKDString("手工修改银企付款状态。", "BankPayingErrorCode_0", "tmc-fbp-business"));
    }
}
