/*
 * Runs syncstatus on bei_elecbalancestate_acc records linked through accountbank to accounts
 * matched by a month-dated status filter. It uses the non-by-account branch of BeiAccountTask, so
 * each record is locked before the operation runs.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceAccSyncTask extends BeiAccountTask {
    @Override
    public String getAccountKey() {
        return "accountbank";
    }

    @Override
    protected boolean isTaskByAccount() {
        return false;
    }

    @Override
    protected QFilter getQfilter() {
        // Only records whose bankstatus is the OS or BP value of ElecStatementStatusEnum are
        // picked.
        return new QFilter("bankstatus", "in",
                new String[]{ElecStatementStatusEnum.OS.getValue(), ElecStatementStatusEnum.BP.getValue()});
    }

    @Override
    protected String getOperationKey() {
        return "syncstatus";
    }

    @Override
    protected String getEntityNumber() {
        return "bei_elecbalancestate_acc";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        if (paramMap != null && !paramMap.isEmpty()) {
            Object m = paramMap.get("monthcycle");
            String month = m == null ? null : m.toString();
            if (EmptyUtil.isNoEmpty(month)) {
                // A monthcycle of "3" dates the filter from the first day of getLastMonth(now, 3).
                // When the value is absent or empty, one month back is used, and a non-numeric
                // value throws NumberFormatException.
                Date startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(new Date(),Integer.parseInt(month)));
                return  AccountBankHelper.getAccountStatusFilter(startDate);
            }
        }
        Date startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(new Date(),1));
        return AccountBankHelper.getAccountStatusFilter(startDate);
    }
}
