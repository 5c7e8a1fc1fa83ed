// Stand-in for the platform's data object: values by property, references resolved from the store when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The referenced rows of the load that read this object, one object per row; null for a new object. */
    private Map<String, DynamicObject> references;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof EntryProp) {
                values.put(prop.getName(), new DynamicObjectCollection(
                        ((EntryProp) prop).getDynamicCollectionItemPropertyType(), this));
            } else if (prop instanceof MulBasedataProp) {
                values.put(prop.getName(), new DynamicObjectCollection(ORM.mulBasedataItemType((MulBasedataProp) prop), this));
            } else {
                values.put(prop.getName(), prop.getDefaultValue());
            }
        }
    }

    /** Makes this object, its entry rows and multi-reference rows read their references through the load's map. */
    public void shareReferences(Map<String, DynamicObject> references) {
        this.references = references;
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> row.shareReferences(references));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        // The key is always read from the value named id here, while the platform reads the
        // primary key property its entity type declares.
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        String key = prop != null ? prop.getName() : name;
        if (values.containsKey(key)) {
            Object value = values.get(key);
            if (prop instanceof BasedataProp && !(prop instanceof MulBasedataProp) && value != null
                    && !(value instanceof DynamicObject)) {
                Object id = value;
                value = references == null ? ORM.loadReference((BasedataProp) prop, id) : references.computeIfAbsent(
                        ((BasedataProp) prop).getBaseEntityId() + ":" + id, ref -> {
                            DynamicObject loaded = ORM.loadReference((BasedataProp) prop, id);
                            loaded.shareReferences(references);
                            return loaded;
                        });
                values.put(key, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop != null) {
            values.put(prop.getName(), prop.convert(value));
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
        } else if (name.endsWith("_id") && type != null && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            set(name.substring(0, name.length() - 3), value);
        } else {
            values.put(name, value);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        BigDecimal value = toDecimal(get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        BigDecimal value = toDecimal(get(name));
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    /** The values as they stand, references not resolved. */
    public Map<String, Object> getValues() {
        return values;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
