// Stand-in for the shared treasury framework's apps.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    BEI("bei");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
