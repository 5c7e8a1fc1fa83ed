/*
 * Write-off states of a transaction detail (field writeoffstatus): not written off, in process,
 * done, cancelled.
 */
package kd.tmc.bei.common.enums;

public enum WriteOffStatusEnum {
    INIT("A"), PROCESS("B"), DONE("C"), CANCEL("D");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
