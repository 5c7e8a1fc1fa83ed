/*
 * Parameter of a transaction-detail download: what a balance query takes (the currency, the date
 * range and the account ids) and how to download.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailQueryParam extends BalanceQueryParam {
    private boolean asyncTask;
    private boolean schedule;
    private boolean downloadFromBank;

    public DetailQueryParam() {
    }

    public DetailQueryParam(DynamicObject currency, Date beginDate, Date endDate, List<Long> acctIds, boolean asyncTask) {
        super(currency, beginDate, endDate, acctIds);
        this.asyncTask = asyncTask;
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
