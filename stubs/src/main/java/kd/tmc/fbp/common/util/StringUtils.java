// Stand-in for the shared treasury framework's StringUtils: collects primary keys of dynamic objects.
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class StringUtils {

    public static Object[] getPks(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }
}
