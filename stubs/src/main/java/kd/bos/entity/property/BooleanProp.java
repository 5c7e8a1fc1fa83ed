// Stand-in for the platform's boolean field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public String getSqlType() {
        return "CHAR(1)";
    }
}
