// Stand-in for the shared treasury framework's bank-call result: status, message and the bank's answer.
package kd.tmc.fbp.service.ebservice.data;

public class EBResult {
    private EBResultStatusCode statusCode;
    private String message;
    private Object data;

    public EBResult(EBResultStatusCode statusCode, String message, Object data) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
