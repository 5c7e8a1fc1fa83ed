/*
 * Parameter of a reconciliation query: the account numbers, the currency and the month range.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bean with only the default constructor, so every field stays null until its setter runs. The
 * accessors store and return references without checks or copies.
 */
public class ElecBalanceAccQueryParam {
    /**
     * Accounts are named here by their number strings, not by the DynamicObject or the id list
     * that the other query params use.
     */
    private List<String> accNos;
    private DynamicObject currency;
    private Date startMonth;
    private Date endMonth;

    public List<String> getAccNos() {
        return accNos;
    }

    public void setAccNos(List<String> accNos) {
        this.accNos = accNos;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Date getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(Date startMonth) {
        this.startMonth = startMonth;
    }

    public Date getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(Date endMonth) {
        this.endMonth = endMonth;
    }
}
