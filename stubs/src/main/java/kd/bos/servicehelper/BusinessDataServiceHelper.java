// Stand-in for the platform's business data service: whole objects, references and entries included.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return ORM.load(entity, selectFields, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = ORM.load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entity));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        DynamicObject[] found = ORM.load(entity, selectFields, new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = ORM.load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Nothing is cached in this stub: each loadFromCache overload goes straight to ORM.load,
     * whereas the platform serves these calls from its business data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(ORM.load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byPk(ORM.load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(ORM.load(entity, null, filters));
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
