// Stand-in for the shared treasury framework's match relations of a write-off rule entry (field e_matchrel).
package kd.tmc.fbp.common.enums;

public enum MatchRelEnum {
    ONE_TO_ONE("1"), ONE_TO_MANY("2"), MANY_TO_ONE("3"), MANY_TO_MANY("4");

    private final String value;

    MatchRelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The relation of a value; an unknown value is many to many. */
    public static MatchRelEnum getByValue(String value) {
        for (MatchRelEnum rel : values()) {
            if (rel.value.equals(value)) {
                return rel;
            }
        }
        return MANY_TO_MANY;
    }
}
