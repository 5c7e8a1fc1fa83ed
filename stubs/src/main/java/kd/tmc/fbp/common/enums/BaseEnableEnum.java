// Stand-in for the shared treasury framework's enable states of base data.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
