// Stand-in for the platform's internationalisation service: the time zone of administrative divisions (their
// bd_admindivision rows' timezone, a zone id such as Asia/Shanghai).
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class I18nServiceHelper {
    public static Map<Long, String> batchGetAdminDivisionTimeZone(ArrayList<Long> adminDivisionIds) {
        Map<Long, String> zones = new HashMap<>();
        for (DynamicObject division : QueryServiceHelper.query("bd_admindivision", "id,timezone",
                new QFilter[]{new QFilter("id", "in", adminDivisionIds)})) {
            zones.put(division.getLong("id"), division.getString("timezone"));
        }
        return zones;
    }
}
