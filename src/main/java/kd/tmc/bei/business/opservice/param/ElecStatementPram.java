/*
 * Parameter of an electronic statement download: the account, currency and date range.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the inputs of an electronic statement download. All four fields start null, and each is
 * set by its own setter. The accessors store and return the values as given, without checks or
 * copies.
 */
public class ElecStatementPram {
    /**
     * A single DynamicObject, so one param covers one account; the currency and the two dates
     * below narrow the download for it.
     */
    private DynamicObject bankAcct;
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;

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

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
