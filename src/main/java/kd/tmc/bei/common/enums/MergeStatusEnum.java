/*
 * Merge states of a claim-centre bill (field mergestatus): merged into another.
 */
package kd.tmc.bei.common.enums;

public enum MergeStatusEnum {
    MARFED("1");

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
