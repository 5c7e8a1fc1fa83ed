// Stand-in for the platform's coding rules: numbers from the bos_coderule row of the entity, counting up.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleHelper {
    /** The next number of the entity's rule (prefix and zero-padded serial), or null when the entity has none. */
    public static String generateNumber(String entity, DynamicObject data, String orgId, Object option) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id,bizobject,prefix,serial,length",
                new QFilter[]{new QFilter("bizobject", "=", entity)});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String number = String.valueOf(serial);
        while (number.length() < rule.getInt("length")) {
            number = "0" + number;
        }
        return rule.getString("prefix") + number;
    }
}
