// Stand-in for the shared treasury framework's result of a service call: its status (success unless set) and message.
package kd.tmc.fbp.common.constant;

public class RpcResult {
    private RpcResultStatusCode statusCode = RpcResultStatusCode.SUCCESS;
    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
