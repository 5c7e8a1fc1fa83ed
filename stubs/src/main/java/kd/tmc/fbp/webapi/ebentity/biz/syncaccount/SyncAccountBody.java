// Stand-in for the shared treasury framework's account-sync body: 1 adds or updates, 2 deletes.
package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import java.util.List;

public class SyncAccountBody {
    private int operationCode;
    private int totalCount;
    private List<Account> accounts;

    public int getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }
}
