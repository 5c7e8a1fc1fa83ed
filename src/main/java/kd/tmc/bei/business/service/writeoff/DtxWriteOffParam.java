/*
 * What a distributed write-off branch receives: the batch, the bill type the branch serves, the
 * transaction details and bills of the batch, and, back from the business side, the type and ids
 * of the bills it generated.
 */
package kd.tmc.bei.business.service.writeoff;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DtxWriteOffParam implements Serializable {
    private String batchId;
    private String billType;
    private List<Long> transIds;
    private List<Map<String, Object>> billList;
    private String genType;
    private List<Long> genIds;

    public DtxWriteOffParam() {
    }

    public DtxWriteOffParam(String batchId, String billType, List<Long> transIds, List<Map<String, Object>> billList) {
        this.batchId = batchId;
        this.billType = billType;
        this.transIds = transIds;
        this.billList = billList;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<Long> getTransIds() {
        return transIds;
    }

    public void setTransIds(List<Long> transIds) {
        this.transIds = transIds;
    }

    public List<Map<String, Object>> getBillList() {
        return billList;
    }

    public void setBillList(List<Map<String, Object>> billList) {
        this.billList = billList;
    }

    public String getGenType() {
        return genType;
    }

    public void setGenType(String genType) {
        this.genType = genType;
    }

    public List<Long> getGenIds() {
        return genIds;
    }

    public void setGenIds(List<Long> genIds) {
        this.genIds = genIds;
    }

    /**
     * The parameter map the business services take.
     */
    public Map<String, Object> toParamMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("batchId", batchId);
        map.put("billType", billType);
        map.put("transIds", transIds);
        map.put("billList", billList);
        return map;
    }
}
