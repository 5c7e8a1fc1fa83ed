// Stand-in for the platform's data set grouping: the key columns, then sum, max and count columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final List<String> keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, List<String> keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field, field});
        return this;
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new String[]{"max", field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        aggregates.add(new String[]{"count", null, "count"});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row[source.index(k)]);
            }
            Object[] out = groups.computeIfAbsent(key, k -> {
                Object[] fresh = Arrays.copyOf(k.toArray(), keys.size() + aggregates.size());
                for (int i = 0; i < aggregates.size(); i++) {
                    fresh[keys.size() + i] = "count".equals(aggregates.get(i)[0]) ? 0 : null;
                }
                return fresh;
            });
            for (int i = 0; i < aggregates.size(); i++) {
                String[] agg = aggregates.get(i);
                int at = keys.size() + i;
                Object value = agg[1] == null ? null : row[source.index(agg[1])];
                if ("count".equals(agg[0])) {
                    out[at] = (Integer) out[at] + 1;
                } else if ("sum".equals(agg[0]) && value != null) {
                    BigDecimal add = new BigDecimal(value.toString());
                    out[at] = out[at] == null ? add : ((BigDecimal) out[at]).add(add);
                } else if ("max".equals(agg[0]) && value != null
                        && (out[at] == null || ((Comparable) value).compareTo(out[at]) > 0)) {
                    out[at] = value;
                }
            }
        }
        List<String> columns = new ArrayList<>(keys);
        aggregates.forEach(a -> columns.add(a[2]));
        return new DataSet(columns, new ArrayList<>(groups.values()));
    }
}
