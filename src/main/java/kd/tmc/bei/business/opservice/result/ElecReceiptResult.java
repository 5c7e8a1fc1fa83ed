/*
 * Result of an electronic receipt download: the error message, empty when the receipts were saved.
 */
package kd.tmc.bei.business.opservice.result;

public class ElecReceiptResult {
    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
