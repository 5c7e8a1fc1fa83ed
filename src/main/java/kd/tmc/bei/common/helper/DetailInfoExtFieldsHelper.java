/*
 * Extension of the transaction-detail checks: which details may skip the KD flag check in an
 * operation scene. With no extension installed, no detail skips it.
 */
package kd.tmc.bei.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailInfoExtFieldsHelper {

    public static Map<Long, Boolean> getExtSkipKDFlagCheck(String scene, List<Long> detailIds) {
        return new HashMap<>(4);
    }
}
