// Stand-in for the platform's data set builder: rows appended in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(Arrays.asList(meta.getFieldNames()), rows);
    }
}
