// Stand-in for the platform's service result: success, code, message and data.
package kd.bos.service;

public class GenericServiceResult<T> {
    private Boolean success;
    private String code;
    private String message;
    private T data;

    public GenericServiceResult() {
    }

    public GenericServiceResult(ResultCodeEnum code) {
        this(code.getSuccess(), code.getCode(), null, null);
    }

    public GenericServiceResult(ResultCodeEnum code, T data) {
        this(code.getSuccess(), code.getCode(), null, data);
    }

    public GenericServiceResult(Boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
