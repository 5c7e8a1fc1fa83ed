// Stand-in for the platform's filter row: a field, a comparison (=, !=, >, >=, <, <=, like, in) and its values.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<String> value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }
}
