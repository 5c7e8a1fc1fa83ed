// Stand-in for the platform's list view: the bill it lists.
package kd.bos.mvc.list;

public class ListView {
    private final String billFormId;

    public ListView(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
