// Stand-in for the shared treasury framework's match-plan line of a write-off rule: a detail field, a bill field and
// their relation.
package kd.tmc.fbp.common.dao;

import java.math.BigDecimal;

public class SmartWriteOffMatch {
    private String transdetailfields;
    private String bizfields;
    private String relation;
    private String num;
    private String isnullmatch;
    private String isallnullmatch;
    private BigDecimal tolerance;

    public String getTransdetailfields() {
        return transdetailfields;
    }

    public void setTransdetailfields(String transdetailfields) {
        this.transdetailfields = transdetailfields;
    }

    public String getBizfields() {
        return bizfields;
    }

    public void setBizfields(String bizfields) {
        this.bizfields = bizfields;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }

    public String getIsallnullmatch() {
        return isallnullmatch;
    }

    public void setIsallnullmatch(String isallnullmatch) {
        this.isallnullmatch = isallnullmatch;
    }

    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }
}
