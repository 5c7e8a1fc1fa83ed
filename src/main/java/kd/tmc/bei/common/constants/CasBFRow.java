/*
 * One link between a source bill and a target bill as the tracker table holds it: the link id, the
 * source bill and table, the target table and bill.
 */
package kd.tmc.bei.common.constants;

public class CasBFRow {
    private final Long id;
    private final Long sBillid;
    private final Long sTableId;
    private final Long tTableId;
    private final Long tbillId;

    public CasBFRow(Long id, Long sBillid, Long sTableId, Long tTableId, Long tbillId) {
        this.id = id;
        this.sBillid = sBillid;
        this.sTableId = sTableId;
        this.tTableId = tTableId;
        this.tbillId = tbillId;
    }

    public Long getId() {
        return id;
    }

    public Long getsBillid() {
        return sBillid;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public Long getTbillId() {
        return tbillId;
    }
}
