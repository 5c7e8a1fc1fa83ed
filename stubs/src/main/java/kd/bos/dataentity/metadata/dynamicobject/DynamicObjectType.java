// Stand-in for the platform's entity type: a name, the table that holds it and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /** The table of the type's rows. */
    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        return (DynamicProperty) prop;
    }

    public void registerProperty(DynamicProperty property) {
        properties.add(property);
    }
}
