// Stand-in for the platform's selected list row: the primary key as the entity holds it (whole numbers as Long).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue instanceof Integer ? Long.valueOf((Integer) primaryKeyValue) : primaryKeyValue;
    }
}
