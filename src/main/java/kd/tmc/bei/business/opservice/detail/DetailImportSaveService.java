/*
 * Fills in derived fields on imported offline transaction detail rows before they are saved, then
 * triggers automatic balance generation before commit. process first groups rows by bank account
 * number plus currency to decide which groups need fresh sort numbers, and looks up each bank
 * account's city time zone once for all rows. It then sets per row a check code if missing, sort
 * number, modify times, confirm amounts, synonym, counterparty account and a time-zone-adjusted
 * biztime. beforeCommit runs the base step and then SyncAutoBalanceHelper on the same rows.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DetailImportSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(DetailImportSaveService.class);

    @Override
    public List<String> getSelector() {
        // Adds the fields process reads or writes, including account, currency, amounts, sort
        // number and time fields.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("claimnoticebillno");
        selector.add("isdowntobankstate");
        selector.add("bankcheckflag");
        selector.add("company");
        selector.add("currency");
        selector.add("creditamount");
        selector.add("receredtype");
        selector.add("datasource");
        selector.add("billno");
        selector.add("accountbank");
        selector.add("bizdate");
        selector.add("transbalance");
        selector.add("sortno");
        selector.add("biztime");
        selector.add("modifytime");
        selector.add("lastmodifytime");
        selector.add("uniqueSeq");
        selector.add("synonym");
        selector.add("opprelacct");
        selector.add("biztime");
        return selector;
    }

    public void process(DynamicObject[] details) throws KDException {
        // Group key is account number and currency joined by "---", with the literal words
        // "accountbank" or "currency" standing in when either reference is null; for example a row
        // with no account and currency number CNY gets "accountbank---CNY". The loop below
        // rebuilds the same key per row.
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(details).collect(Collectors.groupingBy(v ->
                (v.getDynamicObject("accountbank") == null ? "accountbank" : v.getDynamicObject("accountbank").getString("bankaccountnumber")) + "---" +
                        (v.getDynamicObject("currency") == null ? "currency" : v.getDynamicObject("currency").getString("number"))));
        Map<String, Boolean> needResortMap = new HashMap<>(16);
        // Rows without an account contribute no id and are later left with their biztime
        // unchanged.
        Set<Long> accountIds = Arrays.stream(details).filter(a -> EmptyUtil.isNoEmpty(a.getDynamicObject("accountbank")))
                .map(s -> s.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", accountIds);
        DynamicObjectCollection query = QueryServiceHelper.query("bd_accountbanks", "id,bank.city as cityid", filter.toArray());
        // Keeps only accounts whose bank has a city; the map goes from account id to that city id,
        // and each account id appears once because the query is by id.
        Map<Long, Long> recordMap = query.stream().filter(s -> EmptyUtil.isNoEmpty(s.getLong("cityid"))).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("cityid")));
        // One batch call returns a time zone per admin division id, avoiding a lookup per row.
        Map<Long, String> adminDivisionMap = I18nServiceHelper.batchGetAdminDivisionTimeZone(new ArrayList<>(recordMap.values()));
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> dataList = entry.getValue();
            List<Integer> sortNoList = dataList.stream().map(b -> b.getInt("sortno")).filter(c -> c != 0).collect(Collectors.toList());
            // A group is resorted only when every row in it has sortno 0; a single non-zero sortno
            // keeps the whole group's existing numbers.
            boolean needReSort = sortNoList.size() < 1;
            needResortMap.put(entry.getKey(), needReSort);
        }
        long count = 0;
        for (DynamicObject detail : details) {
            String checkFlag = detail.getString("bankcheckflag");
            if (StringUtils.isEmpty(checkFlag)) {
                // A generated check code is given only when the imported row has none.
                detail.set("bankcheckflag", GenBankcheckCode.genCode());
            }
            DynamicObject accountBank = detail.getDynamicObject("accountbank");
            String acctBankPropVal = accountBank == null ? "accountbank" : accountBank.getString("bankaccountnumber");
            DynamicObject currency = detail.getDynamicObject("currency");
            String currencyPropVal = currency == null ? "currency" : currency.getString("number");
            String key = acctBankPropVal + "---" + currencyPropVal;
            if (needResortMap.get(key)) {
                // The new sortno is the current time in milliseconds times 100000 plus a counter
                // shared across all groups, taken modulo 100000; with time t and counter 3 the
                // value is t*100000+3. About 10^12 milliseconds times 10^5 stays well below the
                // long range.
                detail.set("sortno", DateUtils.getCurrentTime().getTime() * 100000 + count++ % 100000);
            }

            detail.set("modifytime", DateUtils.getCurrentTime());
            detail.set("lastmodifytime", DateUtils.getCurrentTime());
            // Nothing is confirmed yet, so the whole amount starts as unconfirmed.
            detail.set("confirmamount", Constants.ZERO);
            // Uses creditamount when EmptyUtil treats it as non-empty, otherwise debitamount, so
            // the row's own direction decides the unconfirmed amount.
            detail.set("unconfirmamount", EmptyUtil.isNoEmpty(detail.getBigDecimal("creditamount")) ? detail.getBigDecimal("creditamount") : detail.getBigDecimal("debitamount"));
            detail.set("synonym", TransDetailHelper.updateSynonym(detail,accountBank,detail.getDynamicObject("company")));
            detail.set("opprelacct",TransDetailHelper.getOppRelAcct(detail.getString("oppbanknumber")));
            // biztime is converted only when the account's bank has a city, that city has a time
            // zone and biztime is set; any missing link leaves the imported value as it was.
            if (accountBank != null) {
                Long adminDivisionId = recordMap.get(accountBank.getLong("id"));
                if (EmptyUtil.isNoEmpty(adminDivisionId)) {
                    String adminDivision = adminDivisionMap.get(adminDivisionId);
                    Date bizTime = detail.getDate("biztime");
                    if (EmptyUtil.isNoEmpty(adminDivision) && bizTime != null) {
                        Date dealDate = DateUtils.getDateOfZoone(bizTime, adminDivision);
                        detail.set("biztime", dealDate);
                    }
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] details) throws KDException {
        super.beforeCommit(details);
        logger.info("离线明细引入保存：自动生成余额开始");
        // Balances are generated only after the base commit step, on the same rows process
        // prepared.
        SyncAutoBalanceHelper.checkAndAutoBalance(details, false, null);
        logger.info("离线明细引入保存：自动生成余额结束");
    }
}
