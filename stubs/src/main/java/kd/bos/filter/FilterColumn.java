// Stand-in for the platform's column of a list filter.
package kd.bos.filter;

public abstract class FilterColumn {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
