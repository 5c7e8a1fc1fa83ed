/*
 * Kinds of query task (field querytype): balance, transaction detail, receipt, and the online
 * query that runs a balance and a detail query.
 */
package kd.tmc.bei.common.enums;

public enum QueryTypeEnum {
    BALANCE("bal"), TRANSDETAIL("det"), RECEIPT("rec"), ONLINE("online");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
