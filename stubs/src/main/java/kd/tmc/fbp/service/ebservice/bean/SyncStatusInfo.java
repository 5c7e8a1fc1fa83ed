// Stand-in for the shared treasury framework's pay-status record handed back to a source bill.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusInfo {
    private List<SyncStatusDetail> detailList;
    private String entityType;
    private EBResultStatusCode statusCode;
    private Long bankBillId;
    private long payBillId;
    private String bankPayStatus;

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(long payBillId) {
        this.payBillId = payBillId;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }
}
