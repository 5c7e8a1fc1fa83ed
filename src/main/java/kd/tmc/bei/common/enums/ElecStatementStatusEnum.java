/*
 * Bank states of an electronic balance reconciliation record (field bankstatus): outstanding, being
 * processed by the bank, closed.
 */
package kd.tmc.bei.common.enums;

public enum ElecStatementStatusEnum {
    OS("OS"), BP("BP"), OC("OC");

    private final String value;

    ElecStatementStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
