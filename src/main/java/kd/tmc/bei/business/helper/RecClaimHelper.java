/*
 * Claim-notice messaging: who a notice config reaches (the enabled users among its users, the
 * members of its enabled user groups, the users of its orgs and the holders of its roles), and the
 * notice and cancel messages sent to them through the message centre.
 */
package kd.tmc.bei.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecClaimHelper {

    /**
     * The notice data of a scene ("claim" or "cancelclaim") with isneednotice: with no extension
     * installed, the notice is wanted and goes to the recipients the data names.
     */
    public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data, String scene) {
        Map<String, Object> result = new HashMap<>(data);
        result.put("isneednotice", Boolean.TRUE);
        return result;
    }

    public static boolean checkEnableUserExist(Map<String, Object> noticeConfig) {
        return !users(noticeConfig).isEmpty();
    }

    public static void sendNoticeMessage(ClaimNoticeMesParam param) {
        send(param.getTag(), param.getTitle(), param.getContent(), param.getUserIds(), param.getNoticeType(), null);
    }

    /**
     * One message per bill: its title and content to the enabled users its recipients reach.
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> messages, String type) {
        for (Map<String, List<Object>> message : messages.values()) {
            Set<Long> users = users(message);
            if (!users.isEmpty()) {
                send(null, first(message, "title"), first(message, "content"), users, type, first(message, "billtype"));
            }
        }
    }

    private static String first(Map<String, List<Object>> message, String key) {
        List<Object> values = message.get(key);
        return EmptyUtil.isEmpty(values) ? null : String.valueOf(values.get(0));
    }

    private static Set<Long> users(Map<String, ?> config) {
        Set<Long> candidates = new HashSet<>(ids(config.get("userids")));
        for (Long groupId : ids(config.get("usergroupids"))) {
            QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{new QFilter("id", "=", groupId),
                    new QFilter("enable", "=", "1")}).forEach(row -> candidates.add(row.getLong("entryentity.userfield")));
        }
        if (!ids(config.get("orgids")).isEmpty()) {
            candidates.addAll(UserServiceHelper.getAllUsersOfOrg(0, ids(config.get("orgids")), true, false));
        }
        for (Object roleId : config.get("roleids") == null ? Collections.emptyList() : (List<?>) config.get("roleids")) {
            candidates.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleId)));
        }
        return UserServiceHelper.isUserEnable(candidates.stream().filter(id -> id != 0L).collect(Collectors.toList()))
                .entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    private static List<Long> ids(Object values) {
        if (values == null) {
            return Collections.emptyList();
        }
        return ((List<?>) values).stream().filter(EmptyUtil::isNoEmpty).map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
    }

    private static void send(String tag, String title, String content, Set<Long> userIds, String type, String entity) {
        Map<String, Object> message = new HashMap<>(8);
        message.put("tag", tag);
        message.put("title", title);
        message.put("content", content);
        message.put("userIds", userIds);
        message.put("type", type);
        message.put("entityNumber", entity);
        DispatchServiceHelper.invokeBizService("base", "msg", "MessageService", "sendMessage", message);
    }
}
