// Stand-in for the platform's date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    @Override
    public String getSqlType() {
        return "TIMESTAMP";
    }
}
