// Stand-in for the shared treasury framework's data helper: the platform's load and save services.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, selectFields);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }
}
