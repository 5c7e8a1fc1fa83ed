// Stand-in for the platform's service result codes.
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS(true, "0"), ERROR(false, "1");

    private final boolean success;
    private final String code;

    ResultCodeEnum(boolean success, String code) {
        this.success = success;
        this.code = code;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }
}
