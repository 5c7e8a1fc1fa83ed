// Stand-in for the platform's data set column layout.
package kd.bos.algo;

public class RowMeta {
    private final String[] names;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names;
    }
}
