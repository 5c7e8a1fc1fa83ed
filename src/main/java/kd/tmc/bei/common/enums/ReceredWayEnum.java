/*
 * How a transaction detail was posted (field receredway); the write-off ways are also the confirm
 * types of a write-off batch.
 */
package kd.tmc.bei.common.enums;

public enum ReceredWayEnum {
    HANDWRITEOFF("handwriteoff"), AUTOWRITEOFF("autowriteoff"), CLAIM("claim"), BEIPAY("beipay"), HANDMATCH("handmatch"),
    DIFFERMATCH("differmatch"), REVERSEMATCH("reversematch"), SINGLEMATCH("singlematch"), RULE("rule"), HAND("hand"),
    HANDMERGE("handmerge");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
