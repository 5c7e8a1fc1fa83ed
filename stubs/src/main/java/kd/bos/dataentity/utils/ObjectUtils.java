// Stand-in for the platform's object utilities: null, blank text, zero numbers and empty collections are empty.
package kd.bos.dataentity.utils;

import kd.tmc.fbp.common.util.EmptyUtil;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return EmptyUtil.isEmpty(o);
    }
}
