/*
 * Parameter of an electronic receipt download: the account, currency and date range.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the inputs of an electronic receipt download. It is either built whole through the
 * four-argument constructor or built empty and then filled by setters. No accessor checks or
 * copies anything, so a DynamicObject passed in is the same object that is read back later.
 */
public class ReceiptQueryParam {
    /**
     * One account per param, held as its DynamicObject rather than as an id.
     */
    private DynamicObject accountBank;
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;

    /**
     * Leaves all four fields null.
     */
    public ReceiptQueryParam() {
    }

    public ReceiptQueryParam(DynamicObject accountBank, DynamicObject currency, Date beginDate, Date endDate) {
        this.accountBank = accountBank;
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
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
