// Stand-in for the shared treasury framework's bank account states.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
