/*
 * Parameter of a reconciliation state notice: the record and whether the balances match (Y or N).
 */
package kd.tmc.bei.business.opservice.param;

public class UpdateBalanceReconciliationParam extends BalanceReconciliationParam {
    private String matchResult;

    public String getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(String matchResult) {
        this.matchResult = matchResult;
    }
}
