/*
 * The data of a scan system's reply: the access token, or the address of the bank receipt page.
 */
package kd.tmc.bei.common.scan;

public class ScanResponseData {
    private String accessToken;
    private String bankReceiptPageUrl;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getBankReceiptPageUrl() {
        return bankReceiptPageUrl;
    }

    public void setBankReceiptPageUrl(String bankReceiptPageUrl) {
        this.bankReceiptPageUrl = bankReceiptPageUrl;
    }
}
