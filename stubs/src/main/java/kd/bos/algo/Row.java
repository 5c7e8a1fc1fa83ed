// Stand-in for the platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final DataSet dataSet;
    private final Object[] values;

    Row(DataSet dataSet, Object[] values) {
        this.dataSet = dataSet;
        this.values = values;
    }

    /** The row's values by column name, as the host runner prints them. */
    public java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (String column : dataSet.columns()) {
            map.put(column, get(column));
        }
        return map;
    }

    public Object get(String column) {
        return values[dataSet.index(column)];
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String column) {
        Object value = get(column);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String column) {
        return (Date) get(column);
    }
}
