/*
 * Result of a balance query: the error message, empty when the balances were saved.
 */
package kd.tmc.bei.business.opservice.result;

public class BalanceResult {
    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
