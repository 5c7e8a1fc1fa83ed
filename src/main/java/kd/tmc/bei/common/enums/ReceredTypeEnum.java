/*
 * Posting states of a transaction detail (field receredtype), the same values as the framework's
 * ReceredtypeEnum: awaiting ("0"), confirming, confirmed, no confirmation needed.
 */
package kd.tmc.bei.common.enums;

public enum ReceredTypeEnum {
    UNRECERED("0"), CONFIRMING("1"), RECERED("3"), NONEEDCONFIRM("4");

    private final String value;

    ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
