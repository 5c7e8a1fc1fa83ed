// Stand-in for the platform's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }

    protected KDException(String message) {
        super(message);
    }
}
