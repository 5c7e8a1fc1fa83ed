// Stand-in for the shared treasury framework's bank-service error: carries its error code, with its message.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;

public class EBBizNCException extends RuntimeException {
    private final ErrorCode errorCode;

    public EBBizNCException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
