// Stand-in for the shared treasury framework's account helper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcAccountHelper {
    /** The organisation that created the account, else its company; null without an account. */
    public static DynamicObject getCreateOrgDOByBankAcct(DynamicObject bankAcct) {
        if (bankAcct == null) {
            return null;
        }
        DynamicObject org = bankAcct.getDynamicObject("createorg");
        return org != null ? org : bankAcct.getDynamicObject("company");
    }
}
