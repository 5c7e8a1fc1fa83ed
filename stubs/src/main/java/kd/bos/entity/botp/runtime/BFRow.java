// Stand-in for the platform's link row: the source bill of a target bill.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    public BFRowId getSId() {
        return sId;
    }
}
