// Stand-in for the shared treasury framework's bank pay states: success, failed, partly, unconfirmed, open (not yet paid).
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS"),
    TF("TF"),
    PS("PS"),
    NC("NC"),
    OP("OP");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
