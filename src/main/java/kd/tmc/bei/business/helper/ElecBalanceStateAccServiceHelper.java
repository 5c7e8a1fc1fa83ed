/*
 * Electronic balance reconciliation with the bank, through the bank facade: submits, feeds back or
 * syncs each reconciliation record (bei_elecbalancestate_acc) as the key prefix names the call, and
 * queries the bank's records of account groups month by month, leaving out the months already
 * reconciled. The facade saves what the bank returns; the bank's refusals become errors of the
 * operation result.
 */
package kd.tmc.bei.business.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.ebservice.api.IEBServiceFacade;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceStateAccServiceHelper {

    /**
     * "balancestate_submit_" registers each record with the bank, "balancestate_feedback_" tells
     * the bank its match result, any other prefix ("acc_sync_") syncs its state from the bank.
     */
    public static void excuteToAqapService(DynamicObject[] data, OperationResult result, String keyPrefix) {
        IEBServiceFacade bank = EBServiceFacadeFactory.getBankService();
        for (DynamicObject record : data) {
            ElecBalanceResult reply;
            if ("balancestate_submit_".equals(keyPrefix)) {
                reply = bank.commitBeElecBalanceAcc(fill(new BalanceReconciliationParam(), record));
            } else if ("balancestate_feedback_".equals(keyPrefix)) {
                UpdateBalanceReconciliationParam param = fill(new UpdateBalanceReconciliationParam(), record);
                param.setMatchResult(record.getString("matchresult"));
                reply = bank.feedBackElecBalanceAcc(param);
            } else {
                reply = bank.syncElecBalanceAcc(fill(new QueryBalanceReconciliationParam(), record));
            }
            if (EmptyUtil.isNotBlank(reply.getErrMsg())) {
                result.addErrorInfo(BeiHelper.getOperateErrorInfo(record.getPkValue(), reply.getErrMsg(), keyPrefix + record.getPkValue()));
            }
        }
    }

    /**
     * Each group ("bank;currency number") has its account numbers queried month by month from
     * startMonth to endMonth; a month whose key (account, currency number, yyyy, MM) is in
     * finishKeys is left out.
     */
    public static void queryRecordMapPart(Map<String, List<String>> recordMap, Map<String, DynamicObject> currencyMap,
                                          OperationResult result, String keyPrefix, Date startMonth, Date endMonth,
                                          Set<String> finishKeys) {
        IEBServiceFacade bank = EBServiceFacadeFactory.getBankService();
        Date last = DateUtils.getFirstDateOfAnyMonth(endMonth, 0);
        for (Map.Entry<String, List<String>> group : recordMap.entrySet()) {
            String currencyNumber = group.getKey().split(";")[1];
            for (String accNo : group.getValue()) {
                for (Date month = DateUtils.getFirstDateOfAnyMonth(startMonth, 0); !month.after(last);
                     month = DateUtils.getFirstDateOfAnyMonth(month, 1)) {
                    if (finishKeys != null && finishKeys.contains(accNo + currencyNumber + DateUtils.formatString(month, "yyyyMM"))) {
                        continue;
                    }
                    ElecBalanceAccQueryParam param = new ElecBalanceAccQueryParam();
                    param.setAccNos(Collections.singletonList(accNo));
                    param.setCurrency(currencyMap.get(currencyNumber));
                    param.setStartMonth(month);
                    param.setEndMonth(month);
                    ElecBalanceResult reply = bank.queryElecBalanceAcc(param);
                    if (EmptyUtil.isNotBlank(reply.getErrMsg())) {
                        result.addErrorInfo(BeiHelper.getOperateErrorInfo(accNo, reply.getErrMsg(), keyPrefix + group.getKey()));
                    }
                }
            }
        }
    }

    private static <T extends BalanceReconciliationParam> T fill(T param, DynamicObject record) {
        param.setBankAcct(record.getDynamicObject("accountbank"));
        param.setCurrency(record.getDynamicObject("currency"));
        param.setPeriod(record.getDate("period"));
        return param;
    }
}
