// Stand-in for the platform's system status control of an org: its cash management start (cas_cashmgtinit), whose
// exchange-rate table is set once the org's initialisation is finished.
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,org,exratetable,periodtype",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
