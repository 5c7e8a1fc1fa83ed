/*
 * A bank receipt as the OCR service reads it from an uploaded file: its number, the account and the
 * counterparty, the amount, the date and the explanation.
 */
package kd.tmc.bei.common.constants;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holds only what the setters put in; no field is checked or derived, so each getter returns null
 * until its setter has run.
 */
public class OcrReceiptBean {
    private String receiptNo;
    private String accNo;
    /**
     * The counterparty's account number, beside accNo, the account the receipt belongs to.
     */
    private String oppAccNo;
    private String oppAccName;
    /**
     * One amount with no sign or direction field, unlike the separate debit and credit amounts of
     * OcrTransDetailBean.
     */
    private BigDecimal amount;
    private Date transDate;
    private String explanation;

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getTransDate() {
        return transDate;
    }

    /**
     * Keeps the Date object passed in, not a copy, so a later change to that object shows through
     * getTransDate.
     */
    public void setTransDate(Date transDate) {
        this.transDate = transDate;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }
}
