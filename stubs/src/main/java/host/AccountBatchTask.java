// Stand-in for another module's schedule task built on AbstractAccountBatchTask: syncs the bank state of the
// reconciliation records of the chosen accounts.
package host;

import kd.tmc.bei.business.task.AbstractAccountBatchTask;

public class AccountBatchTask extends AbstractAccountBatchTask {
    @Override
    protected String getEntityNumber() {
        return "bei_elecbalancestate_acc";
    }

    @Override
    protected String getOperationKey() {
        return "syncstatus";
    }
}
