/*
 * One balance request: the query's date range with the account numbers, their SWIFT codes, the
 * first account, the currency and the request.
 */
package kd.tmc.bei.business.opservice.queryinfo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;

/**
 * One balance request built around a BalanceQueryParam. The param keeps the caller's inputs, and
 * the other fields carry what is filled in for the request: the account numbers and SWIFT codes, a
 * single account, a currency, a bank version string, the org id and the request id. Only the
 * one-argument constructor sets anything; every other field stays null, or 0 for the two longs,
 * until its setter runs.
 */
public class BalanceQueryInfo {
    private BalanceQueryParam param;
    /**
     * bankAccts and swiftCode are separate lists, and nothing in this class ties their lengths or
     * their positions together.
     */
    private List<String> bankAccts;
    private List<String> swiftCode;
    private DynamicObject bankAcct;
    private DynamicObject currency;
    private String bankVersion;
    /**
     * Primitive longs, so an id that was never set reads as 0, never as null.
     */
    private long orgId;
    private long requestId;

    public BalanceQueryInfo() {
    }

    public BalanceQueryInfo(BalanceQueryParam param) {
        this.param = param;
    }

    public BalanceQueryParam getParam() {
        return param;
    }

    public void setParam(BalanceQueryParam param) {
        this.param = param;
    }

    public List<String> getBankAccts() {
        return bankAccts;
    }

    public void setBankAccts(List<String> bankAccts) {
        this.bankAccts = bankAccts;
    }

    public List<String> getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(List<String> swiftCode) {
        this.swiftCode = swiftCode;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }
}
