/*
 * Parameter of a balance query: the currency (all of the account's when null), the date range and
 * the account ids.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds a balance query's inputs, filled through either constructor or the setters, and is also
 * the base of DetailQueryParam, which adds the download flags. No accessor checks or copies
 * anything, so the acctIds list handed in is the same list getAcctIds returns, and a later change
 * to it shows through.
 */
public class BalanceQueryParam {
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;
    private List<Long> acctIds;

    /**
     * The empty constructor leaves every field null until its setter runs.
     */
    public BalanceQueryParam() {
    }

    public BalanceQueryParam(DynamicObject currency, Date beginDate, Date endDate, List<Long> acctIds) {
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.acctIds = acctIds;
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

    public List<Long> getAcctIds() {
        return acctIds;
    }

    public void setAcctIds(List<Long> acctIds) {
        this.acctIds = acctIds;
    }
}
