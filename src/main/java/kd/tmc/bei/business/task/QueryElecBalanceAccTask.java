/*
 * Builds one bei_queryelecbalance_acc object that lists every matching bank account and runs the
 * queryelecbalance operation on it over a month range. The accounts are those whose status is not
 * CLOSED and whose issetbankinterface is "1", optionally limited by the comma-separated
 * bankaccountnumber parameter. The monthcycle parameter sets how many months back the range
 * starts.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class QueryElecBalanceAccTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        QFilter filter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        filter.and("issetbankinterface", "=", "1");
        int monthCycle = 1;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber","in",number));
            }
            // The value is cast rather than converted, so it must arrive as a String, and a
            // non-numeric string throws NumberFormatException.
            String cycle = (String) paramMap.get("monthcycle");
            if(EmptyUtil.isNotBlank(cycle)){
                monthCycle = Integer.parseInt(cycle);
            }
        }
        // The loaded account objects themselves, not just their ids, are stored in the entry rows
        // below.
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks","id,bank,bankaccountnumber,currency" , new QFilter[]{filter});
        if (accountBanks.length == 0) {
            return;
        }
        DynamicObject param = TmcDataServiceHelper.newDynamicObject("bei_queryelecbalance_acc");
        DynamicObjectCollection accountBank = param.getDynamicObjectCollection("accountbank");
        for (DynamicObject obj : accountBanks) {
            // Each new row takes its type from the collection and holds one loaded account in
            // fbasedataId.
            DynamicObject newBankAccount = new DynamicObject(accountBank.getDynamicObjectType());
            newBankAccount.set("fbasedataId",obj);
            accountBank.add(newBankAccount);
        }
        param.set("accountbank",accountBank);
        // With monthCycle 3, the range runs from getFirstDateOfAnyMonth(now, -3) to
        // getFirstDateOfAnyMonth(now, -1). The default of 1 gives both ends the same arguments.
        param.set("startmonth",DateUtils.getFirstDateOfAnyMonth(new Date(), -monthCycle));
        param.set("endmonth",DateUtils.getFirstDateOfAnyMonth(new Date(), -1));
        TmcOperateServiceHelper.execOperate("queryelecbalance", "bei_queryelecbalance_acc",new DynamicObject[]{param}, OperateOption.create());
    }

}
