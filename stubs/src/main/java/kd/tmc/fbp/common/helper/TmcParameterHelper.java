// Stand-in for the shared treasury framework's app parameters: rows of t_tmc_appparam (app, org, key, value).
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

public class TmcParameterHelper {
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        return Boolean.TRUE.equals(getBatchParam(appId, java.util.Collections.singletonList(orgId))
                .getOrDefault(String.valueOf(orgId), new HashMap<>()).get(key));
    }

    public static Object getAppParameter(String appId, Long orgId, String key) {
        return getBatchParam(appId, java.util.Collections.singletonList(orgId)).get(String.valueOf(orgId)).get(key);
    }

    /** The parameter as a whole number, 0 when it is not set. */
    public static int getAppIntParameter(String appId, Long orgId, String key) {
        Object value = getAppParameter(appId, orgId, key);
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** Each org's parameters by key: "true" and "false" as booleans, other values as text. */
    public static Map<String, Map<String, Object>> getBatchParam(String appId, List<Long> orgIds) {
        Map<String, Map<String, Object>> params = new HashMap<>();
        for (Long orgId : orgIds) {
            DB.query(DBRoute.basedata, "SELECT fkey, fvalue FROM t_tmc_appparam WHERE fappid = ? AND forgid = ?",
                    new SqlParameter[]{new SqlParameter("fappid", 12, appId), new SqlParameter("forgid", -5, orgId)}, rs -> {
                        Map<String, Object> values = params.computeIfAbsent(String.valueOf(orgId), k -> new HashMap<>());
                        while (rs.next()) {
                            String value = rs.getString(2);
                            values.put(rs.getString(1), "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
                        }
                        return null;
                    });
        }
        return params;
    }
}
