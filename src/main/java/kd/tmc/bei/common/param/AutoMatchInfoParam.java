/*
 * One pairing of a transaction detail with a receipt or payment bill (or one of its entries) to
 * post: the detail, the bill, the currency and the amount matched.
 */
package kd.tmc.bei.common.param;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Has no setters, so the values fixed by the constructor are what the getters return.
 */
public class AutoMatchInfoParam {
    private String transType;
    private String transBillNo;
    /**
     * transId, billId and entryId are primitive longs and cannot be null, while currencyId is a
     * Long that may be.
     */
    private long transId;
    private String billType;
    private String billNo;
    private long billId;
    private long entryId;
    private Long currencyId;
    private String entryNo;
    private BigDecimal amount;
    private String bankCheckFlag;
    private Date bizDate;

    /**
     * Twelve positional arguments, several of them adjacent Strings or longs, so swapping
     * transType and billType or billId and entryId still compiles; callers must keep this order.
     */
    public AutoMatchInfoParam(String transType, String transBillNo, long transId, String billType, String billNo,
                              long billId, long entryId, Long currencyId, String entryNo, BigDecimal amount,
                              String bankCheckFlag, Date bizDate) {
        this.transType = transType;
        this.transBillNo = transBillNo;
        this.transId = transId;
        this.billType = billType;
        this.billNo = billNo;
        this.billId = billId;
        this.entryId = entryId;
        this.currencyId = currencyId;
        this.entryNo = entryNo;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
    }

    public String getTransType() {
        return transType;
    }

    public long getTransId() {
        return transId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public long getBillId() {
        return billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getEntryNo() {
        return entryNo;
    }

    /**
     * Returns the BigDecimal passed to the constructor itself; BigDecimal is immutable, so callers
     * cannot change it through this reference.
     */
    public BigDecimal getAmount() {
        return amount;
    }
}
