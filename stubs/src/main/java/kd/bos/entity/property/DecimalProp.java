// Stand-in for the platform's decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public String getSqlType() {
        return "DECIMAL(23,10)";
    }
}
