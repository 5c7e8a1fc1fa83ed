/*
 * Parameter of an e-balance account query: the bank account.
 */
package kd.tmc.bei.business.opservice.param;

import kd.bos.dataentity.entity.DynamicObject;

public class ElecBalanceQueryParam {
    private DynamicObject bankAcct;

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }
}
