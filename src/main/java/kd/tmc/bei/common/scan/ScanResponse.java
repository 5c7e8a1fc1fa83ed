/*
 * The scan system's reply: the error code ("0000" when it succeeded), its description and its data.
 */
package kd.tmc.bei.common.scan;

public class ScanResponse {
    private String errcode;
    private String description;
    private ScanResponseData data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ScanResponseData getData() {
        return data;
    }

    public void setData(ScanResponseData data) {
        this.data = data;
    }
}
