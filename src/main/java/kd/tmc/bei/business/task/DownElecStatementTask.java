/*
 * Runs downelecstatement on am_acctbank_schedule records whose issetbankinterface is "1". The
 * account filter is dated from the first day of a month chosen by the month parameter.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DownElecStatementTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }
    @Override
    protected QFilter getQfilter() {
        return new QFilter("issetbankinterface", "=", "1");
    }

    @Override
    protected String getOperationKey() {
        return "downelecstatement";
    }

    @Override
    protected String getEntityNumber() {
        // isTaskByAccount returns true, so BeiAccountTask.execute never reads this entity number.
        return "bei_elecstatement";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        if (paramMap != null && !paramMap.isEmpty()) {
            Object month = paramMap.get("month");
            String schedule_cycle = month == null ? null : month.toString();
            if (EmptyUtil.isNoEmpty(schedule_cycle)) {
                // A month of "2" dates the filter from the first day of getLastMonth(now, 2).
                // Without a month, the first day of the current month is used, and a non-numeric
                // value throws NumberFormatException.
                Date startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(new Date(),Integer.parseInt(schedule_cycle)));
                return  AccountBankHelper.getAccountStatusFilter(startDate);
            }
        }
        return  AccountBankHelper.getAccountStatusFilter(DateUtils.getFirstDayOfMonth(new Date()));
    }

}
