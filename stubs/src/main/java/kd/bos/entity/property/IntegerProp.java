// Stand-in for the platform's int field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public String getSqlType() {
        return "INT";
    }
}
