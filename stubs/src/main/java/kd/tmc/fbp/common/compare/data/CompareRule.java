// Stand-in for the shared treasury framework's compare rule: how a source field is compared with a target field.
package kd.tmc.fbp.common.compare.data;

public class CompareRule {
    /** Equal; within a tolerance; dates within a number of days; text like (1 left, -1 right, 0 both ways). */
    public enum Symbol {
        EQUALS, TOLERANCE, DATE_DIFF, STR_MATCH
    }

    private Symbol symbol;
    private Object extraVal;
    private boolean amountMatch;
    private String propNameSrc;
    private String propNameTgt;
    private boolean nullMatch;
    private Boolean allNullMatch = Boolean.FALSE;

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public Object getExtraVal() {
        return extraVal;
    }

    public void setExtraVal(Object extraVal) {
        this.extraVal = extraVal;
    }

    public boolean isAmountMatch() {
        return amountMatch;
    }

    public void setAmountMatch(boolean amountMatch) {
        this.amountMatch = amountMatch;
    }

    public String getPropNameSrc() {
        return propNameSrc;
    }

    public void setPropNameSrc(String propNameSrc) {
        this.propNameSrc = propNameSrc;
    }

    public String getPropNameTgt() {
        return propNameTgt;
    }

    public void setPropNameTgt(String propNameTgt) {
        this.propNameTgt = propNameTgt;
    }

    public boolean isNullMatch() {
        return nullMatch;
    }

    public void setNullMatch(boolean nullMatch) {
        this.nullMatch = nullMatch;
    }

    public Boolean getAllNullMatch() {
        return allNullMatch;
    }

    public void setAllNullMatch(Boolean allNullMatch) {
        this.allNullMatch = allNullMatch;
    }
}
