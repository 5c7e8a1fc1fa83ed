/*
 * How a transaction detail was posted (field receredway); the write-off ways are also the confirm
 * types of a write-off batch.
 */
package kd.tmc.bei.common.enums;

public enum ReceredWayEnum {
    HANDWRITEOFF("handwriteoff"), AUTOWRITEOFF("autowriteoff"), CLAIM("claim");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
