// Stand-in for the shared treasury framework's posting states of a transaction detail.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    Pending("0"), PARTCONFIRM("2"), ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
