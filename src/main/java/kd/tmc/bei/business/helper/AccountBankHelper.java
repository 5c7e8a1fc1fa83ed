/*
 * Works out, per bank account and bank function, how a predicted opening date relates to a
 * business date range, and uses that to block, shorten or pass through online downloads of
 * transaction details and electronic receipts. The computer and computerBy methods all end in
 * AccountPredictDateResult objects: the permit flag means the predicted date is after the range
 * end, and the change flag means it falls inside the range. The predicted date is only looked up
 * when the company has the bei008 parameter set. The remaining methods build account filters,
 * check account status per organization, expand accounts into one row per day, and preset list
 * filter columns from custom parameters.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.EBReceiptQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccountBankHelper {

    /**
     * 查询 查询预计开通日期
     *
     * @param bankFunction   银行功能
     * @param compId         公司Id
     * @param accountId      账户Id
     * @param startDate      业务开始日期
     * @param endDate        业务结束日期
     * @return result of AccountPredictDateResult
     */
    public static AccountPredictDateResult computer(String bankFunction, long compId, long accountId,
                                                    Date startDate, Date endDate) {
        // The result starts with both flags unset, and callers get it back in that state whenever
        // the parameter is off or no matching entry exists.
        AccountPredictDateResult result = new AccountPredictDateResult(bankFunction, compId, accountId, startDate, endDate);
        // When the company does not have bei008, no query is made and the caller's range is used
        // unchanged.
        if (!AccountBankHelper.isOpenBeiPredictDate(compId)) {
            return result;
        }

        // 查询出账户设置查询预计开通日期
        String props = "id,name,bankaccountnumber,issetbankinterface,entry,entry.e_predictopendate";
        // Only accounts with the bank interface set and an enabled entry for the given function
        // match; the query returns one row per matching entry.
        QFilter filter = new QFilter("id", "=", accountId)
                .and("issetbankinterface", "=", "1").and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunction);
        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter.toArray());
        if (EmptyUtil.isEmpty(objects)) {
            return result;
        }
        // Only the first returned row is read; a null date leaves both flags unset, but the row is
        // still attached below.
        Date predictDate = objects.get(0).getDate("entry.e_predictopendate");
        if (null != predictDate) {
            predictDate = DateUtils.getDataFormat(predictDate, true);
            result.setPredictDate(predictDate);
            // Both comparisons are strict. With a range from day 1 to day 10, a predicted date on
            // day 12 sets permit, day 5 sets change, and day 1 or earlier sets neither, so the
            // full range is used. A date equal to the end day sets change.
            if (predictDate.after(endDate)) {
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                result.setChange(true);
            }
        }
        // The attached object holds only the queried properties; the overload below replaces it
        // with the caller's full account.
        result.setAccountBank(objects.get(0));

        return result;
    }

    /**
     * 查询 查询预计开通日期
     *
     * @param bankFunction   银行功能
     * @param accountBank    账户
     * @param startDate      业务开始日期
     * @param endDate        业务结束日期
     * @return result of AccountPredictDateResult
     */
    public static AccountPredictDateResult computer(String bankFunction, DynamicObject accountBank,
                                                    Date startDate, Date endDate) {
        // Company and id are read from the passed account, so it must carry a non-null company.
        AccountPredictDateResult result = computer(bankFunction,
                accountBank.getDynamicObject("company").getLong("id"),
                accountBank.getLong("id"),
                startDate, endDate);
        // Set after the lookup so callers get their own account object back, even when the lookup
        // found no row.
        result.setAccountBank(accountBank);

        return result;
    }

    /**
     * 查询 查询预计开通日期
     *
     * @param bankFunction    银行功能
     * @param accountBanks    账户集合
     * @param acctBank_predictDate  赋值预计开通日期
     * @param startDate       业务开始日期
     * @param endDate         业务结束日期
     * @return result of List AccountPredictDateResult
     */
    public static List<AccountPredictDateResult> computerByIds(String bankFunction, Date startDate, Date endDate,
                                                               Map<Long, Date> acctBank_predictDate, Collection<DynamicObject> accountBanks) {
        // Accounts without a company are dropped here and get no result at all; every other
        // account gets one result with both flags unset.
        List<AccountPredictDateResult> results = accountBanks.stream()
                .filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company")))
                .map(t -> new AccountPredictDateResult(bankFunction, startDate, endDate, t))
                .collect(Collectors.toList());
        // An empty or null map means no account has a predicted date, so all results stay
        // unflagged and every account is treated as normal.
        if (CollectionUtils.isEmpty(acctBank_predictDate)) {
            return results;
        }
        // Indexed by account id so each predicted date can reach its result; toMap would throw if
        // two results shared an id.
        Map<Long, AccountPredictDateResult> resultMap = results.stream()
                .filter(t -> acctBank_predictDate.containsKey(t.getAccountId()))
                .collect(Collectors.toMap(AccountPredictDateResult::getAccountId, Function.identity()));

        for (Map.Entry<Long, Date> obj : acctBank_predictDate.entrySet()) {
            Date predictDate = obj.getValue();
            AccountPredictDateResult result = resultMap.get(obj.getKey());
            // Same strict rule as the single-account path: a date after the end sets permit,
            // otherwise a date after the start sets change.
            result.setPredictDate(predictDate);
            if (predictDate.after(endDate)) {
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                result.setChange(true);
            }
        }
        return results;
    }

    /**
     * 查询 查询预计开通日期
     *
     * @param bankFunction    银行功能
     * @param accountBanks    账户集合
     * @param startDate       业务开始日期
     * @param endDate         业务结束日期
     * @return result of List AccountPredictDateResult
     */
    public static List<AccountPredictDateResult> computerByAcctBanks(String bankFunction,
                                                                     Collection<DynamicObject> accountBanks, Date startDate, Date endDate) {
        // Predicted dates are looked up first and then laid onto the results built from the same
        // accounts.
        Map<Long, Date> acctBank_predictDate = getAcctBankWithPredictDate(accountBanks, bankFunction);
        return computerByIds(bankFunction, startDate, endDate, acctBank_predictDate, accountBanks);
    }

    /**
     * 查询 查询预计开通日期
     *
     * @param bankFunction    银行功能
     * @param accountBankIds  账户集合
     * @param startDate       业务开始日期
     * @param endDate         业务结束日期
     * @return result of List AccountPredictDateResult
     */
    public static List<AccountPredictDateResult> computerByIds(String bankFunction,
                                                               List<Long> accountBankIds, Date startDate, Date endDate) {

        // 从缓存里面取账户信息
        String props = "id,name,company,bankaccountnumber";
        // Accounts are loaded through the cache together with their company field, which both the
        // predicted-date lookup and result building read; ids that do not load simply produce no
        // result.
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank", props
                , new QFilter("id", "in", accountBankIds).toArray());

        // The loaded account objects are used both for the date lookup and for building the
        // results, so each result carries the cached account.
        Map<Long, Date> acctBank_predictDate = AccountBankHelper.getAcctBankWithPredictDate(acctMap.values(), bankFunction);
        return computerByIds(bankFunction, startDate, endDate, acctBank_predictDate, acctMap.values());
    }

    /**
     * 查询 查询预计开通日期
     *
     * @param bankFunction    银行功能
     * @param accountBankId   账户
     * @param startDate       业务开始日期
     * @param endDate         业务结束日期
     * @return result of List AccountPredictDateResult
     */
    public static AccountPredictDateResult computerById(String bankFunction, Long accountBankId, Date startDate, Date endDate) {
        // Takes the first element of the result list for the single requested id.
        return computerByIds(bankFunction, Collections.singletonList(accountBankId), startDate, endDate).get(0);
    }

    /**
     * 查询该企业是否考虑银行功能开通日期
     * <p>
     * 参数 bei008     预计开通日期(是)
     *
     * @param compId 公司id
     */
    public static boolean isOpenBeiPredictDate(long compId) {
        // Reads the boolean bei008 parameter of the BEI application for the given company.
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), compId, "bei008");
    }

    /**
     * 同步下载交易明细
     *
     * @param accountBanks     银行账户
     * @param startDate         业务日期-开始日期
     * @param endDate           业务日期-结束日期
     * @param isSchedule       是否定时任务
     * @param downloadFromBank 是否从银行下载
     * @return OperateErrorInfo
     */
    public static List<OperateErrorInfo> downTransDetailsSync(List<DynamicObject> accountBanks, Date startDate,
                                                              Date endDate, boolean isSchedule, boolean downloadFromBank) {

        // 查询账户的预计开通日期
        List<AccountPredictDateResult> results = computerByAcctBanks(BankFuncEnum.QUERY.getValue(), accountBanks, startDate, endDate);

        // 联机查询日期变化
        List<OperateErrorInfo> errorInfoList = results.stream()
                .filter(AccountPredictDateResult::isChange)
                .map(t -> doDownTransDetails(Collections.singletonList(t.getAccountBank()), t.getPredictDate(), endDate, isSchedule, downloadFromBank))
                .flatMap(Collection::stream).collect(Collectors.toList());
        // 不受影响
        List<DynamicObject> normalList = results.stream()
                .filter(t -> !t.isPermit() && !t.isChange())
                .map(AccountPredictDateResult::getAccountBank)
                .collect(Collectors.toList());

        // Accounts with neither flag are downloaded together in one call over the original range.
        // Each changed account was already downloaded on its own above, from its predicted date to
        // the end date.
        if (!normalList.isEmpty()) {
            List<OperateErrorInfo> errorInfos = doDownTransDetails(normalList, startDate, endDate, isSchedule, downloadFromBank);
            if (!CollectionUtils.isEmpty(errorInfos)) {
                errorInfoList.addAll(errorInfos);
            }
        }

        // Accounts whose predicted date is after the end date are not downloaded; each one gets an
        // error naming its account number and predicted date. The error list is ordered as changed
        // accounts, then normal ones, then blocked ones.
        List<AccountPredictDateResult> permitList = results.stream()
                .filter(AccountPredictDateResult::isPermit).collect(Collectors.toList());
        if (!permitList.isEmpty()) {
            List<OperateErrorInfo> errors = permitList.stream()
                    .map(t -> {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询交易明细。",
                                                "AccountBankHelper_0", "tmc-bei-business", new Object[0]), t.getAccountBank().getString("bankaccountnumber"), DateUtils.formatString(t.getPredictDate(), "yyyy-MM-dd")));
                        // The primary key lets callers tie each error back to its account.
                        operateErrorInfo.setPkValue(t.getAccountBank().getPkValue());
                        return operateErrorInfo;
                    }).collect(Collectors.toList());
            errorInfoList.addAll(errors);
        }
        return errorInfoList;
    }

    private static List<OperateErrorInfo> doDownTransDetails(List<DynamicObject> accountBanks, Date startDate,
                                                             Date endDate, boolean isSchedule, boolean downloadFromBank) {
        // Primary keys are cast to Long, so the account objects must carry Long keys.
        List<Long> idList = accountBanks.stream().map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
        // The first argument is passed as null and the last as false; only the schedule and
        // bank-download switches are set afterwards.
        DetailQueryParam detailQueryParam = new DetailQueryParam(null, startDate, endDate, idList, false);
        detailQueryParam.setSchedule(isSchedule);
        detailQueryParam.setDownloadFromBank(downloadFromBank);
        // The service's per-account results are turned into error infos by ErrorInfoHelper, so a
        // download failure is returned rather than thrown by this code.
        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam).downTransDetails();
        return ErrorInfoHelper.convertErrorInfos(results);
    }

    /**
     * 同步电子回单
     *
     * @param accountBank      银行账户
     * @param currency         币种
     * @param startDate         业务日期-开始日期
     * @param endDate           业务日期-结束日期
     * @return OperateErrorInfo
     */
    public static OperateErrorInfo downReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        // 查询账户的预计开通日期
        AccountPredictDateResult result = computer(BankFuncEnum.RECEIPT.getValue(), accountBank, startDate, endDate);

        // Permit is checked before change, so a blocked account never reaches the receipt service.
        // For a changed account the download starts at the predicted date instead of the start
        // date.
        if (result.isPermit()) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询电子回单。",
                    "AccountBankHelper_1", "tmc-bei-business", new Object[0]), accountBank.getString("bankaccountnumber"), DateUtils.formatString(result.getPredictDate(), "yyyy-MM-dd")));
            operateErrorInfo.setPkValue(accountBank.getPkValue());
            return operateErrorInfo;
        } else if (result.isChange()) {
            return doDownReceipt(accountBank, currency, result.getPredictDate(), endDate);
        }

        return doDownReceipt(accountBank, currency, startDate, endDate);
    }

    private static OperateErrorInfo doDownReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {


        // The caller's account and currency are passed to the receipt service unchanged, together
        // with the possibly shortened date range.
        ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, startDate, endDate);
        ElecReceiptResult elecReceiptResult = new EBReceiptQueryService(receiptQueryParam).downReceipt();

        // A null result, or one without an error message, counts as success and yields null, so
        // callers must treat null as no error.
        if (elecReceiptResult != null && EmptyUtil.isNotBlank(elecReceiptResult.getErrMsg())) {

            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(elecReceiptResult.getErrMsg());
            // Here the key is read from the id field, while downReceipt uses the pk value.
            operateErrorInfo.setPkValue(accountBank.getLong("id"));
            return operateErrorInfo;
        }
        return null;
    }

    /**
     * 获取基础资料的过滤条件  业务单据使用
     */
    public static QFilter getAccountBankFilterByOrg(List<Long> orgIDs) {
        // Builds the base-data filter for bd_accountbanks across several organizations; the true
        // argument is passed as is to BaseDataServiceHelper.
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgIDs, true);
    }

    /**
     * 获取基础资料的过滤条件  业务单据使用
     */
    public static QFilter getAccountBankFilterByOrg(Long orgID) {
        // Single-organization form of the filter, used by batchCanUseAccountMap.
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgID);
    }

    /**
     * 按组织批量判断银行账户是否可用（状态为 normal、closing、freeze、changing 之一）
     *
     * @return Map<组织id, Map<账户id, 是否可用>>
     */
    public static Map<Long, Map<Long, Boolean>> batchCanUseAccountMap(Map<Long, Set<Long>> checkMap) {
        // Keyed by the organization ids of checkMap; each organization maps to its own per-account
        // result.
        Map<Long, Map<Long, Boolean>> resultMap = new HashMap<>(16);
        Map<Long, Boolean> checkResultMap;
        for (Map.Entry<Long, Set<Long>> entry : checkMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> acctBankIdSet = entry.getValue();
            // 使用基础资料过滤方式
            QFilter qFilter = new QFilter("id", "in", acctBankIdSet);
            // Combining the id list with the organization's base-data filter means an account
            // outside that organization's scope does not load and stays false.
            qFilter.and(AccountBankHelper.getAccountBankFilterByOrg(orgId));
            Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,acctstatus",
                    new QFilter[]{qFilter});
            // Every requested id starts as false, so ids that do not load are reported as unusable
            // rather than missing.
            checkResultMap = acctBankIdSet.stream().collect(Collectors.toMap(id -> id, id -> Boolean.FALSE, (a, b) -> a));
            if (EmptyUtil.isNoEmpty(accountBanks)) {
                for (DynamicObject account : accountBanks.values()) {
                    String status = account.getString("acctstatus");
                    if (checkResultMap.containsKey(account.getLong("id"))) {
                        // Example: organization 1 asks for ids 10 and 20; if only 10 loads, with
                        // status freeze, the map becomes 10 true and 20 false. A closed status, or
                        // any value outside the four listed, stays false.
                        if (Arrays.asList("normal", "closing", "freeze", "changing").contains(status)) {
                            checkResultMap.put(account.getLong("id"), true);
                        }
                    }
                }
            }
            resultMap.put(orgId, checkResultMap);
        }
        return resultMap;
    }

    /**
     * 根据国家号判断是否中国  中国  台湾  香港  澳门 都满足
     */
    public static boolean isChina(String countryName, String countryNumber, String countryCode) {
        // Returns true as soon as any single test matches: the number is one of the listed number
        // codes, the code is one of the listed letter codes, or the name equals the localized
        // string for China. The three arguments are tested independently, so a null in one does
        // not stop the others from matching.
        if ("001".equals(countryNumber) || "CHN".equals(countryCode)
                || ResManager.loadKDString("中国", "AccountBankHelper_2",
                "tmc-bei-business", new Object[0]).equals(countryName)
                || "003".equals(countryNumber) || "HKG".equals(countryCode)
                || "004".equals(countryNumber) || "MAC".equals(countryCode) || "005".equals(countryNumber) || "TWN".equals(countryCode)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Presets default values on list filter columns from the custom parameters of the list being
     * opened. It runs once per page: the fromAccountTrade marker is copied into the page cache and
     * removed from the custom parameters at the end, so later calls skip the block.
     */
    public static void filterContainerInitForAccountManagerTransfer(ListShowParameter listShowParameter,
                                                                    List<FilterColumn> commonFilterColumns, IPageCache pageCache) {
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        String billFormId = listShowParameter.getBillFormId();
        if (pageCache.get("fromAccountTrade") == null && customParams != null
                && customParams.containsKey("fromAccountTrade")) {
            pageCache.put("fromAccountTrade", "1");
            // A missing company falls back to the string 0, which initAcctItemsList reads as no
            // company restriction.
            Object orgId = customParams.getOrDefault("company", "0");
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Every column is cast to CommonFilterColumn, so all passed columns must be of
                // that type.
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                switch (fieldName) {
                    case "company.name":
                        if (customParams.containsKey("company")) {
                            // For bei_bankbalance, or when fromAccountAssignCancel is present, the
                            // company default is set to an empty value instead of the passed
                            // company.
                            if (StringUtils.equals(billFormId, "bei_bankbalance") || customParams.containsKey("fromAccountAssignCancel")) {
                                commonFilterColumn.setDefaultValues(new Object[]{""});
                            } else {
                                commonFilterColumn.setDefaultValues(new Object[]{customParams.get("company").toString()});
                            }
                        }
                        break;
                    case "accountbank.bankaccountnumber":
                        if (customParams.containsKey("accountbank")) {
                            if (StringUtils.equals(billFormId, "bei_bankbalance")) {
                                // For bei_bankbalance the account choices cover all accounts;
                                // otherwise only those of the passed company, and the passed
                                // account is preselected in both cases.
                                List<ComboItem> accountBank = initAcctItemsList(0L);
                                commonFilterColumn.setComboItems(accountBank);
                                commonFilterColumn.setDefaultValue(customParams.get("accountbank").toString());
                            } else {
                                // The company parameter must be numeric text, because it is parsed
                                // as a long here.
                                List<ComboItem> accountBank = initAcctItemsList(Long.parseLong(orgId.toString()));
                                commonFilterColumn.setComboItems(accountBank);
                                commonFilterColumn.setDefaultValue(customParams.get("accountbank").toString());
                            }
                        }
                        break;
                    case "bizdate":
                        if (customParams.containsKey("bizDateRange")) {
                            if (StringUtils.equals(billFormId, "bei_bankbalance")) {
                                commonFilterColumn.setDefaultValue("");
                            } else {
                                // bizDateRange must hold a List, because it is cast unchecked and
                                // used as the column's default values.
                                commonFilterColumn.setDefaultValues((List<Object>) customParams.get("bizDateRange"));
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
            // Removing the marker keeps later opens with the same parameters from applying the
            // defaults again.
            customParams.remove("fromAccountTrade");
        }
    }

    public static List<ComboItem> initAcctItemsList(long orgId) {
        String selectProperties = "id,name,bankaccountnumber";
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        // Zero means no company filter, so every account in bd_accountbanks is listed.
        if (orgId != 0) {
            qFilters.add(new QFilter("company.id", "=", orgId));
        }
        DynamicObjectCollection accountList = QueryServiceHelper.query("bd_accountbanks",
                selectProperties, qFilters.toArray(new QFilter[0]));
        List<ComboItem> acctItems = new ArrayList<ComboItem>(10);
        if (EmptyUtil.isNoEmpty(accountList)) {
            for (DynamicObject cashAcct : accountList) {
                if (cashAcct != null) {
                    ComboItem item = new ComboItem();
                    // Each item shows the account number as its caption and carries the account id
                    // as its value.
                    item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                    item.setValue(cashAcct.getString("id"));
                    // Duplicates are skipped according to ComboItem equality; contains scans the
                    // whole list, so this loop takes quadratic time in the number of accounts.
                    if (!acctItems.contains(item))
                        acctItems.add(item);
                }
            }
        }
        return acctItems;
    }

    /**
     * 按日期展开银行账户，返回每个账户每日一行（curid, curdate）的数据集
     * 跳过的情况：
     * 1、日期早于开户日期
     * 2、账户已封存且日期晚于封存日期
     * 3、启用银行接口，公司参数勾选 bei008，且已启用的查询功能的预计开通日期晚于该日期
     */
    public static DataSet getAcctBankDsWithDate(List<Long> acctBankIds, Date startDate, Date endDate) {
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank",
                "id,company,acctstatus,opendate,closedate,issetbankinterface,entry.e_bankfunction,entry.e_predictopendate,entry.e_enable",
                new QFilter[]{new QFilter("id", "in", acctBankIds)});

        // Each loaded account must have a company, because its id is read here without a null
        // check.
        Set<Long> companyIds = acctMap.values().stream().map(o -> o.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        // 批量获取公司参数
        Map<String, Map<String, Object>> org_params = TmcParameterHelper.getBatchParam("bei", new ArrayList<>(companyIds));
        // Same bei008 scan as getAcctBankWithPredictDate: company ids come back as string keys and
        // are parsed, and only a non-null true value counts.
        Set<Long> companyWithBei008 = new HashSet<>(companyIds.size());
        for (Map.Entry<String, Map<String, Object>> params : org_params.entrySet()) {
            Object value = params.getValue().get("bei008");
            if (value != null && (boolean) value) {
                companyWithBei008.add(Long.parseLong(params.getKey()));
            }
        }
        RowMeta rowMeta = new RowMeta(new String[]{"curid", "curdate"},
                new DataType[]{DataType.LongType, DataType.DateType});
        DataSetBuilder builder = Algo.create("dateDs").createDataSetBuilder(rowMeta);
        // Days run from startDate through endDate inclusive, so rows are ordered by day and then
        // by account; if startDate is after endDate, nothing is appended.
        for (Date temp = startDate; !temp.after(endDate); temp = DateUtils.getNextDay(temp, 1)) {
            for (DynamicObject acct : acctMap.values()) {
                Long id = acct.getLong("id");
                Date openDate = acct.getDate("opendate");
                // Example: for an account opened on day 3 and a range from day 1 to day 5, days 1
                // and 2 are skipped and rows are added for days 3, 4 and 5.
                if (openDate != null && temp.before(DateUtils.getDataFormat(openDate, true))) {
                    // 早于开户日期跳过
                    continue;
                }
                Date closeDate = acct.getDate("closedate");
                String acctstatus = acct.getString("acctstatus");
                // Only accounts in the closed status are cut off, and only on days strictly after
                // the close date, so the close day itself still gets a row.
                if ("closed".equals(acctstatus)
                        && closeDate != null && temp.after(DateUtils.getDataFormat(closeDate, true))) {
                    // 封存跳过
                    continue;
                }

                // 根据系统参数中启用的银行功能以及bei008参数过滤查询预计开通日期大于该日的银行账户
                boolean isSetBankInterface = acct.getBoolean("issetbankinterface");
                // The predicted-date check applies only when the account uses the bank interface
                // and its company has bei008; otherwise every day that passed the checks above
                // gets a row.
                if (isSetBankInterface && companyWithBei008.contains(acct.getDynamicObject("company").getLong("id"))) {
                    boolean hasDeal = false;
                    for (DynamicObject one : acct.getDynamicObjectCollection("entry")) {
                        // Only enabled entries for the query function count; any such entry whose
                        // predicted date is still after this day keeps the day out.
                        if (BankFuncEnum.QUERY.getValue().equals(one.getString("e_bankfunction")) && one.getBoolean("e_enable")) {
                            Date preDate = one.getDate("e_predictopendate");
                            if (preDate != null && temp.before(DateUtils.getDataFormat(preDate, true))) {
                                hasDeal = true;
                            }
                        }
                    }
                    if (!hasDeal) {
                        builder.append(new Object[]{id, temp});
                    }
                } else {
                    builder.append(new Object[]{id, temp});
                }
            }
        }
        // The built data set holds only the curid and curdate columns.
        return builder.build();
    }

    /**
     * 计算银行账户的预计开通日期
     * @param accountBanks 银行账户
     * @param bankFunction 银行功能
     * @return map<id,date>
     */
    public static Map<Long, Date> getAcctBankWithPredictDate(Collection<DynamicObject> accountBanks, String bankFunction) {
        // 获取系统参数中的银行查询预计开通日期 bei008
        List<Long> companyIds = accountBanks.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("company")))
                .map(o -> o.getDynamicObject("company").getLong("id")).distinct().collect(Collectors.toList());

        // The BEI parameters of all distinct companies are fetched in one batch, keyed by company
        // id as text.
        Map<String, Map<String, Object>> org_params = TmcParameterHelper.getBatchParam("bei", companyIds);
        Set<Long> companyWithBei008 = new HashSet<>(companyIds.size());
        for (Map.Entry<String, Map<String, Object>> params : org_params.entrySet()) {
            Object value = params.getValue().get("bei008");
            if (value != null && (boolean) value) {
                companyWithBei008.add(Long.parseLong(params.getKey()));
            }
        }

        // 只有启用了bei008的才进行预计开通日期的处理
        List<DynamicObject> filterBanks = accountBanks.stream()
                .filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company")))
                .filter(t -> companyWithBei008.contains(t.getDynamicObject("company").getLong("id")))
                .collect(Collectors.toList());
        // Only accounts whose company has bei008 reach the query, so the others never get a
        // predicted date and stay unflagged downstream.
        Set<Long> accountIds = filterBanks.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        String props = "id,issetbankinterface,entry,entry.e_predictopendate";
        // Same conditions as the single-account query: the bank interface is set and there is an
        // enabled entry for the requested function.
        QFilter filter_p = new QFilter("id", "in", accountIds)
                .and("issetbankinterface", "=", "1").and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunction);
        Map<Long, Date> acctBank_predictDate = new HashMap<>(accountIds.size());
        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter_p.toArray());
        // The query yields one row per matching entry; if one account has several, the date of the
        // last row read wins, because put replaces the earlier value. Rows without a date are left
        // out of the map.
        for (DynamicObject accountObj : objects) {
            Date predictDate = accountObj.getDate("entry.e_predictopendate");
            if (null != predictDate) {
                predictDate = DateUtils.getDataFormat(predictDate, true);
                acctBank_predictDate.put(accountObj.getLong("id"), predictDate);
            }
        }

        return acctBank_predictDate;
    }

    /**
     * 账户状态非封存，或账户状态为封存且封存日期大于等于业务日期；
     * 未传业务日期时，取封存日期等于当前日期的封存账户
     */
    public static QFilter getAccountStatusFilter(Date bizDate) {
        // Any status other than closed passes outright.
        QFilter statusFilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        if (EmptyUtil.isNoEmpty(bizDate)) {
            // With a business date, a closed account also passes when its close date is on or
            // after that date; for example, an account closed on day 5 passes for day 5 but not
            // for day 6.
            statusFilter = statusFilter.or(new QFilter("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue())
                    .and("closedate", ">=", bizDate));
        } else {
            // Without a business date, closed accounts pass only when their close date equals the
            // current date from DateUtils.
            statusFilter = statusFilter.or(new QFilter("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue())
                    .and("closedate", "=", DateUtils.getCurrentDate()));
        }
        return statusFilter;
    }
}
