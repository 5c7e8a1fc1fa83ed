// Stand-in for the shared treasury framework's relations of a match-plan line.
package kd.tmc.fbp.common.enums;

public enum MatchPlanEnum {
    LIKE("like"), LIKERIGHT("likeright"), LIKEBOTH("likeboth"), TOLERANCE("tolerance"), DIFF("diff");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
