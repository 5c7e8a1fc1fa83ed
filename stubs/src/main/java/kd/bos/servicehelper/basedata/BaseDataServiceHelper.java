// Stand-in for the platform's base-data control: an org may use the base data it created.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeChildren) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), false);
    }
}
