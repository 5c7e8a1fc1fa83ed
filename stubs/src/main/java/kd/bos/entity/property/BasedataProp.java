// Stand-in for the platform's reference (base data) field: the column holds the referenced id (an entity type's number
// for the platform's entity registry, bos_entityobject, whose objects are the entity types with metadata).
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

    /** A reference to an entity type of the platform's registry, keyed by the entity number. */
    public boolean isNumberKeyed() {
        return "bos_entityobject".equals(getBaseEntityId());
    }

    @Override
    public String getSqlType() {
        return isNumberKeyed() ? "VARCHAR(100)" : "BIGINT";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() || "0".equals(text) ? null : isNumberKeyed() ? text : Long.valueOf(text);
    }
}
