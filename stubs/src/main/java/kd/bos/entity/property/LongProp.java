// Stand-in for the platform's long field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }
}
