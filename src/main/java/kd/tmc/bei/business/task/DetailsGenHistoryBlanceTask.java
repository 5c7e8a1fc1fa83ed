/*
 * Runs detailsgenhistorybalance on am_acctbank_schedule records through the by-account branch of
 * BeiAccountTask. The account filter starts from a date derived from the schedule_cycle parameter.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DetailsGenHistoryBlanceTask extends BeiAccountTask {
    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        return  null;
    }

    @Override
    protected String getOperationKey() {
        return "detailsgenhistorybalance";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {


        if (paramMap != null && !paramMap.isEmpty()) {
            Object schedulecycle = paramMap.get("schedule_cycle");
            String schedule_cycle = schedulecycle == null ? null : schedulecycle.toString();
            if (EmptyUtil.isNoEmpty(schedule_cycle)) {
                // The cycle minus one is passed, so "3" gives DateUtils.getLastDay(today, 2). A
                // non-numeric cycle throws NumberFormatException, and without a cycle the base
                // filter is used.
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(),Integer.parseInt(schedule_cycle)-1);
                return  AccountBankHelper.getAccountStatusFilter(startDate);
            }
        }
        return super.getAccountQFilter(paramMap);
    }
}
