/*
 * Result of an e-balance account call: the error message, or the records the bank returned.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.List;
import java.util.Map;

public class ElecBalanceResult {
    private String errMsg;
    private List<Map<String, Object>> data;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
