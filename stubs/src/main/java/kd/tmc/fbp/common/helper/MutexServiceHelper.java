// Stand-in for the shared treasury framework's record mutex: a lock is a row of t_mutex_lock (record, entity, operation).
package kd.tmc.fbp.common.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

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

    private static SqlParameter[] params(String id, String entity, String opKey) {
        return new SqlParameter[]{new SqlParameter("fobjectid", 12, id), new SqlParameter("fentity", 12, entity),
                new SqlParameter("fopkey", 12, opKey)};
    }
}
