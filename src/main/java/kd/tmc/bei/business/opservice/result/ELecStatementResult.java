/*
 * Result of an electronic statement download: the error message, empty when the statements were
 * saved.
 */
package kd.tmc.bei.business.opservice.result;

public class ELecStatementResult {
    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
