/*
 * Pay-status change bills (bei_paystateupdate): a change of a payment bill's status by hand is
 * unfinished until its change bill is audited.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class PayStateUpdateHelper {

    /**
     * True when a change bill of the bill, not yet audited, exists.
     */
    public static boolean isUpdatingStatus(DynamicObject bill, String entityName) {
        return QueryServiceHelper.queryOne("bei_paystateupdate", "id", new QFilter[]{new QFilter("sourcetype", "=", entityName),
                new QFilter("entrys.e_sourcebillid", "=", bill.getPkValue()),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())}) != null;
    }
}
