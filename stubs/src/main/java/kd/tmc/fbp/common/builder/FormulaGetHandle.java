// Stand-in for the shared treasury framework's formula evaluator: a condition formula ("field op value" terms joined
// by and/or, taken left to right; op: =, !=, >, >=, <, <=, like, in; text in single quotes) evaluated on a row.
package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.tmc.fbp.common.util.DateUtils;

public class FormulaGetHandle<T> {
    private static final Pattern TERM = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|!=|=|>|<|like|in)\\s*('[^']*'|\\([^)]*\\)|-?[\\d.]+)\\s*(and|or)?", Pattern.CASE_INSENSITIVE);

    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /** Whether the row meets the formula; a formula that cannot be read gives the default value. */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> properties, DynamicObject row, Object extra) {
        Matcher m = TERM.matcher(formula);
        Boolean result = null;
        String join = "and";
        int end = 0;
        while (m.find() && m.start() == end) {
            Object value = properties.containsKey(m.group(1)) ? row.get(m.group(1)) : null;
            boolean term = holds(value, m.group(2).toLowerCase(), m.group(3));
            result = result == null ? term : "and".equals(join) ? result && term : result || term;
            join = m.group(4) == null ? "and" : m.group(4).toLowerCase();
            end = m.end();
        }
        return result == null || end != formula.length() ? defaultValue : (T) result;
    }

    private static boolean holds(Object value, String op, String literal) {
        if ("in".equals(op)) {
            for (String item : literal.substring(1, literal.length() - 1).split(",")) {
                if (compare(value, item.trim()) == 0) {
                    return true;
                }
            }
            return false;
        }
        if ("like".equals(op)) {
            return value != null && String.valueOf(value).contains(text(literal).replace("%", ""));
        }
        Integer c = compare(value, literal);
        if (c == null) {
            return "!=".equals(op);
        }
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    private static Integer compare(Object value, String literal) {
        if (value == null) {
            return null;
        }
        String text = text(literal);
        try {
            if (value instanceof Number) {
                return new BigDecimal(value.toString()).compareTo(new BigDecimal(text));
            }
            if (value instanceof Date) {
                return ((Date) value).compareTo(DateUtils.stringToDate(text, "yyyy-MM-dd"));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return String.valueOf(value).compareTo(text);
    }

    private static String text(String literal) {
        return literal.startsWith("'") ? literal.substring(1, literal.length() - 1) : literal;
    }
}
