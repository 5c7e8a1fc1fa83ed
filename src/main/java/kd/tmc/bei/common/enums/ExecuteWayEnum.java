/*
 * How a query task was started (field executeway).
 */
package kd.tmc.bei.common.enums;

public enum ExecuteWayEnum {
    HAND("hand");

    private final String value;

    ExecuteWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
