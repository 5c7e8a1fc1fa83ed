// Stand-in for the shared treasury framework's bank return status.
package kd.tmc.fbp.service.ebservice.enums;

public enum BankReturnStatusEnum {
    BANK_SUCCESS("S");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
