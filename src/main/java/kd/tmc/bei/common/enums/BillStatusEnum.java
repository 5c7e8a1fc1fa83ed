/*
 * States of a bill (field billstatus): saved (draft), submitted, audited.
 */
package kd.tmc.bei.common.enums;

public enum BillStatusEnum {
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
