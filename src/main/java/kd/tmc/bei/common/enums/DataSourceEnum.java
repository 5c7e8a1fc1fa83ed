/*
 * Where a transaction detail or balance came from (field datasource).
 */
package kd.tmc.bei.common.enums;

public enum DataSourceEnum {
    FROMBANK("B");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
