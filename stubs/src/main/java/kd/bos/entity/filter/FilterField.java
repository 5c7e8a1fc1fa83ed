// Stand-in for the platform's filterable field of an entity.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final String fullFieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fullFieldName, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
