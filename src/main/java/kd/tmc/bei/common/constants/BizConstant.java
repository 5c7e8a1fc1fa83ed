/*
 * Texts the bank requests carry.
 */
package kd.tmc.bei.common.constants;

import kd.bos.dataentity.resource.ResManager;

public class BizConstant {
    /**
     * Purpose text of a domestic business payment.
     */
    public String getBisinesspay() {
        return ResManager.loadKDString("业务付款", "BizConstant_0", "tmc-bei-common");
    }
}
