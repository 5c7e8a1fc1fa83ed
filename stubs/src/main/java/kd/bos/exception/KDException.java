// Stand-in for the platform's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
