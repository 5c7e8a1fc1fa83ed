// Stand-in for the shared treasury framework's detail-download query: account, currency, dates, page and state.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailQueryInfo {
    private DynamicObject bankAcct;
    private List<String> bankAccts;
    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    private String billNo;
    private Long orgId;
    private Long requestId;
    private int pageNum;
    private boolean asyncTask;
    private boolean schedule;
    private boolean downloadFromBank = true;
    private boolean success = true;
    private boolean lastPage;

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public List<String> getBankAccts() {
        return bankAccts;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public void setCurr(DynamicObject curr) {
        this.curr = curr;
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

    public String getBillNo() {
        return billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
