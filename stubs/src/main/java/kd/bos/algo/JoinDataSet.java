// Stand-in for the platform's data set join: equal keys on the named column pairs, then the selected columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftColumn, String rightColumn) {
        keys.add(new String[]{leftColumn, rightColumn});
        return this;
    }

    /** Columns of each side, "name" or "name alias". */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> columns = new ArrayList<>();
        int[] leftIdx = indexes(left, leftFields, columns);
        int[] rightIdx = indexes(right, rightFields, columns);
        List<Object[]> rows = new ArrayList<>();
        boolean[] rightUsed = new boolean[right.rows().size()];
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (int r = 0; r < right.rows().size(); r++) {
                if (matches(l, right.rows().get(r))) {
                    matched = true;
                    rightUsed[r] = true;
                    rows.add(combine(l, leftIdx, right.rows().get(r), rightIdx));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(combine(l, leftIdx, null, rightIdx));
            }
        }
        if (type == JoinType.RIGHT) {
            // Right rows in their own order, each with its matches or alone.
            List<Object[]> ordered = new ArrayList<>();
            for (int r = 0; r < right.rows().size(); r++) {
                Object[] rightRow = right.rows().get(r);
                boolean matched = false;
                for (Object[] l : left.rows()) {
                    if (matches(l, rightRow)) {
                        matched = true;
                        ordered.add(combine(l, leftIdx, rightRow, rightIdx));
                    }
                }
                if (!matched) {
                    ordered.add(combine(null, leftIdx, rightRow, rightIdx));
                }
            }
            rows = ordered;
        }
        return new DataSet(columns, rows);
    }

    private static int[] indexes(DataSet ds, String[] fields, List<String> columns) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] words = fields[i].trim().split("\\s+");
            idx[i] = ds.index(words[0]);
            columns.add(words[words.length - 1]);
        }
        return idx;
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] key : keys) {
            Object a = l[left.index(key[0])];
            Object b = r[right.index(key[1])];
            if (a == null || b == null || !Objects.equals(norm(a), norm(b))) {
                return false;
            }
        }
        return true;
    }

    private static Object norm(Object value) {
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString()).stripTrailingZeros();
        }
        return value instanceof Date ? (Object) ((Date) value).getTime() : value;
    }

    private static Object[] combine(Object[] l, int[] leftIdx, Object[] r, int[] rightIdx) {
        Object[] row = new Object[leftIdx.length + rightIdx.length];
        for (int i = 0; i < leftIdx.length; i++) {
            row[i] = l == null ? null : l[leftIdx[i]];
        }
        for (int i = 0; i < rightIdx.length; i++) {
            row[leftIdx.length + i] = r == null ? null : r[rightIdx[i]];
        }
        return row;
    }
}
