// Stand-in for the shared treasury framework's compare rule group: the rules of one rule entry, its relation and
// the ids it may match.
package kd.tmc.fbp.common.compare.data;

import java.util.List;
import java.util.Set;

public class CompareRuleGroup {
    private List<CompareRule> compareRuleList;
    private Boolean enableMultiRes;
    private String matchRel;
    private Set<Object> srcIdSet;
    private Set<Object> tarIdSet;
    private Object ruleId;

    public List<CompareRule> getCompareRuleList() {
        return compareRuleList;
    }

    public void setCompareRuleList(List<CompareRule> compareRuleList) {
        this.compareRuleList = compareRuleList;
    }

    public Boolean getEnableMultiRes() {
        return enableMultiRes;
    }

    public void setEnableMultiRes(Boolean enableMultiRes) {
        this.enableMultiRes = enableMultiRes;
    }

    public String getMatchRel() {
        return matchRel;
    }

    public void setMatchRel(String matchRel) {
        this.matchRel = matchRel;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }
}
