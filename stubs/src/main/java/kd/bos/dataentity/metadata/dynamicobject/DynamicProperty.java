// Stand-in for the platform's entity field: name, column, field type and the table that holds it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String type;
    private String alias;
    private String tableName;

    public void init(String name, String type, String alias, String tableName) {
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    /** The column that holds the field. */
    public String getAlias() {
        return alias;
    }

    /** The field type as the metadata names it: text, long, amount, basedata:bos_org, ... */
    public String getType() {
        return type;
    }

    /** The table that holds the column: the entity's own or a split table. */
    public String getTableName() {
        return tableName;
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        return null;
    }

    /** The SQL column type. */
    public String getSqlType() {
        return "VARCHAR(2000)";
    }

    /** Brings a stored or given value to the field's Java type. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "long":
                return value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : toDecimal(value).longValue();
            case "int":
                return toDecimal(value).intValue();
            case "decimal":
            case "amount":
                return toDecimal(value);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
            case "datetime":
            case "createdate":
            case "modifydate":
                return value instanceof Date ? new Date(((Date) value).getTime())
                        : value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(value.toString());
            default:
                return value instanceof Date || value instanceof Number ? value : value.toString();
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new java.text.SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
