/*
 * A transaction detail's match with a receipt/payment rule: the detail, the rule entry it matched
 * and the rule name it takes.
 */
package kd.sdk.tmc.bei.util;

public class MatchResultBean {
    private Object id;
    private Object entryRuleId;
    private String newRuleName;

    public MatchResultBean(Object id, Object entryRuleId, String newRuleName) {
        this.id = id;
        this.entryRuleId = entryRuleId;
        this.newRuleName = newRuleName;
    }

    public Object getId() {
        return id;
    }

    public Object getEntryRuleId() {
        return entryRuleId;
    }

    public String getNewRuleName() {
        return newRuleName;
    }
}
