/*
 * Claim states of a claim-centre bill (field claimstatus).
 */
package kd.tmc.bei.common.enums;

public enum ClaimStatusEnum {
    WAIT("0");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
