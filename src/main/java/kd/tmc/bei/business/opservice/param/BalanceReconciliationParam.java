/*
 * Parameter of a reconciliation registration: the account, currency and month of the record.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base of the reconciliation sync and notice params: QueryBalanceReconciliationParam adds nothing,
 * and UpdateBalanceReconciliationParam adds only the match result. With no constructor of its own,
 * all three fields start null and are set one by one.
 */
public class BalanceReconciliationParam {
    private DynamicObject bankAcct;
    private DynamicObject currency;
    private Date period;

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Date getPeriod() {
        return period;
    }

    public void setPeriod(Date period) {
        this.period = period;
    }
}
