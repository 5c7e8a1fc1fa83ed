/*
 * Defines a scheduled bank-receipt download job that runs once per account and only for accounts
 * whose bank interface flag is set; it gives the shared account-task framework its operation key,
 * its schedule entity and a per-account date filter.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回单下载定时任务
 */
public class ReceiptDownTask extends BeiAccountTask {

    /**
     * 是否按账号维度下载
     */
    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    /**
     * 账号过滤表达式：已设置银行接口的账号
     */
    @Override
    protected QFilter getQfilter() {
        return new QFilter("issetbankinterface", "=", "1");
    }

    /**
     * 获取定时任务参数--操作key
     */
    @Override
    protected String getOperationKey() {
        return "downreceipt";
    }

    /**
     * 获取对应定时任务实体的标识
     */
    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    /**
     * 每个账号的账号级别过滤表达式，按账号状态和起始日期过滤
     */
    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        // 获取定时任务参数
        if (paramMap != null && !paramMap.isEmpty()) {

            // The "day" value may be any object; its string form must parse as an integer, or the
            // parseInt call below throws NumberFormatException.
            String schedule_cycle = paramMap.get("day") == null ? null : paramMap.get("day").toString();
            // 获取回单时间类型，日期换算处理
            if (EmptyUtil.isNoEmpty(schedule_cycle)) {
                // 从当前日期往前推schedule_cycle天
                Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), Integer.parseInt(schedule_cycle));
                return AccountBankHelper.getAccountStatusFilter(startDate);
            }
        }
        // 默认往前2天
        Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 2);
        // Reached when the map is null or empty, or when "day" is missing or empty; for example, a
        // run with no parameters looks back 2 days from today.
        return AccountBankHelper.getAccountStatusFilter(startDate);
    }
}
