/*
 * Generates account balances from transaction details: for each account, currency and day that
 * the given details fall on, the day's balance (bei_bankbalance) is taken from all the details of
 * that day in sort order, the balance after the last one and, before the first one, the previous
 * day's. A balance the bank gave itself is kept unless cover is asked for.
 */
package kd.tmc.bei.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class SyncAutoBalanceHelper {

    /**
     * @param details the details whose days get their balances
     * @param cover   whether a balance the bank gave is replaced too
     * @param context not read here
     */
    public static void checkAndAutoBalance(DynamicObject[] details, boolean cover, Object context) {
        Set<String> days = new HashSet<>(details.length);
        for (DynamicObject detail : details) {
            DynamicObject account = detail.getDynamicObject("accountbank");
            DynamicObject currency = detail.getDynamicObject("currency");
            Date day = detail.getDate("bizdate") == null ? null : DateUtils.truncateDate(detail.getDate("bizdate"));
            if (account == null || currency == null || day == null
                    || !days.add(account.getPkValue() + "_" + currency.getPkValue() + "_" + day.getTime())) {
                continue;
            }
            QFilter[] ofDay = {new QFilter("accountbank", "=", account.getPkValue()), new QFilter("currency", "=", currency.getPkValue()),
                    new QFilter("bizdate", "=", day)};
            DynamicObjectCollection dayDetails = QueryServiceHelper.query("bei_transdetail_cas",
                    "creditamount,debitamount,transbalance", ofDay, "sortno");
            DynamicObject balance = BusinessDataServiceHelper.loadSingle("bei_bankbalance",
                    "id,company,accountbank,currency,bizdate,amount,lstbalance,datasource,modifytime", ofDay);
            if (dayDetails.isEmpty() || balance != null && !cover && DataSourceEnum.FROMBANK.getValue().equals(balance.getString("datasource"))) {
                continue;
            }
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                balance.set("company", account.get("company"));
                balance.set("accountbank", account);
                balance.set("currency", currency);
                balance.set("bizdate", day);
            }
            DynamicObject first = dayDetails.get(0);
            balance.set("lstbalance", first.getBigDecimal("transbalance").subtract(first.getBigDecimal("creditamount")).add(first.getBigDecimal("debitamount")));
            balance.set("amount", dayDetails.get(dayDetails.size() - 1).getBigDecimal("transbalance"));
            balance.set("datasource", "");
            balance.set("modifytime", DateUtils.getCurrentTime());
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
    }
}
