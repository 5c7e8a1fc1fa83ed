/*
 * Queries electronic balance reconciliation records for the bank accounts and month range on the
 * first selected entity. It groups account numbers and ids by bank category and currency. It then
 * looks up reconciliations that are already finished for those groups and months, and writes a tip
 * to the operation result for each one found. When exactly one entity is selected, it hands the
 * groups, currencies and finished keys to ElecBalanceStateAccServiceHelper on a pooled thread that
 * carries the request context.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>
 * 电子余额调节表查询处理
 * </p>
 *
 */
public class ElecBalanceStateAccQueryService extends AbstractTmcBizOppService {

    /**
     * The query reads the multi-valued accountbank field and the start and end months, so these
     * are added to the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("startmonth");
        selector.add("endmonth");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // Map<银行类别-币种, List<银行账号>>
        Map<String, List<String>> recordMap = new HashMap<>(16);
        // Map<银行类别-币种, List<银行账号ID>>
        Map<String, List<Long>>  bankAccountNumberIdMap = new HashMap<>(16);
        // 币种Map
        Map<String, DynamicObject> currencyMap = new HashMap<>(16);

        // Only the first entity's accounts and months are used. Any further entities are ignored
        // here, and they also stop the background query below.
        DynamicObjectCollection accountBanks = dataEntities[0].getDynamicObjectCollection("accountbank");
        Date startMonth = dataEntities[0].getDate("startmonth");
        Date endMonth = dataEntities[0].getDate("endmonth");

        // Bank ids are gathered first so that all bank records can be read in one cached load
        // rather than once per account.
        Set<Object> bankSets = new HashSet<>(16);
        accountBanks.forEach(s -> {
            DynamicObject account = s.getDynamicObject("fbasedataid");
            Object bankId = account.getDynamicObject("bank").getPkValue();
            bankSets.add(bankId);
        });

        QFilter qFilter = new QFilter("id", "in", bankSets);
        Map<Object, DynamicObject> finOrgInfo = TmcDataServiceHelper.loadFromCache("bd_finorginfo",
                "id,bank_cate", qFilter.toArray());

        accountBanks.forEach(s -> {
            DynamicObject account = s.getDynamicObject("fbasedataid");
            Object bankId = account.getDynamicObject("bank").getPkValue();
            // Every account's bank must be in the loaded map with its bank category, or these
            // lines fail with a null result.
            DynamicObject bankCgSetting = finOrgInfo.get(bankId).getDynamicObject("bank_cate");
            String bankCateNumber = bankCgSetting.getString("number");
            Long accountNumberId = (Long) account.getPkValue();
            String accountNumber = account.getString("bankaccountnumber");
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencys) {
                // Each row of the multi-valued currency field wraps the real currency in
                // fbasedataid, so the loop variable is replaced with that inner object.
                currency = currency.getDynamicObject("fbasedataid");
                String currencyNum = currency.getString("number");
                // The first currency object seen for each currency number is kept. Later
                // duplicates are skipped, and this map later turns a number back into an id.
                if (!currencyMap.containsKey(currencyNum)) {
                    currencyMap.put(currencyNum, currency);
                }
                // The group key is the bank category number and the currency number joined by ';',
                // for example "B1;USD". An account with two currencies joins two groups.
                String recordKey = bankCateNumber + ";" + currencyNum;
                // getOrDefault returns a new list only when the key is missing. Putting the list
                // back makes sure that a new list is stored.
                List<String> accountNumbers = recordMap.getOrDefault(recordKey, new ArrayList<>(10));
                accountNumbers.add(accountNumber);
                recordMap.put(recordKey, accountNumbers);

                List<Long> accountNumberIds = bankAccountNumberIdMap.getOrDefault(recordKey, new ArrayList<>(10));
                accountNumberIds.add(accountNumberId);
                bankAccountNumberIdMap.put(recordKey, accountNumberIds);
            }
        });

        // The check always runs, but its result is used only by the single-entity background query
        // below.
        Set<String> finishKeySet = execFinishStateTips(bankAccountNumberIdMap, currencyMap, operationResult, startMonth, endMonth);
        // With more than one entity selected, no query is started, and only the finished-state
        // tips from above reach the result.
        if (dataEntities.length == 1) {
            ThreadPools.executeOnceIncludeRequestContext("ElecBalanceStateAccQuerySeexice",
                    () -> ElecBalanceStateAccServiceHelper.queryRecordMapPart(recordMap, currencyMap, operationResult,
                            "balancestate_acc_", startMonth, endMonth, finishKeySet));
        }
    }

    /**
     * Returns the finished keys across all groups, or null if no group has any finished record. It
     * does not return an empty set in that case.
     */
    private Set<String> execFinishStateTips(Map<String, List<Long>> bankAccountNumberIdMap, Map<String, DynamicObject> currencyMap,
                                            OperationResult operationResult, Date startMonth, Date endMonth) {
        Set<String> finishKeySet = null;

        List<Date> periodList = getPeriod(startMonth, endMonth);
        for (Map.Entry<String, List<Long>> record : bankAccountNumberIdMap.entrySet()) {
            String bankCurrency = record.getKey();
            String[] split = bankCurrency.split(";");
            // The currency number is the part after ';' in the group key, and currencyMap maps it
            // back to a currency id for the filter.
            String currNumber = split[1];
            Long currencyId = (Long) currencyMap.get(currNumber).getPkValue();
            List<Long> accountNumberIds = record.getValue();

            QFilter finishFilter = new QFilter("accountbank", "in", accountNumberIds);
            finishFilter.and("currency", "=", currencyId);
            finishFilter.and("period", "in", periodList);

            // A record counts as finished if matchresult is "Y" or if bankstatus equals the OC
            // status, whichever holds.
            QFilter elecAccFinishFilter = new QFilter("matchresult", "=", "Y");
            elecAccFinishFilter.or("bankstatus", "=", ElecStatementStatusEnum.OC.getValue());

            QFilter elecAccFilter = new QFilter("billtype", "=", "bei_elecbalancestate_acc");
            DynamicObject[] finishObjs = BusinessDataServiceHelper.load("bei_elecbalancestate_acc",
                    "id,accountbank,currency,period,billtype,matchresult,bankstatus", new QFilter[]{ elecAccFilter, elecAccFinishFilter , finishFilter });

            // Groups without finished records leave both the key set and the result message
            // unchanged.
            if (finishObjs.length > 0) {
                // 保留此前各银行类别-币种已完成对账的记录
                if (finishKeySet == null) {
                    finishKeySet = new HashSet<>(finishObjs.length * 2);
                }
                // A set keeps one copy of each tip, so duplicates are dropped. Its iteration order
                // decides the line order of the message.
                Set<String> finishTipsSet = new HashSet<>(finishObjs.length);
                //银行账号：%1$s，币种：%2$s，在%3$s年%4$s月已完成余额对账，不能再次查询。
                String tips = ResManager.loadKDString("银行账号：%1$s，币种：%2$s，在%3$s年%4$s月已完成余额对账，不能再次查询。",
                        "ElecBalanceStateAccSyncService_0", "tmc-bei-business", new Object[0]);
                for (DynamicObject finishObj : finishObjs) {
                    DynamicObject accountObj = finishObj.getDynamicObject("accountbank");
                    String bankAccountNumber = accountObj.getString("bankaccountnumber");
                    DynamicObject currencyObj = finishObj.getDynamicObject("currency");
                    String currencyNum = currencyObj.getString("number");
                    String currencyName = currencyObj.getString("name");
                    Date period = finishObj.getDate("period");
                    String yyyy = DateUtils.formatString(period, "yyyy");
                    String MM = DateUtils.formatString(period, "MM");
                    String message = String.format(tips, bankAccountNumber, currencyName, yyyy, MM);
                    finishTipsSet.add(message);

                    // The key is the account number, currency number, four-digit year and
                    // two-digit month joined with no separator. The background query receives it
                    // so it can tell which account-month pairs are already finished.
                    String finishKey = bankAccountNumber + currencyNum + yyyy + MM;
                    finishKeySet.add(finishKey);
                }

                if (CollectionUtils.isNotEmpty(finishTipsSet)) {
                    String tipMsg = String.join("\r\n", finishTipsSet);
                    // Each group that has finished records adds its tips after those of the groups
                    // before it.
                    String lastMsg = operationResult.getMessage();
                    operationResult.setMessage(lastMsg == null || lastMsg.isEmpty() ? tipMsg : lastMsg + "\r\n" + tipMsg);
                    operationResult.setMessageType(MessageTypes.Business.getValue());
                }
            }
        }

        return finishKeySet;
    }

    /**
     * Lists the first day of every month from startMonth to endMonth, both months included. For
     * example, a start in month 3 and an end in month 5 of one year gives three periods. If start
     * is after end, the list is empty.
     */
    private static List<Date> getPeriod(Date startMonth, Date endMonth) {
        List<Date> periodList = new ArrayList<>(8);
        Calendar beginCalendar = Calendar.getInstance();
        // The start is moved to the first day of its month and the end to the last day of its
        // month. That way the loop's before test still takes in the end month.
        startMonth = DateUtils.getFirstDateOfAnyMonth(startMonth, 0);
        beginCalendar.setTime(startMonth);

        Calendar endCalendar = Calendar.getInstance();
        endMonth = DateUtils.getLastDateOfAnyMonth(endMonth, 0) ;
        endCalendar.setTime(endMonth);

        while(beginCalendar.before(endCalendar)){
            Date time = beginCalendar.getTime();
            String yyyyMM = DateUtils.formatString(time, "yyyyMM");
            // Formatting to yyyyMM and parsing it back drops the day and the time. This leaves a
            // month-start value to match against the stored period.
            Date period = DateUtils.stringToDate(yyyyMM, "yyyyMM");
            periodList.add(period);
            beginCalendar.add(Calendar.MONTH, 1);
        }
        return periodList;
    }
}
