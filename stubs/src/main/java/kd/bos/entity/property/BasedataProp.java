// Stand-in for the platform's reference (base data) field: the column holds the referenced id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    /** The referenced entity number. */
    public String getBaseEntityId() {
        return getType().substring(getType().indexOf(':') + 1);
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() || "0".equals(text) ? null : Long.valueOf(text);
    }
}
