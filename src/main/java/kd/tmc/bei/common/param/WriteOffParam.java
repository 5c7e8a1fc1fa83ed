/*
 * One bill (or transaction detail) of a write-off batch: its type, id, entry, number, currency and
 * the amount written off, with the batch it belongs to.
 */
package kd.tmc.bei.common.param;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class WriteOffParam {
    private String billType;
    private String batchId;
    private String billNo;
    private Long billId;
    /**
     * Primitive, unlike billId: a param never given an entry holds 0 rather than null, and
     * toParamMap passes that 0 on under "entryId".
     */
    private long entryId;
    private Long currencyId;
    private BigDecimal billAmount;

    public WriteOffParam() {
    }

    /**
     * batchId, billNo and currencyId stay null until their setters run; the primitive billId is
     * boxed into the Long field.
     */
    public WriteOffParam(String billType, long billId, long entryId, BigDecimal billAmount) {
        this.billType = billType;
        this.billId = billId;
        this.entryId = entryId;
        this.billAmount = billAmount;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    /**
     * The bill as the business services take it.
     */
    public Map<String, Object> toParamMap() {
        // Each call builds a new map from the fields as they stand, so setter calls made
        // afterwards do not reach a map already returned; unset reference fields go in as null
        // values, which HashMap accepts.
        Map<String, Object> map = new HashMap<>(8);
        map.put("billType", billType);
        map.put("batchId", batchId);
        map.put("billNo", billNo);
        map.put("billId", billId);
        map.put("entryId", entryId);
        map.put("currencyId", currencyId);
        // Six keys repeat their field's name; the amount goes under "amount" instead of
        // "billAmount".
        map.put("amount", billAmount);
        return map;
    }
}
