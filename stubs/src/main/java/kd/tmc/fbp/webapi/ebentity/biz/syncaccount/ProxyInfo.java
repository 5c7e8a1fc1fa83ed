// Stand-in for the shared treasury framework's proxy-inquiry account of a synced account.
package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

public class ProxyInfo {
    private String currency;
    private String inquiryaccount;
    private String payaccount;
    private String swiftCode;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getInquiryaccount() {
        return inquiryaccount;
    }

    public void setInquiryaccount(String inquiryaccount) {
        this.inquiryaccount = inquiryaccount;
    }

    public String getPayaccount() {
        return payaccount;
    }

    public void setPayaccount(String payaccount) {
        this.payaccount = payaccount;
    }

    public String getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(String swiftCode) {
        this.swiftCode = swiftCode;
    }
}
