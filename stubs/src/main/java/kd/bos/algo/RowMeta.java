// Stand-in for the platform's data set column layout.
package kd.bos.algo;

public class RowMeta {
    private final String[] names;
    private final DataType[] types;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names;
    }

    public DataType[] getDataTypes() {
        return types;
    }
}
