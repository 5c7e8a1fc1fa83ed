// Stand-in for the shared treasury framework's base helper.
package kd.tmc.fbp.common.helper;

import java.util.Base64;

public class TmcBusinessBaseHelper {
    public static String toBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
