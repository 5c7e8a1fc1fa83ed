// Stand-in for the shared treasury framework's match input: the rule, its rule groups, the source and target rows.
package kd.tmc.fbp.common.dao;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;

public class CalMatchData {
    private Object ruleId;
    private List<CompareRuleGroup> compareRuleGroupList;
    private List<Map<String, Object>> srcDataList;
    private List<Map<String, Object>> tarDataList;

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public List<CompareRuleGroup> getCompareRuleGroupList() {
        return compareRuleGroupList;
    }

    public void setCompareRuleGroupList(List<CompareRuleGroup> compareRuleGroupList) {
        this.compareRuleGroupList = compareRuleGroupList;
    }

    public List<Map<String, Object>> getSrcDataList() {
        return srcDataList;
    }

    public void setSrcDataList(List<Map<String, Object>> srcDataList) {
        this.srcDataList = srcDataList;
    }

    public List<Map<String, Object>> getTarDataList() {
        return tarDataList;
    }

    public void setTarDataList(List<Map<String, Object>> tarDataList) {
        this.tarDataList = tarDataList;
    }
}
