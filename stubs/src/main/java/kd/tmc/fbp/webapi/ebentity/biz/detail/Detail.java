// Stand-in for the shared treasury framework's bank transaction detail as the gateway sends it.
package kd.tmc.fbp.webapi.ebentity.biz.detail;

public class Detail {
    private String id;
    private String uniqueSeq;
    private String accNo;
    private String currency;
    private String bankDetailNo;
    private String creditAmount;
    private String debitAmount;
    private String balance;
    private String transferCharge;
    private String explanation;
    private String transDate;
    private String detailDateTime;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String frmCod;
    private String flowSerialNo;
    private String sortID;
    private String requestSerialNo;
    private String responseSerailNo;
    private String KDRetFlag;
    private String agentAccNo;
    private String agentAccName;
    private String agentAccBankName;
    private String busType;
    private String batchNo;
    private String vouhNo;
    private String extData;
    private String extraAccNo;
    private String transType;
    private String payBankDetailSeqID;
    private String receiptNo;
    private String bizRefNo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueSeq() {
        return uniqueSeq;
    }

    public void setUniqueSeq(String uniqueSeq) {
        this.uniqueSeq = uniqueSeq;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBankDetailNo() {
        return bankDetailNo;
    }

    public void setBankDetailNo(String bankDetailNo) {
        this.bankDetailNo = bankDetailNo;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(String debitAmount) {
        this.debitAmount = debitAmount;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getTransferCharge() {
        return transferCharge;
    }

    public void setTransferCharge(String transferCharge) {
        this.transferCharge = transferCharge;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getDetailDateTime() {
        return detailDateTime;
    }

    public void setDetailDateTime(String detailDateTime) {
        this.detailDateTime = detailDateTime;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getOppBankName() {
        return oppBankName;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public String getFrmCod() {
        return frmCod;
    }

    public void setFrmCod(String frmCod) {
        this.frmCod = frmCod;
    }

    public String getFlowSerialNo() {
        return flowSerialNo;
    }

    public void setFlowSerialNo(String flowSerialNo) {
        this.flowSerialNo = flowSerialNo;
    }

    public String getSortID() {
        return sortID;
    }

    public void setSortID(String sortID) {
        this.sortID = sortID;
    }

    public String getRequestSerialNo() {
        return requestSerialNo;
    }

    public void setRequestSerialNo(String requestSerialNo) {
        this.requestSerialNo = requestSerialNo;
    }

    public String getResponseSerailNo() {
        return responseSerailNo;
    }

    public void setResponseSerailNo(String responseSerailNo) {
        this.responseSerailNo = responseSerailNo;
    }

    public String getKDRetFlag() {
        return KDRetFlag;
    }

    public void setKDRetFlag(String KDRetFlag) {
        this.KDRetFlag = KDRetFlag;
    }

    public String getAgentAccNo() {
        return agentAccNo;
    }

    public void setAgentAccNo(String agentAccNo) {
        this.agentAccNo = agentAccNo;
    }

    public String getAgentAccName() {
        return agentAccName;
    }

    public void setAgentAccName(String agentAccName) {
        this.agentAccName = agentAccName;
    }

    public String getAgentAccBankName() {
        return agentAccBankName;
    }

    public void setAgentAccBankName(String agentAccBankName) {
        this.agentAccBankName = agentAccBankName;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getVouhNo() {
        return vouhNo;
    }

    public void setVouhNo(String vouhNo) {
        this.vouhNo = vouhNo;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getExtraAccNo() {
        return extraAccNo;
    }

    public void setExtraAccNo(String extraAccNo) {
        this.extraAccNo = extraAccNo;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getPayBankDetailSeqID() {
        return payBankDetailSeqID;
    }

    public void setPayBankDetailSeqID(String payBankDetailSeqID) {
        this.payBankDetailSeqID = payBankDetailSeqID;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getBizRefNo() {
        return bizRefNo;
    }

    public void setBizRefNo(String bizRefNo) {
        this.bizRefNo = bizRefNo;
    }
}
