// Stand-in for the shared treasury framework's error-code factory.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
