/*
 * Kinds of claim-notice recipient on a claim-centre bill (entryentity1.claimtype).
 */
package kd.tmc.bei.common.enums;

public enum ClaimAuthorityEnum {
    USER("user"), USERGROUP("usergroup"), USERORG("userorg"), ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
