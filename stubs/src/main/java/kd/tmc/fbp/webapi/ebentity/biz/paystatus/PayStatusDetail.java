// Stand-in for the shared treasury framework's manual pay-status change: 12 sets success, 13 failure.
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

public class PayStatusDetail {
    private String detailSeqID;
    private String batchSeqID;
    private int modifyStatus;
    private String updateStatus;
    private String updateReason;
    private String operator;

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public int getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(int modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public String getUpdateReason() {
        return updateReason;
    }

    public void setUpdateReason(String updateReason) {
        this.updateReason = updateReason;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
