// Stand-in for the shared treasury framework's compare result: the source and target ids matched under a rule.
package kd.tmc.fbp.common.compare.result;

import java.util.Set;

public class CompareResult {
    private final Set<Object> srcIdSet;
    private final Set<Object> tarIdSet;
    private final Object ruleId;

    public CompareResult(Set<Object> srcIdSet, Set<Object> tarIdSet, Object ruleId) {
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
        this.ruleId = ruleId;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }
}
