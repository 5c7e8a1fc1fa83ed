// Stand-in for the platform's event before a form operation: the rows it takes, and whether it is cancelled.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {
    private final ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private boolean cancel;

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
