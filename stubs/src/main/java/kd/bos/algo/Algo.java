// Stand-in for the platform's data set engine: builds data sets in memory.
package kd.bos.algo;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
