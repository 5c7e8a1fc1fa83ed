// Stand-in for the platform's user service over bos_user (enable, org).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** Whether each user is enabled; an unknown user is not. */
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> enabled = new HashMap<>();
        userIds.forEach(id -> enabled.put(id, false));
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,enable", new QFilter[]{new QFilter("id", "in", userIds)})) {
            enabled.put(user.getLong("id"), user.getBoolean("enable"));
        }
        return enabled;
    }

    /** The users of the orgs, the disabled ones too only when includeDisabled is set. */
    public static Collection<Long> getAllUsersOfOrg(int type, List<Long> orgIds, boolean includeSubOrg, boolean includeDisabled) {
        QFilter filter = new QFilter("org", "in", orgIds);
        if (!includeDisabled) {
            filter.and("enable", "=", "1");
        }
        List<Long> users = new ArrayList<>();
        QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter}).forEach(u -> users.add(u.getLong("id")));
        return users;
    }
}
