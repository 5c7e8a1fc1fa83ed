/*
 * Runs downhistorydetail on am_acctbank_schedule records whose issetbankinterface is "1",
 * filtering accounts by a start date derived from schedule_cycle.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DownHistoryDetailTask extends BeiAccountTask {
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
        // For this key, BeiAccountTask also passes the downloadFromBank variable, which is "false"
        // unless the caller supplies it.
        return "downhistorydetail";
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
                // The cycle is passed unchanged, so "5" gives DateUtils.getLastDay(today, 5). A
                // non-numeric cycle throws NumberFormatException, and an absent one falls back to
                // the base filter.
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(),Integer.parseInt(schedule_cycle));
                return  AccountBankHelper.getAccountStatusFilter(startDate);
            }
        }
        return super.getAccountQFilter(paramMap);
    }
}
