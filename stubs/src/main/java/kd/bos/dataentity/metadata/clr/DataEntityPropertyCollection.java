// Stand-in for the platform's property list of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equalsIgnoreCase(name)) {
                return prop;
            }
        }
        return null;
    }
}
