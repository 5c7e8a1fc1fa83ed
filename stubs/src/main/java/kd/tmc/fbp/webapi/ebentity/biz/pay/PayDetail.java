// Stand-in for the shared treasury framework's payment line sent to the bank.
package kd.tmc.fbp.webapi.ebentity.biz.pay;

public class PayDetail {
    private String payerCity;
    private String payerProvince;
    private String detailSeqID;
    private String batchSeqID;
    private String detailBizNo;
    private String incomeAccNo;
    private String incomeAccName;
    private String incomeType;
    private String payerAddress;
    private String incomeBankName;
    private String incomeBankAddress;
    private String incomeCnapsCode;
    private String amount;
    private String bookingTime;
    private String explanation;
    private String abstractMsg;
    private String useCode;
    private String incomeProvince;
    private String incomeCity;
    private String email;
    private String agentAccNo;
    private String incomeCountry;
    private String useCN;
    private String incomeBranchNo;
    private String incomeBranchName;
    private String incomeSwiftCode;
    private String incomeAreaCode;
    private String verifyField;
    private String feeNo;
    private String payerFeeType;
    private String payerFeeAccNo;
    private String payerFeeCurrency;
    private String paymentMethod;
    private String serviceLevel;
    private String exchangeRate;
    private String actualAmount;
    private String incomeBankCode;
    private String transactionRemarks;
    private String payCurrency;
    private String exContract;
    private String proxyAccNo;
    private String proxyAccName;
    private String proxyBankCountry;
    private String proxyBankArea;
    private String proxyBankSwiftCode;
    private String proxyBankName;
    private String proxyBankAddress;
    private String proxyFeeType;
    private String proxyFeeCurrency;
    private String incomeAddress;
    private String incomeBankLocalClearingCode;
    private String incomeBankLocalClearingBranchCode;
    private String incomeBankLocalClearingBranchsubCode;
    private String receiverName;
    private String receiverAddress;
    private String incomeBankCountry;
    private String deliveryMethod;
    private String chequeType;
    private String chequeUsage;
    private String settlementMethod;
    private String mobile;
    private String beneFPSId;
    private String beneCountryCode;
    private String beneEmail;
    private String payProperty;
    private String socialCode;
    private String txCode;
    private String txAmount;
    private String txPostscript;
    private String payAttribute;
    private String invoiceNo;
    private String contractNo;
    private String contractAmount;
    private String businessTypeCode;
    private String declareFlag;
    private String payeeUse;
    private String incomeBankCountryCodeWords;
    private String exchangeCurrency;
    private String applyName;
    private String applyPhone;
    private String extData;
    private boolean isDiffCurrency;
    private boolean urgent;
    private boolean force;
    private boolean mergeFlag;
    private boolean notify;
    private boolean isBondGoodsFlag;

    public String getPayerCity() {
        return payerCity;
    }

    public void setPayerCity(String payerCity) {
        this.payerCity = payerCity;
    }

    public String getPayerProvince() {
        return payerProvince;
    }

    public void setPayerProvince(String payerProvince) {
        this.payerProvince = payerProvince;
    }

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

    public String getDetailBizNo() {
        return detailBizNo;
    }

    public void setDetailBizNo(String detailBizNo) {
        this.detailBizNo = detailBizNo;
    }

    public String getIncomeAccNo() {
        return incomeAccNo;
    }

    public void setIncomeAccNo(String incomeAccNo) {
        this.incomeAccNo = incomeAccNo;
    }

    public String getIncomeAccName() {
        return incomeAccName;
    }

    public void setIncomeAccName(String incomeAccName) {
        this.incomeAccName = incomeAccName;
    }

    public String getIncomeType() {
        return incomeType;
    }

    public void setIncomeType(String incomeType) {
        this.incomeType = incomeType;
    }

    public String getPayerAddress() {
        return payerAddress;
    }

    public void setPayerAddress(String payerAddress) {
        this.payerAddress = payerAddress;
    }

    public String getIncomeBankName() {
        return incomeBankName;
    }

    public void setIncomeBankName(String incomeBankName) {
        this.incomeBankName = incomeBankName;
    }

    public String getIncomeBankAddress() {
        return incomeBankAddress;
    }

    public void setIncomeBankAddress(String incomeBankAddress) {
        this.incomeBankAddress = incomeBankAddress;
    }

    public String getIncomeCnapsCode() {
        return incomeCnapsCode;
    }

    public void setIncomeCnapsCode(String incomeCnapsCode) {
        this.incomeCnapsCode = incomeCnapsCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getAbstractMsg() {
        return abstractMsg;
    }

    public void setAbstractMsg(String abstractMsg) {
        this.abstractMsg = abstractMsg;
    }

    public String getUseCode() {
        return useCode;
    }

    public void setUseCode(String useCode) {
        this.useCode = useCode;
    }

    public String getIncomeProvince() {
        return incomeProvince;
    }

    public void setIncomeProvince(String incomeProvince) {
        this.incomeProvince = incomeProvince;
    }

    public String getIncomeCity() {
        return incomeCity;
    }

    public void setIncomeCity(String incomeCity) {
        this.incomeCity = incomeCity;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAgentAccNo() {
        return agentAccNo;
    }

    public void setAgentAccNo(String agentAccNo) {
        this.agentAccNo = agentAccNo;
    }

    public String getIncomeCountry() {
        return incomeCountry;
    }

    public void setIncomeCountry(String incomeCountry) {
        this.incomeCountry = incomeCountry;
    }

    public String getUseCN() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public String getIncomeBranchNo() {
        return incomeBranchNo;
    }

    public void setIncomeBranchNo(String incomeBranchNo) {
        this.incomeBranchNo = incomeBranchNo;
    }

    public String getIncomeBranchName() {
        return incomeBranchName;
    }

    public void setIncomeBranchName(String incomeBranchName) {
        this.incomeBranchName = incomeBranchName;
    }

    public String getIncomeSwiftCode() {
        return incomeSwiftCode;
    }

    public void setIncomeSwiftCode(String incomeSwiftCode) {
        this.incomeSwiftCode = incomeSwiftCode;
    }

    public String getIncomeAreaCode() {
        return incomeAreaCode;
    }

    public void setIncomeAreaCode(String incomeAreaCode) {
        this.incomeAreaCode = incomeAreaCode;
    }

    public String getVerifyField() {
        return verifyField;
    }

    public void setVerifyField(String verifyField) {
        this.verifyField = verifyField;
    }

    public String getFeeNo() {
        return feeNo;
    }

    public void setFeeNo(String feeNo) {
        this.feeNo = feeNo;
    }

    public String getPayerFeeType() {
        return payerFeeType;
    }

    public void setPayerFeeType(String payerFeeType) {
        this.payerFeeType = payerFeeType;
    }

    public String getPayerFeeAccNo() {
        return payerFeeAccNo;
    }

    public void setPayerFeeAccNo(String payerFeeAccNo) {
        this.payerFeeAccNo = payerFeeAccNo;
    }

    public String getPayerFeeCurrency() {
        return payerFeeCurrency;
    }

    public void setPayerFeeCurrency(String payerFeeCurrency) {
        this.payerFeeCurrency = payerFeeCurrency;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }

    public String getIncomeBankCode() {
        return incomeBankCode;
    }

    public void setIncomeBankCode(String incomeBankCode) {
        this.incomeBankCode = incomeBankCode;
    }

    public String getTransactionRemarks() {
        return transactionRemarks;
    }

    public void setTransactionRemarks(String transactionRemarks) {
        this.transactionRemarks = transactionRemarks;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public String getExContract() {
        return exContract;
    }

    public void setExContract(String exContract) {
        this.exContract = exContract;
    }

    public String getProxyAccNo() {
        return proxyAccNo;
    }

    public void setProxyAccNo(String proxyAccNo) {
        this.proxyAccNo = proxyAccNo;
    }

    public String getProxyAccName() {
        return proxyAccName;
    }

    public void setProxyAccName(String proxyAccName) {
        this.proxyAccName = proxyAccName;
    }

    public String getProxyBankCountry() {
        return proxyBankCountry;
    }

    public void setProxyBankCountry(String proxyBankCountry) {
        this.proxyBankCountry = proxyBankCountry;
    }

    public String getProxyBankArea() {
        return proxyBankArea;
    }

    public void setProxyBankArea(String proxyBankArea) {
        this.proxyBankArea = proxyBankArea;
    }

    public String getProxyBankSwiftCode() {
        return proxyBankSwiftCode;
    }

    public void setProxyBankSwiftCode(String proxyBankSwiftCode) {
        this.proxyBankSwiftCode = proxyBankSwiftCode;
    }

    public String getProxyBankName() {
        return proxyBankName;
    }

    public void setProxyBankName(String proxyBankName) {
        this.proxyBankName = proxyBankName;
    }

    public String getProxyBankAddress() {
        return proxyBankAddress;
    }

    public void setProxyBankAddress(String proxyBankAddress) {
        this.proxyBankAddress = proxyBankAddress;
    }

    public String getProxyFeeType() {
        return proxyFeeType;
    }

    public void setProxyFeeType(String proxyFeeType) {
        this.proxyFeeType = proxyFeeType;
    }

    public String getProxyFeeCurrency() {
        return proxyFeeCurrency;
    }

    public void setProxyFeeCurrency(String proxyFeeCurrency) {
        this.proxyFeeCurrency = proxyFeeCurrency;
    }

    public String getIncomeAddress() {
        return incomeAddress;
    }

    public void setIncomeAddress(String incomeAddress) {
        this.incomeAddress = incomeAddress;
    }

    public String getIncomeBankLocalClearingCode() {
        return incomeBankLocalClearingCode;
    }

    public void setIncomeBankLocalClearingCode(String incomeBankLocalClearingCode) {
        this.incomeBankLocalClearingCode = incomeBankLocalClearingCode;
    }

    public String getIncomeBankLocalClearingBranchCode() {
        return incomeBankLocalClearingBranchCode;
    }

    public void setIncomeBankLocalClearingBranchCode(String incomeBankLocalClearingBranchCode) {
        this.incomeBankLocalClearingBranchCode = incomeBankLocalClearingBranchCode;
    }

    public String getIncomeBankLocalClearingBranchsubCode() {
        return incomeBankLocalClearingBranchsubCode;
    }

    public void setIncomeBankLocalClearingBranchsubCode(String incomeBankLocalClearingBranchsubCode) {
        this.incomeBankLocalClearingBranchsubCode = incomeBankLocalClearingBranchsubCode;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
    }

    public String getIncomeBankCountry() {
        return incomeBankCountry;
    }

    public void setIncomeBankCountry(String incomeBankCountry) {
        this.incomeBankCountry = incomeBankCountry;
    }

    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public String getChequeType() {
        return chequeType;
    }

    public void setChequeType(String chequeType) {
        this.chequeType = chequeType;
    }

    public String getChequeUsage() {
        return chequeUsage;
    }

    public void setChequeUsage(String chequeUsage) {
        this.chequeUsage = chequeUsage;
    }

    public String getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(String settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBeneFPSId() {
        return beneFPSId;
    }

    public void setBeneFPSId(String beneFPSId) {
        this.beneFPSId = beneFPSId;
    }

    public String getBeneCountryCode() {
        return beneCountryCode;
    }

    public void setBeneCountryCode(String beneCountryCode) {
        this.beneCountryCode = beneCountryCode;
    }

    public String getBeneEmail() {
        return beneEmail;
    }

    public void setBeneEmail(String beneEmail) {
        this.beneEmail = beneEmail;
    }

    public String getPayProperty() {
        return payProperty;
    }

    public void setPayProperty(String payProperty) {
        this.payProperty = payProperty;
    }

    public String getSocialCode() {
        return socialCode;
    }

    public void setSocialCode(String socialCode) {
        this.socialCode = socialCode;
    }

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getTxAmount() {
        return txAmount;
    }

    public void setTxAmount(String txAmount) {
        this.txAmount = txAmount;
    }

    public String getTxPostscript() {
        return txPostscript;
    }

    public void setTxPostscript(String txPostscript) {
        this.txPostscript = txPostscript;
    }

    public String getPayAttribute() {
        return payAttribute;
    }

    public void setPayAttribute(String payAttribute) {
        this.payAttribute = payAttribute;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractAmount() {
        return contractAmount;
    }

    public void setContractAmount(String contractAmount) {
        this.contractAmount = contractAmount;
    }

    public String getBusinessTypeCode() {
        return businessTypeCode;
    }

    public void setBusinessTypeCode(String businessTypeCode) {
        this.businessTypeCode = businessTypeCode;
    }

    public String getDeclareFlag() {
        return declareFlag;
    }

    public void setDeclareFlag(String declareFlag) {
        this.declareFlag = declareFlag;
    }

    public String getPayeeUse() {
        return payeeUse;
    }

    public void setPayeeUse(String payeeUse) {
        this.payeeUse = payeeUse;
    }

    public String getIncomeBankCountryCodeWords() {
        return incomeBankCountryCodeWords;
    }

    public void setIncomeBankCountryCodeWords(String incomeBankCountryCodeWords) {
        this.incomeBankCountryCodeWords = incomeBankCountryCodeWords;
    }

    public String getExchangeCurrency() {
        return exchangeCurrency;
    }

    public void setExchangeCurrency(String exchangeCurrency) {
        this.exchangeCurrency = exchangeCurrency;
    }

    public String getApplyName() {
        return applyName;
    }

    public void setApplyName(String applyName) {
        this.applyName = applyName;
    }

    public String getApplyPhone() {
        return applyPhone;
    }

    public void setApplyPhone(String applyPhone) {
        this.applyPhone = applyPhone;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public boolean isIsDiffCurrency() {
        return isDiffCurrency;
    }

    public void setIsDiffCurrency(boolean isDiffCurrency) {
        this.isDiffCurrency = isDiffCurrency;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isIsBondGoodsFlag() {
        return isBondGoodsFlag;
    }

    public void setIsBondGoodsFlag(boolean isBondGoodsFlag) {
        this.isBondGoodsFlag = isBondGoodsFlag;
    }
}
