/*
 * Parameter of a transaction-detail download: the currency (all of the account's when null), the
 * date range, the account ids and how to download.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailQueryParam {
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;
    private List<Long> acctIds;
    private boolean asyncTask;
    private boolean schedule;
    private boolean downloadFromBank;

    public DetailQueryParam() {
    }

    public DetailQueryParam(DynamicObject currency, Date beginDate, Date endDate, List<Long> acctIds, boolean asyncTask) {
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.acctIds = acctIds;
        this.asyncTask = asyncTask;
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

    public boolean isAsyncTask() {
        return asyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isDownloadFromBank() {
        return downloadFromBank;
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
        this.downloadFromBank = downloadFromBank;
    }
}
