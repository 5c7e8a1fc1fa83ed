// Stand-in for the platform's filter builder: the rows of a filter condition as one query filter (all rows hold).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean checkRight) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        filter = QFilter.of("1=1");
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String op = row.getCompareType();
            Object value = "in".equals(op) ? row.getValue() : "like".equals(op) ? "%" + row.getValue().get(0) + "%" : row.getValue().get(0);
            filter.and(new QFilter(row.getFieldName(), op, value));
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
