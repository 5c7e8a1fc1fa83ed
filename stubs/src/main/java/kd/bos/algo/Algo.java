// Stand-in for the platform's data set engine: builds data sets in memory.
package kd.bos.algo;

public class Algo {
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
