// Stand-in for the shared treasury framework's pay-status line of a SyncStatusInfo.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;

public class SyncStatusDetail {
    private String ebStatusMsg;
    private String bankMsg;
    private String bankDetailSeqId;
    private String bankEntryPayStatus;
    private long payBillEntryId;
    private Date payDate;

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getBankEntryPayStatus() {
        return bankEntryPayStatus;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }
}
