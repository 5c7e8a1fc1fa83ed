// Stand-in for the shared treasury framework's bank-enterprise functions of an account.
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    QUERY("query"),
    RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
