// Stand-in for the platform's SQL parameter: bound in the order given.
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
