/*
 * How the predicted opening date of an account's bank function relates to a business date range:
 * permit when it lies after the range end (the download is blocked), change when it lies inside
 * the range (the download starts at the predicted date).
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountPredictDateResult {
    private String bankFunc;
    private long compId;
    private Long accountId;
    private Date startDate;
    private Date endDate;
    private Date predictDate;
    private boolean permit;
    private boolean change;
    private DynamicObject accountBank;

    public AccountPredictDateResult(String bankFunc, long compId, long accountId, Date startDate, Date endDate) {
        this.bankFunc = bankFunc;
        this.compId = compId;
        this.accountId = accountId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public AccountPredictDateResult(String bankFunc, Date startDate, Date endDate, DynamicObject accountBank) {
        this(bankFunc, accountBank.getDynamicObject("company").getLong("id"), accountBank.getLong("id"), startDate, endDate);
        this.accountBank = accountBank;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Date getPredictDate() {
        return predictDate;
    }

    public void setPredictDate(Date predictDate) {
        this.predictDate = predictDate;
    }

    public boolean isPermit() {
        return permit;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }
}
