// Stand-in for the platform's query filter, evaluated in Java against loaded objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDBizException;

public class QFilter {
    /** Gives the values a property path takes on the object under test (several through entries). */
    public interface ValueSource {
        List<Object> values(String property);
    }

    private static final DateProp DATES = new DateProp();

    static {
        DATES.init("date", "date", "", "");
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Set<Object> inKeys;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, QCP cp, Object value) {
        this(property, cp.toString(), value);
    }

    /** Only the always-true expression "1=1" is understood. */
    public static QFilter of(String expression, Object... params) {
        // The platform's QFilter.of parses general expressions with ? placeholders filled from
        // params. This stub accepts only the always-true form, throws on anything else and never
        // reads params.
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new KDBizException("Unsupported filter expression: " + expression);
        }
        return new QFilter("1", "=", 1);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Adds the filter with and; a null filter adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(String property, QCP cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(String property, QCP cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The property paths this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        if (!"1".equals(property)) {
            props.add(property);
        }
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).getProperties());
        }
        return props;
    }

    /** Evaluates the conditions left to right, each and/or applied to the result so far. */
    public boolean test(ValueSource source) {
        boolean result = testSelf(source);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(source);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(ValueSource source) {
        if ("1".equals(property)) {
            return true;
        }
        List<Object> values = source.values(property);
        boolean negated = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not ") || cp.equals("is not null");
        // Like a join over entry rows: the condition holds when one of the values meets it.
        for (Object fieldValue : values) {
            if (matches(fieldValue) != negated) {
                return true;
            }
        }
        return false;
    }

    /** The positive form of the operator: "!=" is tested as "=" and the result negated. */
    private boolean matches(Object fieldValue) {
        switch (cp) {
            case "=":
            case "==":
            case "!=":
            case "<>":
                return compare(fieldValue, value) == 0;
            case ">":
                return compare(fieldValue, value) > 0;
            case ">=":
                return compare(fieldValue, value) >= 0;
            case "<":
                return compare(fieldValue, value) < 0;
            case "<=":
                return compare(fieldValue, value) <= 0;
            case "in":
            case "not in":
                return inKeys().contains(key(fieldValue));
            case "like":
            case "not like":
                return fieldValue != null && Pattern.compile(Pattern.quote(String.valueOf(value))
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL)
                        .matcher(fieldValue.toString()).matches();
            case "is null":
            case "is not null":
                return fieldValue == null || fieldValue.toString().trim().isEmpty();
            default:
                throw new KDBizException("Unsupported filter operator: " + cp);
        }
    }

    private synchronized Set<Object> inKeys() {
        if (inKeys == null) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value != null && value.getClass().isArray() ? primitives(value)
                    : Arrays.asList(value);
            inKeys = new HashSet<>();
            for (Object item : items) {
                inKeys.add(key(item));
            }
        }
        return inKeys;
    }

    private static List<Object> primitives(Object array) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            items.add(java.lang.reflect.Array.get(array, i));
        }
        return items;
    }

    /** A value in the one form used to compare: numbers as plain decimals, dates as millis, text trimmed. */
    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            BigDecimal d = new BigDecimal(v.toString());
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? null : v.toString().trim();
    }

    /** Compares a field value with a filter value, the filter value read as the field's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object fieldValue, Object filterValue) {
        if (fieldValue instanceof DynamicObject) {
            fieldValue = ((DynamicObject) fieldValue).getPkValue();
        }
        if (filterValue instanceof DynamicObject) {
            filterValue = ((DynamicObject) filterValue).getPkValue();
        }
        if (fieldValue == null || filterValue == null) {
            return fieldValue == filterValue ? 0 : fieldValue == null ? -1 : 1;
        }
        if (fieldValue instanceof Number || fieldValue instanceof Boolean) {
            Object a = key(fieldValue);
            Object b = key(filterValue instanceof String && "true".equalsIgnoreCase((String) filterValue) ? "1"
                    : filterValue instanceof String && "false".equalsIgnoreCase((String) filterValue) ? "0" : filterValue);
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (fieldValue instanceof Date) {
            Date other = (Date) DATES.convert(filterValue);
            return Long.compare(((Date) fieldValue).getTime(), other.getTime());
        }
        return fieldValue.toString().trim().compareTo(filterValue.toString().trim());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.toString();
    }
}
