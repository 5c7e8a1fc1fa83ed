// Stand-in for the platform's bill list control: its bill and the selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList {
    private String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
