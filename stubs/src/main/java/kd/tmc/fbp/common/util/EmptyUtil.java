// Stand-in for the shared treasury framework's EmptyUtil: null/empty/zero checks for common value types.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() == 0;
        }
        if (o instanceof Number) {
            Number n = (Number) o;
            return n.longValue() == 0 && n.doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isAnyoneEmpty(Object... objs) {
        if (objs == null) {
            return true;
        }
        for (Object o : objs) {
            if (isEmpty(o)) {
                return true;
            }
        }
        return false;
    }
}
