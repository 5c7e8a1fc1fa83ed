/*
 * Runs downloadstatement on am_acctbank_schedule records for every account schedule, with a
 * match-all account filter and no extra record filter.
 */
package kd.tmc.bei.business.task;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankStatementDownTask extends BeiAccountTask {
    @Override
    protected boolean isTaskByAccount() {
        // True sends execute down the branch that loads am_acctbank_schedule rows directly.
        return true;
    }

    @Override
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        //全量捞取
        return  QFilter.of("1=1");
    }

    @Override
    protected QFilter getQfilter () {
        return null;
    }
    /**
     * 操作key
     */
    @Override
    protected String getOperationKey() {
        return "downloadstatement";
    }

    /**
     * 单据
     */
    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }
}
