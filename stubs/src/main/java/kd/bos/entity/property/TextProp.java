// Stand-in for the platform's text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return "";
    }
}
