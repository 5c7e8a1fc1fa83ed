// Stand-in for the platform's entity type utility: the filterable fields of an entity (its header fields).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                fields.add(new FilterField(prop.getName(), prop));
            }
        }
        return fields;
    }
}
