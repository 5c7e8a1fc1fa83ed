// Stand-in for the shared treasury framework's record mutex: a lock is a row of t_mutex_lock (record, entity, operation).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class MutexServiceHelper {
    /** Takes the lock of the record for the operation; false when it is held already. */
    public static synchronized boolean request(String id, String entity, String opKey) {
        SqlParameter[] params = params(id, entity, opKey);
        boolean held = DB.query(DBRoute.basedata, "SELECT 1 FROM t_mutex_lock WHERE fobjectid = ? AND fentity = ? AND fopkey = ?",
                params, rs -> rs.next());
        if (!held) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_mutex_lock (fobjectid, fentity, fopkey) VALUES (?, ?, ?)", params);
        }
        return !held;
    }

    public static void release(String id, String entity, String opKey) {
        DB.execute(DBRoute.basedata, "DELETE FROM t_mutex_lock WHERE fobjectid = ? AND fentity = ? AND fopkey = ?",
                params(id, entity, opKey));
    }

    /** Takes the lock of each record; the map tells which were granted. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String opKey) {
        Map<String, Boolean> granted = new LinkedHashMap<>();
        ids.forEach(id -> granted.put(id, request(id, entity, opKey)));
        return granted;
    }

    /** The granted ids; each other one adds an error to errors. */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> granted) {
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            if (Boolean.TRUE.equals(granted.get(id))) {
                result.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(id);
                error.setLevel(ErrorLevel.Error);
                error.setMessage("record " + id + " is locked by another operation");
                errors.add(error);
            }
        }
        return result;
    }

    public static List<String> getRequestResultList(DynamicObject[] data, List<OperateErrorInfo> errors, Map<String, Boolean> granted) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject obj : data) {
            ids.add(String.valueOf(obj.getPkValue()));
        }
        return getRequestResultList(ids, errors, granted);
    }

    public static void batchRelease(List<String> ids, String entity, String opKey) {
        ids.forEach(id -> release(id, entity, opKey));
    }

    private static SqlParameter[] params(String id, String entity, String opKey) {
        return new SqlParameter[]{new SqlParameter("fobjectid", 12, id), new SqlParameter("fentity", 12, entity),
                new SqlParameter("fopkey", 12, opKey)};
    }
}
