// Stand-in for the shared treasury framework's synced bank account.
package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import java.util.List;

public class Account {
    private String accNo;
    private String accName;
    private String currency;
    private String swiftCode;
    private String bankName;
    private String country;
    private String province;
    private String city;
    private String cnaps;
    private String bankAddress;
    private Boolean hasReceipt;
    private boolean hasEcny;
    private String accEcnyLevel;
    private String accEcnyType;
    private String branchNo;
    private String branchName;
    private List<ProxyInfo> proxy;
    private String enAccName;
    private String accType;
    private boolean hasNote;
    private String bankLoginId;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(String swiftCode) {
        this.swiftCode = swiftCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCnaps() {
        return cnaps;
    }

    public void setCnaps(String cnaps) {
        this.cnaps = cnaps;
    }

    public String getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(String bankAddress) {
        this.bankAddress = bankAddress;
    }

    public Boolean getHasReceipt() {
        return hasReceipt;
    }

    public void setHasReceipt(Boolean hasReceipt) {
        this.hasReceipt = hasReceipt;
    }

    public boolean isHasEcny() {
        return hasEcny;
    }

    public void setHasEcny(boolean hasEcny) {
        this.hasEcny = hasEcny;
    }

    public String getAccEcnyLevel() {
        return accEcnyLevel;
    }

    public void setAccEcnyLevel(String accEcnyLevel) {
        this.accEcnyLevel = accEcnyLevel;
    }

    public String getAccEcnyType() {
        return accEcnyType;
    }

    public void setAccEcnyType(String accEcnyType) {
        this.accEcnyType = accEcnyType;
    }

    public String getBranchNo() {
        return branchNo;
    }

    public void setBranchNo(String branchNo) {
        this.branchNo = branchNo;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public List<ProxyInfo> getProxy() {
        return proxy;
    }

    public void setProxy(List<ProxyInfo> proxy) {
        this.proxy = proxy;
    }

    public String getEnAccName() {
        return enAccName;
    }

    public void setEnAccName(String enAccName) {
        this.enAccName = enAccName;
    }

    public String getAccType() {
        return accType;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public boolean isHasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }
}
