// Stand-in for the shared treasury framework's match states of a transaction detail (field smartmatch).
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
