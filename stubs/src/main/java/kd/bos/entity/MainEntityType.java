// Stand-in for the platform's bill or base data type: the main table, its fields, entries and operations.
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject metadata;

    public MainEntityType(String name, String alias, JSONObject metadata) {
        super(name, alias);
        this.metadata = metadata;
    }

    /** The operations of the entity: op key -> {type, validators, services, ...}. */
    public Map<String, Object> getOperations() {
        JSONObject ops = metadata.getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }

    /** The raw metadata the type was read from. */
    public JSONObject getMetadata() {
        return metadata;
    }
}
