// Stand-in for the platform's column of a list filter: its field and preset values.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

public abstract class FilterColumn {
    private String fieldName;
    private List<Object> defaultValues;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = Arrays.asList(defaultValues);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = Arrays.asList((Object) defaultValue);
    }
}
