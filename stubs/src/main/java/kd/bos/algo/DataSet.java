// Stand-in for the platform's data set: named columns and rows in memory, read once with hasNext/next.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable, Iterator<Row> {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    List<String> columns() {
        return columns;
    }

    List<Object[]> rows() {
        return rows;
    }

    int index(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column " + column + " in " + columns);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(this, rows.get(cursor++));
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, Arrays.asList(fields));
    }

    /** Sorted by the columns in turn, "name [asc|desc]" each, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            int i = index(words[0]);
            Comparator<Object[]> one = Comparator.comparing(r -> (Comparable) r[i],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(columns, sorted);
    }

    /**
     * close has an empty body in this stub, and nothing here holds a resource to free; the
     * platform's data sets release their underlying resources on close, so code that uses them
     * still has to close each one.
     */
    @Override
    public void close() {
    }
}
