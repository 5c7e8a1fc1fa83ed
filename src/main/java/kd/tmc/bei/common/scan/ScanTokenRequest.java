/*
 * The scan system's token request: the client, the signature (MD5 of client id, secret and timestamp),
 * the timestamp, the user's phone number and the language.
 */
package kd.tmc.bei.common.scan;

public class ScanTokenRequest {
    private String clientId;
    private String sign;
    private long timestamp;
    private String fphoneNumber;
    private String language;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFphoneNumber() {
        return fphoneNumber;
    }

    public void setFphoneNumber(String fphoneNumber) {
        this.fphoneNumber = fphoneNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
