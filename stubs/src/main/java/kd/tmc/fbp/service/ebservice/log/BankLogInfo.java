// Stand-in for the shared treasury framework's bank-request log record.
package kd.tmc.fbp.service.ebservice.log;

public class BankLogInfo {
    private String entityName;
    private Long orgid;
    private String billNo;
    private Long requestId;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }
}
