// Stand-in for the platform's conversion-rule condition: filter rows and a custom expression, both in the formula
// syntax "field op value" joined by and/or (op: =, !=, >, >=, <, <=, like, in; text values in single quotes).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();
    private String expression = "";

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression == null ? "" : expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The filter rows and the expression as one formula, all joined by and. */
    public String buildFullFormula(MainEntityType entityType) {
        List<String> terms = new ArrayList<>();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            List<String> quoted = new ArrayList<>();
            row.getValue().forEach(v -> quoted.add("'" + v + "'"));
            terms.add(row.getFieldName() + " " + row.getCompareType() + " "
                    + ("in".equals(row.getCompareType()) ? "(" + String.join(",", quoted) + ")" : quoted.get(0)));
        }
        if (!getExpression().trim().isEmpty()) {
            terms.add(getExpression().trim());
        }
        return String.join(" and ", terms);
    }
}
