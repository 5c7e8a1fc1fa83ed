/*
 * Switches of the claim messages, as the app parameters of the bei app (org 0) set them:
 * sendclaimmsg and sendcancelclaimmsg; a switch the parameters leave out is on.
 */
package kd.tmc.bei.common.helper;

import java.util.Collections;
import java.util.Map;

import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class ExtendConfigHelper {

    public static boolean shouldSendClaimMsg() {
        return isOn("sendclaimmsg");
    }

    public static boolean shouldSendCancelClaimMsg() {
        return isOn("sendcancelclaimmsg");
    }

    private static boolean isOn(String key) {
        Map<String, Object> params = TmcParameterHelper.getBatchParam(TmcAppEnum.BEI.getId(), Collections.singletonList(0L))
                .getOrDefault("0", Collections.emptyMap());
        return !Boolean.FALSE.equals(params.get(key));
    }
}
