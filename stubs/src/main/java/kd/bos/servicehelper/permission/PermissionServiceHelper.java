// Stand-in for the platform's permission service over the role permission table t_perm_roleperm and the user
// roles of t_perm_userrole.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

public class PermissionServiceHelper {
    private static final String HOLDERS = "SELECT froleid FROM t_perm_roleperm WHERE fentitytypeid = ? AND fpermitemid = ?";

    /**
     * Each row {old form, old item, new form, new item, security entry ids}: every role holding the old item on
     * the old form gains the new item on the new form. Empty rows are skipped; what was granted is written into info.
     */
    public static Object appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        for (Object[] row : rows) {
            if (row == null || row.length < 4) {
                continue;
            }
            List<String> roles = DB.query(DBRoute.meta, HOLDERS, new SqlParameter[]{text(row[0]), text(row[1])}, rs -> {
                List<String> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            });
            int granted = 0;
            for (String role : roles) {
                boolean held = DB.query(DBRoute.meta, HOLDERS + " AND froleid = ?",
                        new SqlParameter[]{text(row[2]), text(row[3]), text(role)}, rs -> rs.next());
                if (!held) {
                    DB.execute(DBRoute.meta, "INSERT INTO t_perm_roleperm (froleid, fentitytypeid, fpermitemid) VALUES (?, ?, ?)",
                            new SqlParameter[]{text(role), text(row[2]), text(row[3])});
                    granted++;
                }
            }
            info.append(String.format("%s/%s -> %s/%s: %d of %d roles granted. ", row[0], row[1], row[2], row[3],
                    granted, roles.size()));
        }
        return info;
    }

    private static SqlParameter text(Object value) {
        return new SqlParameter("", java.sql.Types.VARCHAR, String.valueOf(value));
    }

    /** The users holding the role (rows of t_perm_userrole). */
    public static Collection<Long> getUsersByRoleID(String roleId) {
        return DB.query(DBRoute.basedata, "SELECT fuserid FROM t_perm_userrole WHERE froleid = ?",
                new SqlParameter[]{new SqlParameter("froleid", 12, roleId)}, rs -> {
                    List<Long> users = new ArrayList<>();
                    while (rs.next()) {
                        users.add(rs.getLong(1));
                    }
                    return users;
                });
    }
}
