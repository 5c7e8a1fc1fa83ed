/*
 * Checks, per bank account, currency and business date, whether balance and transaction-detail
 * data line up, and records the gaps it finds in bei_missingreord documents. It can also repair
 * those gaps by querying the bank. processBankCheck splits account ids into batches.
 * getAllBalanceRecord joins an account-by-date grid with grouped balance and detail data, then
 * classifies each row with dealLastBalance and fillInfoFromDetail. mergeMissingRecord writes the
 * results into the missing-record documents. repairMissingRecord counts an attempt, calls the bank
 * query services grouped by date and currency, and then reruns the check through
 * processDataEntityByType. Several maps and sets share the key format account>currency>yyyy-MM-dd.
 */
package kd.tmc.bei.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.EBReceiptQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Has only static methods and no static state besides the logger and batch size, so each call
 * builds its own maps and sets and nothing carries over between calls.
 */
public class BalanceCheckErrorHelper {

    private static final Log logger = LogFactory.getLog(BalanceCheckErrorHelper.class);

    /**
     * Largest number of account ids sent through one doBankCheck call, and so through one set of
     * queries. For example, 450 ids run as three batches of 200, 200 and 50.
     */
    private static final int ACCOUNT_BATCH = 200;

    /**
     * 检查对账明细
     * */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber) {
        // Delegates with filterCurrency set to null, so doBankCheck's currency filter receives no
        // value.
        return processBankCheck(idList, bizDate, bankNumber, null);
    }

    /**
     * 检查对账明细
     * */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency) {
        // Calls idList.size() before anything else, so idList must not be null.
        logger.info("processBankCheck id size {}, bizdate {}, bankNumber {}, filterCurrency {}",
                idList.size(), DateUtils.formatString(bizDate, "yyyy-MM-dd"), bankNumber, filterCurrency);
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        // Lists.partition returns consecutive sublists of at most ACCOUNT_BATCH ids. An empty
        // idList gives no parts, and the method returns an empty map.
        List<List<Long>> accountPart = Lists.partition(idList, ACCOUNT_BATCH);
        for (List<Long> part : accountPart) {
            Map<Long, String> tempMap = doBankCheck(part, bizDate, bankNumber, filterCurrency);
            if (EmptyUtil.isNoEmpty(tempMap)) {
                // A later batch overwrites an earlier entry only if the same id appears in two
                // parts, which can happen only when idList has duplicates.
                errorMsgMap.putAll(tempMap);
            }
        }
        return errorMsgMap;
    }

    /**
     * 检查对账明细
     * */
    private static Map<Long, String> doBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency) {
        QFilter accountFilter = new QFilter("id", "in", idList);
        // enddate is both the upper bound of the bizdate filter and the endDate handed to
        // getAllBalanceRecord.
        Date enddate = DateUtils.getDataFormat(bizDate, true);
        // The window opens one day before bizDate so that the previous day's balance and detail
        // rows are loaded with the checked day.
        QFilter filter = new QFilter("bizdate", ">=", DateUtils.getNextDay(bizDate, -1)).and("bizdate", "<=", enddate);
        if (StringUtils.isNotEmpty(bankNumber)) {
            // bankNumber is a comma-separated list of account numbers, for example "A,B" gives
            // ["A","B"]. The same filter is passed to both the balance query and the detail query.
            String[] number = bankNumber.split(",");
            filter = filter.and("accountbank.bankaccountnumber", "in", number);
        }
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        // startDate is bizDate itself. getAllBalanceRecord reaches one day further back for its
        // grid but returns records only from startDate on.
        List<Map<String, Object>> allRecords = getAllBalanceRecord(bizDate, enddate, idList, accountFilter, filter);
        if (EmptyUtil.isNoEmpty(filterCurrency)) {
            // Compares the currency id taken from the accounts row with filterCurrency using
            // Objects.equals, so both must be Long values for a record to survive.
            allRecords = allRecords.stream().filter(t -> Objects.equals(filterCurrency, t.get("currency"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(allRecords)) {
            return errorMsgMap;
        }
        // Records without an account are dropped. The Long account id is the group key, which is
        // why recordMaps.get(acctId) finds it below.
        Map<Object, List<Map<String, Object>>> recordMaps = allRecords.stream().filter(t -> Objects.nonNull(t.get("accountbank")))
                .collect(Collectors.groupingBy(t -> t.get("accountbank")));
        // Only documents whose bizdate equals bizDate exactly are loaded. Documents for other days
        // in the window are not matched.
        Map<Object, List<DynamicObject>> missDbMap = getAllMissingRecord(idList, bizDate);
        for (Long acctId : idList) {
            // recordMaps.get returns null for accounts with no record, and mergeMissingRecord
            // treats that as nothing to do.
            String errorMsg = mergeMissingRecord(acctId, bizDate, recordMaps.get(acctId), missDbMap.get(acctId));
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMsgMap.put(acctId, errorMsg);
            }
        }
        return errorMsgMap;
    }


    /**
     * Routes entities by checktype: "B" rows go to the balance check in this class, and "E" rows
     * go to ElecMatchCheckHelper. Rows without a currency are skipped, and other checktype values
     * are ignored. Collectors.groupingBy throws if checktype is null.
     */
    public static void processDataEntityByType(DynamicObject[] dataEntities) {
        Map<String, List<DynamicObject>> checkTypeMap = Arrays.stream(dataEntities)
                .filter(t -> Objects.nonNull(t.getDynamicObject("currency"))).collect(Collectors.groupingBy(t -> t.getString("checktype")));

        List<DynamicObject> balanceList = checkTypeMap.get("B");
        if (!CollectionUtils.isEmpty(balanceList)) {
            logger.info("process balance check size {}", balanceList.size());
            processDataEntity(balanceList.toArray(new DynamicObject[0]));
        }

        List<DynamicObject> elecList = checkTypeMap.get("E");
        if (!CollectionUtils.isEmpty(elecList)) {
            logger.info("process electric receipt check size {}", elecList.size());
            ElecMatchCheckHelper.processDataEntity(elecList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Groups by bizdate and then by currency id, and reruns processBankCheck once per group with
     * that currency as the filter. A null bizdate or accountbank on any entity throws while
     * grouping or mapping.
     */
    private static void processDataEntity(DynamicObject[] dataEntities) {
        // key为bizdate
        Map<Date, List<DynamicObject>> dateEntityMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getDate("bizdate"), Collectors.toList()));
        Map<Long, String> resMap = new HashMap<>(16);
        for (Map.Entry<Date, List<DynamicObject>> one : dateEntityMap.entrySet()) {
            Date bizDate = one.getKey();
            Map<Long, List<DynamicObject>> currMap = one.getValue().stream()
                    .collect(Collectors.groupingBy(t -> t.getDynamicObject("currency").getLong("id")));
            for (List<DynamicObject> dataList : currMap.values()) {
                Long currency = dataList.get(0).getDynamicObject("currency").getLong("id");
                // distinct() avoids checking the same account twice when several entities of one
                // date and currency share it.
                List<Long> idList = dataList.stream().map(d -> d.getDynamicObject("accountbank").getLong("id")).distinct().collect(Collectors.toList());
                logger.info("processDataEntity id size {}", idList.size());
                Map<Long, String> map = processBankCheck(idList, bizDate, null, currency);
                for (Map.Entry<Long, String> cur : map.entrySet()) {
                    Long acct = cur.getKey();
                    String res = resMap.get(acct);
                    // Joins messages for one account from different dates or currencies with ";".
                    res = StringUtils.isBlank(res) ? cur.getValue() : res + ";" + cur.getValue();
                    resMap.put(acct, res);
                }
            }
        }
    }


    /**
     * 查询完整性待处理单据
     */
    private static Map<Object, List<DynamicObject>> getAllMissingRecord(List<Long> idList, Date bizDate) {
        // The "B" checktype limits the result to balance-check documents. This is the same value
        // mergeMissingRecord sets on new documents, so documents created here are found on the
        // next run.
        QFilter filter = new QFilter("accountbank", "in", idList)
                .and("bizdate", "=", bizDate)
                .and("checktype", "=", "B");
        String selectProp = "billno,company,accountbank,currency,bizdate,checktype,checkresult,checkresultdesc,trynum,count," +
                "lstbalance,debittotal,credittotal,amount,balance,detailtime,lstbalancetime,balancetime," +
                "lstdatasource,datasource,correcttype,modifytime,entryentity,lcount,llstbalance,ldebittotal,lcredittotal," +
                "lamount,lbalance,lcheckresult,lcheckresultdesc,exectime";
        // Loads full documents, including the entryentity log fields, so that addNewLog can append
        // a row and the document can be saved back whole.
        DynamicObject[] objects = TmcDataServiceHelper.load("bei_missingreord", selectProp, filter.toArray());
        return Arrays.stream(objects).collect(Collectors.groupingBy(t -> t.getLong("accountbank.id")));
    }

    /**
     * Handles one account. For each currency it either updates the existing missing-record
     * document or, only when the result is LOST_LST_BALANCE, creates a new one. Records with any
     * other result and no existing document leave nothing behind.
     */
    private static String mergeMissingRecord(Long acctId, Date bizDate, List<Map<String, Object>> recordList, List<DynamicObject> objectList) {
        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("acctId [{}] bizDate [{}] not exist record", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
            return "";
        }

        // Keys existing documents by currency primary key, using 0L for documents without a
        // currency. (p, q) -> p keeps the first of two documents for the same currency instead of
        // letting toMap throw on a duplicate key.
        Map<Object, DynamicObject> objectMap = Optional.ofNullable(objectList).orElseGet(ArrayList::new).stream()
                .collect(Collectors.toMap(t -> Objects.nonNull(t.getDynamicObject("currency")) ? t.getDynamicObject("currency").getPkValue() : 0L,
                        Function.identity(), (p, q) -> p));

        List<DynamicObject> addObjects = new ArrayList<>(10);
        List<DynamicObject> updateObjects = new ArrayList<>(10);
        Set<Long> curSet = new HashSet<>(16);
        for (Map<String, Object> rcMap : recordList) {
            // Falls back to the checked date so that every saved document has a business date.
            if (Objects.isNull(rcMap.get("bizdate"))) {
                rcMap.put("bizdate", bizDate);
            }

            Long curId = (Long) rcMap.get("currency");
            if (Objects.isNull(curId)) {
                logger.info("acctId [{}] bizDate [{}] not exist currency", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
                // A missing currency becomes 0L, which matches the key used above for documents
                // without a currency.
                curId = 0L;
            }

            // Only the first record per currency is processed. Records arrive ordered by curdate
            // ascending, so when the window yields several days the earliest day's record wins and
            // the rest are skipped.
            if (curSet.contains(curId)) {
                continue;
            }
            curSet.add(curId);

            // checkresult is always set by dealLastBalance, so toString() has a value here.
            String result = rcMap.get("checkresult").toString();
            DynamicObject object = objectMap.get(curId);
            // An existing document is updated whatever the new result is, including intact
            // results, so its fields and log always reflect the latest check.
            if (Objects.nonNull(object)) {
                mapToObject(rcMap, object);
                // modifytime is not in mapToObject's field list, so only updated documents receive
                // it from the record.
                object.set("modifytime", rcMap.get("modifytime"));
                addNewLog(object, rcMap);
                updateObjects.add(object);
                continue;
            }

            if (DetailCorrectTypeEnum.LOST_LST_BALANCE.getResult().equals(result)) {
                // 上日余额不完整，保存到完整性表中
                DynamicObject obj = TmcDataServiceHelper.newDynamicObject("bei_missingreord");
                mapToObject(rcMap, obj);
                // trynum starts at 0 and counts repair attempts. repairMissingRecord adds 1 each
                // time it processes the document.
                obj.set("checktype", "B");
                obj.set("trynum", 0);
                addNewLog(obj, rcMap);
                addObjects.add(obj);
            }
        }
        if (CollectionUtils.isNotEmpty(addObjects)) {
            // New documents go through the save operation with default options, while updated
            // documents below are written with a plain save.
            SaveServiceHelper.saveOperate("bei_missingreord", addObjects.toArray(new DynamicObject[0]), OperateOption.create());
        }

        if (CollectionUtils.isNotEmpty(updateObjects)) {
            logger.info("update object {}", updateObjects.size());
            SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
        }

        // Every path returns an empty string, so doBankCheck adds no message for this account.
        return "";
    }

    /**
     * Appends one log row per check, holding the numbers and result of that run. exectime takes
     * the record's modifytime, which dealLastBalance sets to the time of the check, so the log
     * grows by one row each run.
     */
    private static void addNewLog(DynamicObject obj, Map<String, Object> map) {
        DynamicObjectCollection logList = obj.getDynamicObjectCollection("entryentity");
        DynamicObject row = logList.addNew();
        row.set("lcount", map.get("count"));
        row.set("llstbalance", map.get("lstbalance"));
        row.set("ldebittotal", map.get("debittotal"));
        row.set("lcredittotal", map.get("credittotal"));
        row.set("lamount", map.get("amount"));
        row.set("lbalance", map.get("balance"));
        row.set("lcheckresult", map.get("checkresult"));
        row.set("lcheckresultdesc", map.get("checkresultdesc"));
        row.set("exectime", map.get("modifytime"));
    }
    /**
     * Copies the listed keys from the record map. A key missing from the map writes null, clearing
     * that field on an existing document.
     */
    private static void mapToObject(Map<String, Object> map, DynamicObject obj) {
        setProperties(obj, map, "company", "accountbank", "currency", "bizdate", "checkresult", "checkresultdesc",
                "count", "lstbalance", "amount", "credittotal", "debittotal", "balance", "detailtime", "balancetime",
                "lstbalancetime", "lstdatasource", "datasource", "correcttype");
    }

    private static void setProperties(DynamicObject obj, Map<String, Object> map, String... keys) {
        for (String key : keys) {
            obj.set(key, map.get(key));
        }
    }

    /**
     * Builds one result map per account, currency and day from startDate through endDate. Each map
     * holds balances, detail totals and a classification. Rows for the day before startDate are
     * read only to seed key_balance.
     */
    public static List<Map<String, Object>> getAllBalanceRecord(Date startDate, Date endDate, List<Long> allMatchAccount,
                                                                 QFilter accountFilter, QFilter filter){
        Long time1 = System.currentTimeMillis();

        // The resulting DataSet must supply the curid and curdate columns that the right join
        // below matches on. It starts one day before startDate.
        DataSet bizDateDs = AccountBankHelper.getAcctBankDsWithDate(allMatchAccount, DateUtils.getNextDay(startDate, -1), endDate);

        Long time2 = System.currentTimeMillis();

        List<Map<String, Object>> missRecords = new ArrayList<>(16);

        // 执行查询
        String accountbankSelectField = "id,company,currency.fbasedataid currency,bank,bankaccountnumber";
        String balanceSelectField = "id,company,currency,accountbank,bizdate,lstbalance,amount,datasource,modifytime,createtime";
        String detailSelectField = "id,company,currency,accountbank,bizdate,transbalance,debitamount,creditamount,modifytime,createtime";

        // Detail rows with errortype "U" or "D" are left out of the totals. The shared date, and
        // optional account-number, filter is then combined in.
        QFilter detailFilter = new QFilter("errortype", "not in", Arrays.asList("U", "D"));
        detailFilter.and(filter);

        // The right join keeps every grid row from bizDateDs. Ordering by curdate ascending makes
        // the rows for one day reach the loop below before the next day's rows.
        try( DataSet acctBankDs = QueryServiceHelper.queryDataSet("accountbankDataSet",
                "bd_accountbanks", accountbankSelectField, accountFilter.toArray(), null)
                .join(bizDateDs, JoinType.RIGHT)
                .on("id", "curid")
                .select(new String[]{"id", "currency", "company", "bank", "bankaccountnumber"},
                        new String[]{"curdate"})
                .finish()
                .orderBy(new String[]{"curdate asc"})){

            // 查询银行账号余额,并获取每个账号的最大修改时间
            try (DataSet balanceGroupByDataSet = QueryServiceHelper.queryDataSet("bankbalanceDataSet",
                    "bei_bankbalance", balanceSelectField, filter.toArray(), null)
                    .groupBy(new String[] { "id", "company", "accountbank", "currency", "bizdate", "lstbalance", "amount", "datasource" })
                    .max("modifytime", "balanceupdatetime").finish()) {


                // 查询银行交易明细,并获取每个账号的最大修改时间
                try (DataSet detailGroupByDataSet = QueryServiceHelper.queryDataSet("detailDataSet",
                        "bei_transdetail", detailSelectField, detailFilter.toArray(), null)
                        .groupBy(new String[]{"company", "accountbank", "currency", "bizdate"})
                        .max("modifytime", "detailupdatetime")
                        .sum("debitamount")
                        .sum("creditamount")
                        .count()
                        .finish()) {

                    // The left join keeps grid rows that have no balance, and their balance
                    // columns stay null. The match is on company, account, currency and curdate
                    // against the balance bizdate.
                    try (DataSet bankBalanceDataSet = acctBankDs.join(balanceGroupByDataSet, JoinType.LEFT).on("company", "company")
                            .on("id", "accountbank").on("currency", "currency").on("curdate", "bizdate")
                            .select(new String[]{"id", "currency", "company", "bank", "bankaccountnumber", "curdate"},
                                    new String[]{"accountbank balanceaccountbank", "lstbalance", "amount", "datasource",
                                            "bizdate balancebizdate", "balanceupdatetime"})
                            .finish()
                        ) {

                        // A second left join adds the grouped detail count, debit and credit sums
                        // and latest modify time for the same account, currency and date. These
                        // are null when the day has no detail.
                        try (DataSet balanceAnddetailDataSet =  bankBalanceDataSet.join(detailGroupByDataSet, JoinType.LEFT).on("company", "company")
                                .on("id", "accountbank").on("currency", "currency").on("curdate", "bizdate")
                                .select(new String[]{"id accountbank", "currency", "company", "bank", "bankaccountnumber", "curdate",
                                        "balanceaccountbank", "balancebizdate", "lstbalance", "amount", "datasource", "balanceupdatetime"},
                                        new String[]{"accountbank detailaccountbank", "count", "debitamount", "creditamount",
                                                "bizdate detailbizdate", "detailupdatetime"})
                                .finish()) {

                            Long time3 = System.currentTimeMillis();

                            // Holds, for each account>currency>date key, that day's balance amount
                            // and its latest balance update time. dealLastBalance reads it when a
                            // row has no lstbalance.
                            Map<String, Map<String, Object>> key_balance = new HashMap<>(16);

                            // detailParams accumulates startdate, enddate and ids across all rows
                            // so that one detail query serves every record still lacking a
                            // previous balance. needFindDetails holds the keys of those records.
                            Map<String, Object> detailParams = new HashMap<>();
                            Set<String> needFindDetails = new HashSet<>();

                            while (balanceAnddetailDataSet.hasNext()) {
                                Row row = balanceAnddetailDataSet.next();
                                Date curDate = row.getDate("curdate");

                                // 记录本日余额，供次日作为上日余额使用
                                String key = row.getLong("accountbank") + ">" + row.getLong("currency") + ">"
                                        + DateUtils.formatString(curDate, "yyyy-MM-dd");
                                // Stored even when amount is null, for example on a day with no
                                // balance row.
                                Map<String, Object> lastData = new HashMap<>(2);
                                lastData.put("amount", row.getBigDecimal("amount"));
                                lastData.put("modifytime", row.getDate("balanceupdatetime"));
                                key_balance.put(key, lastData);

                                // Rows dated before startDate only feed key_balance. With
                                // startDate on the 10th, the 9th's row is stored but not returned,
                                // and the rows for the 10th onward are returned.
                                if (!curDate.before(startDate)) {
                                    missRecords.add(dealLastBalance(row, key_balance, detailParams, needFindDetails));
                                }
                            }


                            Long time4 = System.currentTimeMillis();
                            // Runs after the loop so that the date range and account set gathered
                            // from all rows go into a single query.
                            Map<String, Map<String, Object>> infoFromDetail = getInfoFromDetail(detailParams);
                            Long time5 = System.currentTimeMillis();

                            // Must run after getInfoFromDetail, because it overwrites only the
                            // records whose keys were registered in needFindDetails.
                            fillInfoFromDetail(missRecords, infoFromDetail, needFindDetails);

                            logger.info("getAllBalanceRecord:step1:{}-step2:{}-step3:{}-step4:{}-step5:{}", time2 - time1, time3 - time2, time4 - time3, time5 - time4, System.currentTimeMillis() - time5);

                        }
                    }
                }
            }
        }
        return missRecords;
    }

    /**
     * For records still missing a previous-day balance, tries to derive one from transaction
     * details and reclassifies the record with lstBalanceType 2 when that works. Records where no
     * value is found are left as dealLastBalance built them.
     */
    private static void fillInfoFromDetail(List<Map<String, Object>> missRecords, Map<String, Map<String, Object>> infoFromDetail, Set<String> needFindDetails) {

        for (Map<String, Object> record : missRecords) {
            // bizdate holds the grid date that dealLastBalance stored, which is also the date in
            // the record's needFindDetails key.
            Date bizdate = (Date) record.get("bizdate");
            Date lastdate = DateUtils.getNextDay(bizdate, -1);
            String key = record.get("accountbank") + ">" + record.get("currency") + ">" + DateUtils.formatString(bizdate, "yyyy-MM-dd");
            if(!needFindDetails.contains(key))
                continue;

            // 3 marks "still missing". It changes to 2 only when a detail-derived balance is
            // found, and only then is the record recomputed.
            int lstBalanceType = 3;

            BigDecimal lstbalance = null;

            // 如果上日库存缺失则寻找上日及当日检测最后的对账明细，找到了则视为查询到相关信息
            String lastKey = record.get("accountbank") + ">" + record.get("currency") + ">" + DateUtils.formatString(lastdate, "yyyy-MM-dd");

            Map<String, Object> data = infoFromDetail.get(lastKey);
            // The previous day's last detail balance is preferred. Today's balance before its
            // first detail is the fallback, tried both when the previous day had no details and
            // when its last balance was null.
            if (data != null) {
                lstbalance = (BigDecimal) data.get("balanceByEndDetail");
                if (lstbalance != null) {
                    record.put("lstdatasource", "D");
                    lstBalanceType = 2;
                    record.put("lstbalance", lstbalance);
                    record.put("lstbalancetime", data.get("endmodifytime"));
                } else {
                    //寻找bizdate
                    data = infoFromDetail.get(key);
                    if (data != null) {
                        lstbalance = (BigDecimal) data.get("balanceByFirstDetail");
                        if (lstbalance != null) {
                            record.put("lstdatasource", "D");
                            lstBalanceType = 2;
                            record.put("lstbalance", lstbalance);
                            record.put("lstbalancetime", data.get("firstmodifytime"));
                        }
                    }
                }
            } else {
                //寻找bizdate
                data = infoFromDetail.get(key);
                if (data != null) {
                    lstbalance = (BigDecimal) data.get("balanceByFirstDetail");
                    if (lstbalance != null) {
                        record.put("lstdatasource", "D");
                        lstBalanceType = 2;
                        record.put("lstbalance", lstbalance);
                        record.put("lstbalancetime", data.get("firstmodifytime"));
                    }
                }
            }

            // Repeats dealLastBalance's classification with the derived previous balance. The
            // check times and totals come from the values that method already put into the record.
            if (lstBalanceType != 3) {

                BigDecimal amount = (BigDecimal) record.get("amount");
                BigDecimal debittotal = (BigDecimal) record.get("debittotal");
                BigDecimal credittotal = (BigDecimal) record.get("credittotal");
                Date balanceupdatetime = (Date) record.get("balancetime");
                Date detailupdatetime = (Date) record.get("detailtime");
                Date balancebizdate = (Date) record.get("balancebizdate");
                Date detailbizdate = (Date) record.get("detailbizdate");
                // dealLastBalance stores count as an Integer that is never null, so this cast and
                // the int unboxing in isTransDetailExist hold.
                Integer count = (Integer) record.get("count");

                BigDecimal balance = getBalance(lstbalance, amount, debittotal, credittotal);

                boolean condA = conditionA(lstbalance, amount, debittotal, credittotal);

                // When the balances reconcile, the checks compare update times against business
                // dates. Otherwise they only test whether a balance or any detail exists.
                boolean condC = condA ? conditionC(balancebizdate, balanceupdatetime) : isAmountExist(amount, balancebizdate);

                boolean condD = condA ? conditionD(detailbizdate, detailupdatetime) : isTransDetailExist(count);

                List<String> tipList = new ArrayList<>(16);

                DetailCorrectTypeEnum resultType = getDetailCorrectTypeEnum(tipList, condA, lstBalanceType, condC, condD);

                String result = resultType.getResult();
                String resultInf = tipList.stream().map(t -> DetailCorrectTypeEnum.getName(t)).collect(Collectors.joining(";"));
                String correctTypes = tipList.stream().collect(Collectors.joining(","));

                record.put("balance", balance);
                record.put("checkresult", result);
                record.put("checkresultdesc", resultInf);
                record.put("correcttype", correctTypes);

            }
        }
    }

    /**
     * Returns, per account>currency>date key, the balance before the day's first detail and after
     * its last detail, with the matching modify times. It covers the date range and accounts
     * gathered by findNeedTransDetailBalance.
     */
    private static Map<String, Map<String, Object>> getInfoFromDetail(Map<String, Object> detailParams) {
        Date startDate = (Date) detailParams.get("startdate");
        Date endDate = (Date) detailParams.get("enddate");
        Set<Long> ids= (Set<Long>) detailParams.get("ids");
        QFilter detailErrorFilter = new QFilter("errortype", "not in", Arrays.asList("U", "D"));

        detailErrorFilter.and(new QFilter("bizdate", ">=", startDate));
        detailErrorFilter.and(new QFilter("bizdate", "<=", endDate));
        detailErrorFilter.and(new QFilter("accountbank.id", "in", ids));
        Map<String, Map<String, Object>> detailResult = new HashMap<>();
        // Ordering by biztime and then sortno makes the first row seen per key the earliest
        // transaction and the last row seen the latest one.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getLastBankDetail",
                "bei_transdetail", "accountbank.id,currency.id,bizdate,transbalance,modifytime,debitamount,creditamount", detailErrorFilter.toArray(),
                "biztime asc,sortno asc")) {

            while (ds.hasNext()) {
                Row row = ds.next();
                String key = row.getLong("accountbank.id") + ">" + row.getLong("currency.id") + ">" + DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd");
                Map<String,Object> data=detailResult.get(key);

                if(data==null) {
                    // Reverses the first transaction to get the opening balance. For example, with
                    // transbalance 1000, debit 200 and credit 50, the opening balance is 1000 +
                    // 200 - 50 = 1150, and 1150 + 50 - 200 gives back 1000. A null transbalance
                    // leaves the opening balance null.
                    BigDecimal intbalance=row.getBigDecimal("transbalance");
                    BigDecimal debitamount=row.getBigDecimal("debitamount");
                    BigDecimal creditamount=row.getBigDecimal("creditamount");
                    BigDecimal balance=null;
                    if(Objects.nonNull(intbalance)) {
                        debitamount = Objects.nonNull(debitamount) ? debitamount : Constants.ZERO;
                        creditamount = Objects.nonNull(creditamount) ? creditamount : Constants.ZERO;
                        balance = intbalance.add(debitamount).subtract(creditamount);
                    }
                    data=new HashMap<>();
                    data.put("balanceByFirstDetail",balance);
                    data.put("firstmodifytime",row.getDate("modifytime"));
                    // For a day with a single detail row, the end balance is that row's own
                    // transbalance. Later rows overwrite it below.
                    data.put("balanceByEndDetail",intbalance);
                    data.put("endmodifytime",row.getDate("modifytime"));
                    detailResult.put(key, data);
                }else{
                    // Only the end values move forward. A later row with a null transbalance makes
                    // the end balance null again.
                    data.put("balanceByEndDetail",row.getBigDecimal("transbalance"));
                    data.put("endmodifytime",row.getDate("modifytime"));
                }
            }
        }
        return detailResult;
    }

    /**
     * Turns one joined grid row into a result map and classifies it. When the row has no
     * lstbalance, it looks in key_balance and, failing that, registers the row for the detail
     * lookup.
     */
    private static Map<String, Object> dealLastBalance(Row row, Map<String, Map<String, Object>> key_balance,
                                                       Map<String, Object> detailParams, Set<String> needFindDetails) {
        Long company = (Long) row.get("company");
        Long bank = (Long) row.get("bank");

        // Days with no detail rows come from the left join with a null count, which is treated as
        // 0.
        Integer count = row.getInteger("count") == null ? 0 : row.getInteger("count");

        Date balanceupdatetime = row.getDate("balanceupdatetime");
        Date detailupdatetime = row.getDate("detailupdatetime");

        Date balancebizdate = row.getDate("balancebizdate");
        Date detailbizdate = row.getDate("detailbizdate");

        BigDecimal lstbalance = row.getBigDecimal("lstbalance");
        BigDecimal amount = row.getBigDecimal("amount");
        BigDecimal debittotal = row.getBigDecimal("debitamount");
        BigDecimal credittotal = row.getBigDecimal("creditamount");


        // "B" marks a previous balance taken from balance data. An empty source means none has
        // been found yet.
        String lstSource = EmptyUtil.isNoEmpty(lstbalance) ? "B" : "";
        Date lstbalanceupdatetime = balanceupdatetime;

        // Uses the balance row's date and falls back to the detail date. When neither exists,
        // bizDate is null: the lookup and detail registration are skipped, and the row stays at
        // lstBalanceType 3.
        Date bizDate = (Date) getRowValue(row, "balancebizdate", "detailbizdate");
        Long bankAcct = (Long) row.get("accountbank");
        Long currency = (Long) row.get("currency");

        if (EmptyUtil.isEmpty(lstbalance) && EmptyUtil.isNoEmpty(bizDate)) {
            String key = bankAcct + ">" + currency + ">" + DateUtils.formatString(DateUtils.getNextDay(bizDate, -1), "yyyy-MM-dd");
            Map lastData = key_balance.get(key);
            if (lastData != null) {
                lstbalance = (BigDecimal) lastData.get("amount");
                lstSource = "B";
                lstbalanceupdatetime = (Date) lastData.get("modifytime");
            }
            // Also reached when a key_balance entry exists but its amount is null.
            if (lstbalance == null) {
                // 上日余额缺失时，登记需要从交易明细中查找余额的账户及日期范围
                findNeedTransDetailBalance(bankAcct, currency, bizDate, detailParams, needFindDetails);
            }
        }

        BigDecimal balance = getBalance(lstbalance, amount, debittotal, credittotal);

        boolean condA = conditionA(lstbalance, amount, debittotal, credittotal);

        // 1 when the previous balance came from balance data, either directly or through
        // key_balance, and 3 when it is still missing.
        int lstBalanceType = lstSource == "B" ? 1 : 3;


        boolean condC = condA ? conditionC(balancebizdate, balanceupdatetime) : isAmountExist(amount, balancebizdate);

        boolean condD = condA ? conditionD(detailbizdate, detailupdatetime) : isTransDetailExist(count);


        List<String> tipList = new ArrayList<>(16);

        DetailCorrectTypeEnum resultType = getDetailCorrectTypeEnum(tipList, condA, lstBalanceType, condC, condD);

        String result = resultType.getResult();
        String resultInf = tipList.stream().map(t -> DetailCorrectTypeEnum.getName(t)).collect(Collectors.joining(";"));
        String correctTypes = tipList.stream().collect(Collectors.joining(","));


        // These keys are what mapToObject, addNewLog and fillInfoFromDetail read later, so
        // renaming one here requires the same change there.
        Map<String, Object> checkMap = new HashMap<>(16);
        checkMap.put("company", company);
        checkMap.put("bank", bank);
        checkMap.put("accountbank", bankAcct);
        checkMap.put("currency", currency);
        // bizdate is the grid date, which is also set on days with no balance or detail row.
        checkMap.put("bizdate", row.get("curdate"));
        checkMap.put("count", count);
        checkMap.put("lstbalance", lstbalance);
        checkMap.put("amount", amount);
        checkMap.put("debittotal", debittotal);
        checkMap.put("credittotal", credittotal);
        checkMap.put("detailtime", detailupdatetime);
        checkMap.put("balancetime", balanceupdatetime);
        checkMap.put("lstdatasource", lstSource);
        checkMap.put("datasource", row.getString("datasource"));
        // The time of this check. It becomes the log row's exectime and, for updated documents,
        // their modifytime.
        checkMap.put("modifytime", new Date());
        checkMap.put("balancebizdate", balancebizdate);
        checkMap.put("detailbizdate", detailbizdate);
        checkMap.put("lstbalancetime", lstbalanceupdatetime);
        checkMap.put("balance", balance);
        checkMap.put("checkresult", result);
        checkMap.put("checkresultdesc", resultInf);
        checkMap.put("correcttype", correctTypes);
        return checkMap;
    }

    /**
     * Chooses the result type and fills tipList with its code first, followed by a code for each
     * check that failed. For example, with condA false, type 3, condC false and condD true, the
     * result is LOST_LST_BALANCE with tips [LOST_LST_BALANCE, LOST_CUR_BALANCE].
     */
    private static DetailCorrectTypeEnum getDetailCorrectTypeEnum(List<String> tipList, boolean condA, int lstBalanceType, boolean condC, boolean condD) {
        DetailCorrectTypeEnum resultType;
        if (condA) {
            // Type 2 is set only by fillInfoFromDetail. Any other type with condA true is judged
            // on condC and then condD.
            if (2 == lstBalanceType) {
                // 昨日完整，今日未交易
                resultType = DetailCorrectTypeEnum.INTACT_NOT_TRADE;
                tipList.add(DetailCorrectTypeEnum.INTACT_NOT_TRADE.getValue());
                checkAddTip(tipList, condC, DetailCorrectTypeEnum.INTACT_NOT_ENDTIME.getValue());
                checkAddTip(tipList, condD, DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA.getValue());
            } else {
                if (!condC) {
                    // 期初、期末余额及交易明细完整，当日未结束后更新
                    resultType = DetailCorrectTypeEnum.INTACT_NOT_ENDTIME;
                    tipList.add(DetailCorrectTypeEnum.INTACT_NOT_ENDTIME.getValue());
                    checkAddTip(tipList, condD, DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA.getValue());
                } else {
                    if (!condD) {
                        // 期初余额、期末余额及交易明细均存在，但明细未进入历史表
                        resultType = DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA;
                        tipList.add(DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA.getValue());
                    } else {
                        resultType = DetailCorrectTypeEnum.INTACT;
                        tipList.add(DetailCorrectTypeEnum.INTACT.getValue());
                    }
                }
            }
        } else {
            // With condA false and the previous balance missing, the record is always
            // LOST_LST_BALANCE. That is the one result for which mergeMissingRecord creates new
            // documents.
            if (3 == lstBalanceType) {
                resultType = DetailCorrectTypeEnum.LOST_LST_BALANCE;
                tipList.add(DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue());
                checkAddTip(tipList, condC, DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue());
                checkAddTip(tipList, condD, DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
            } else {
                if (!condC) {
                    // 昨日余额已存在，但当日期初与期末余额不存在
                    resultType = DetailCorrectTypeEnum.LOST_CUR_BALANCE;
                    tipList.add(DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue());
                    checkAddTip(tipList, condD, DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
                } else {
                    if (!condD) {
                        // 昨日余额已存在，期初及期末余额存在，但下载银行交易明细（或历史交易明细）不存在
                        resultType = DetailCorrectTypeEnum.LOST_TRADE_DETAIL;
                        tipList.add(DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
                    } else {
                        // 已存在昨日余额、期初与期末余额、交易明细，但当日交易明细取数时间早于当日余额取数时间
                        resultType = DetailCorrectTypeEnum.LOST_NOT_ENDTIME;
                        tipList.add(DetailCorrectTypeEnum.LOST_NOT_ENDTIME.getValue());
                    }
                }
            }
        }
        return resultType;
    }

    /**
     *
     * 查找需要查找的对账明细
     * */
    public static BigDecimal findNeedTransDetailBalance(Long bankAcct, Long currency, Date bizdate, Map<String, Object> detailParams, Set<String> needFindDetails) {
        BigDecimal balance = null;

        String key = bankAcct + ">" + currency + ">" + DateUtils.formatString(bizdate, "yyyy-MM-dd");
        Date lastDate = DateUtils.getNextDay(bizdate, -1);

        //更新需要查找的起始时间
        Date needStartDate = (Date) detailParams.get("startdate");
        if (needStartDate == null)
            detailParams.put("startdate", lastDate);
        else if (lastDate.before(needStartDate)) {
            detailParams.put("startdate", lastDate);
        }

        //更新需要查找的终止时间
        Date needEndDate = (Date) detailParams.get("enddate");
        if (needEndDate == null)
            detailParams.put("enddate", bizdate);
        else if (bizdate.after(needEndDate)) {
            detailParams.put("enddate", bizdate);
        }

        // The ids set stays in detailParams after creation, so later calls add to that same set.
        Set<Long> ids = (Set<Long>) detailParams.get("ids");
        if (ids == null) {
            Set<Long> temp = new HashSet<>();
            temp.add(bankAcct);
            detailParams.put("ids", temp);
        } else
            ids.add(bankAcct);

        needFindDetails.add(key);

        return balance;
    }

    /**
     * Returns lstbalance + credittotal - debittotal - amount, with nulls counted as zero. For
     * example, 1000 + 300 - 100 - 1200 = 0 means the day reconciles.
     */
    private static BigDecimal getBalance(BigDecimal lstbalance, BigDecimal amount, BigDecimal debittotal, BigDecimal credittotal) {
        lstbalance = lstbalance == null ? BigDecimal.ZERO : lstbalance;
        amount = amount == null ? BigDecimal.ZERO : amount;
        debittotal = debittotal == null ? BigDecimal.ZERO : debittotal;
        credittotal = credittotal == null ? BigDecimal.ZERO : credittotal;
        return lstbalance.add(credittotal).subtract(debittotal).subtract(amount);
    }

    /**
     * Same difference as getBalance, but a missing previous balance means the day cannot
     * reconcile. For example, lstbalance 500 with no amount and no movements gives 500, so the
     * result is false.
     */
    private static boolean conditionA(BigDecimal lstbalance, BigDecimal amount, BigDecimal debittotal, BigDecimal credittotal) {
        if (Objects.isNull(lstbalance)) {
            return false;
        }
        amount = amount == null ? BigDecimal.ZERO : amount;
        debittotal = debittotal == null ? BigDecimal.ZERO : debittotal;
        credittotal = credittotal == null ? BigDecimal.ZERO : credittotal;
        BigDecimal balance = lstbalance.add(credittotal).subtract(debittotal).subtract(amount);
        return balance.compareTo(BigDecimal.ZERO) == 0;
    }

    private static int conditionB(int lstBalanceType) {
        if (1 == lstBalanceType || 2 == lstBalanceType) {
            return 1;
        } else if (3 == lstBalanceType || 4 == lstBalanceType) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * True only when both dates exist and the last modification, after conversion by
     * DateUtils.date2LocalDate, is strictly after the balance date.
     */
    private static boolean conditionC(Date balanceDate, Date lastModifyDate) {
        return Objects.nonNull(balanceDate) && Objects.nonNull(lastModifyDate) &&
                DateUtils.date2LocalDate(lastModifyDate).isAfter(DateUtils.date2LocalDate(balanceDate));
    }

    private static boolean conditionD(Date tradDate, Date lastModifyDate) {
        return Objects.nonNull(tradDate) && Objects.nonNull(lastModifyDate) &&
                DateUtils.date2LocalDate(lastModifyDate).isAfter(DateUtils.date2LocalDate(tradDate));
    }

    /**
     * Fallback used when balances don't reconcile: only checks that a balance amount and a balance
     * row date are present.
     */
    private static boolean isAmountExist(BigDecimal amount, Date balanceDate) {
        return Objects.nonNull(amount) && Objects.nonNull(balanceDate);
    }

    private static boolean isTransDetailExist(int count) {
        return count > 0;
    }

    private static void checkAddTip(List<String> tipList, boolean check, String tip) {
        if (!check) {
            tipList.add(tip);
        }
    }

    /**
     * Prefers checkKey's value and returns optionKey's value only when the first is null.
     */
    private static Object getRowValue(Row row, String checkKey, String optionKey) {
        return null == row.get(checkKey) ? row.get(optionKey) : row.get(checkKey);
    }

    /**
     * Queries the bank for bizDate's balance for all given accounts in one batch and converts the
     * results into operation error infos.
     */
    private static List<OperateErrorInfo> repairTodayBalance(DynamicObject currency, List<Long> acctIds, Date bizDate) {
        BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, bizDate, bizDate, acctIds);
        List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
        return ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
    }

    /**
     * Same as repairTodayBalance, but the query range starts at DateUtils.getLastDay(bizDate, 1)
     * so that the earlier balance is fetched as well.
     */
    private static List<OperateErrorInfo> repairYesterdayBalance(DynamicObject currency, List<Long> acctIds, Date bizDate) {
        BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, DateUtils.getLastDay(bizDate, 1), bizDate, acctIds);
        List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
        return ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
    }

    /**
     * Keeps only the accounts whose AccountPredictDateResult has isPermit() false, and returns no
     * errors when none remain. The rest are downloaded from the bank for bizDate.
     */
    private static List<OperateErrorInfo> downloadDetail(DynamicObject currency, List<Long> acctIds, Date bizDate) {
        List<AccountPredictDateResult> predictResult = AccountBankHelper.computerByIds(BankFuncEnum.QUERY.getValue(), acctIds, bizDate, bizDate);
        List<Long> realAcctIds = predictResult.stream().filter(t -> !t.isPermit()).map(AccountPredictDateResult::getAccountId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(realAcctIds)) {
            return Collections.emptyList();
        }
        DetailQueryParam detailQueryParam = new DetailQueryParam(currency, bizDate, bizDate, realAcctIds, false);
        detailQueryParam.setDownloadFromBank(true);
        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam).downTransDetails();
        return ErrorInfoHelper.convertErrorInfos(results);
    }

    /**
     * Handles one account at a time. Returns null when the prediction's isPermit() is true or the
     * download reports no error message, and otherwise returns an error keyed by the account id.
     */
    private static OperateErrorInfo downloadElecReceipt(DynamicObject accountBank, Date bizDate, DynamicObject currency) {
        AccountPredictDateResult predict = AccountBankHelper.computerById(BankFuncEnum.RECEIPT.getValue(), accountBank.getLong("id"), bizDate, bizDate);
        if (predict.isPermit()) {
            return null;
        }
        ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, bizDate, bizDate);
        ElecReceiptResult elecReceiptResult = new EBReceiptQueryService(receiptQueryParam).downReceipt();
        if (elecReceiptResult != null && EmptyUtil.isNotBlank(elecReceiptResult.getErrMsg())) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(elecReceiptResult.getErrMsg());
            operateErrorInfo.setPkValue(accountBank.getLong("id"));
            return operateErrorInfo;
        }

        return null;
    }

    /**
     * 修复
     * */
    public static List<OperateErrorInfo> repairMissingRecord(DynamicObject[] dataEntities) {
        // Codes are wrapped in commas so that matching is on whole codes. With codes "X" and "XY",
        // ",XY," does not contain ",X,".
        String curWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue(), ",");
        String lstWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue(), ",");
        String tradWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue(), ",");
        String entWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_NOT_ENDTIME.getValue(), ",");
        String detailWrap = StringUtils.wrap(DetailCorrectTypeEnum.DETAIL_LOST.getValue(), ",");
        String detailMatchWrap = StringUtils.wrap(DetailCorrectTypeEnum.DETAIL_NOT_MATCH.getValue(), ",");
        String elecWrap = StringUtils.wrap(DetailCorrectTypeEnum.ELEC_LOST.getValue(), ",");


        List<OperateErrorInfo> errorInfoList = new ArrayList<>(dataEntities.length);

        Predicate<DynamicObject> ybPre = data -> StringUtils.contains(StringUtils.wrap(data.getString("correcttype"), ","), lstWrap);
        Predicate<DynamicObject> tbPre = data -> StringUtils.contains(StringUtils.wrap(data.getString("correcttype"), ","), curWrap);
        // Detail download is triggered by any of three codes: missing trade detail, not updated
        // after day end, or detail lost.
        Predicate<DynamicObject> dePre = data -> StringUtils.containsAny(StringUtils.wrap(data.getString("correcttype"), ","), tradWrap, entWrap, detailWrap);
        // Receipt repair applies only to "E" entities that carry a detail or receipt correction
        // code.
        Predicate<DynamicObject> elPre = data -> "E".equals(data.getString("checktype"))
                && StringUtils.containsAny(StringUtils.wrap(data.getString("correcttype"), ","), detailWrap, detailMatchWrap, elecWrap);


        Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>> ybFun = p -> repairYesterdayBalance(p.getLeft(), p.getMiddle(), p.getRight());
        Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>> tbFun = p -> repairTodayBalance(p.getLeft(), p.getMiddle(), p.getRight());
        Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>> deFun = p -> downloadDetail(p.getLeft(), p.getMiddle(), p.getRight());

        // Takes one group that shares a date and currency, uses its first entity for the currency
        // and date, sends all of the group's account ids in one repair call, and appends the
        // returned errors to errorInfoList.
        BiConsumer<List<DynamicObject>, Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>>> collectFun = (t, fun) -> {
            DynamicObject one = t.get(0);
            List<Long> acctIds = t.stream().map(p -> p.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toList());
            DynamicObject currency = one.getDynamicObject("currency");
            Date bizDate = one.getDate("bizdate");
            logger.info("repair currency {} bizDate {} acctIds {}", currency.getString("name"), DateUtils.formatString(bizDate, "yyyy-MM-dd"), acctIds.size());
            Triple<DynamicObject, List<Long>, Date> param =Triple.of(currency, acctIds, one.getDate("bizdate"));
            errorInfoList.addAll(fun.apply(param));
        };

        // The group key is the date text followed by the currency primary key, so each group holds
        // one date and one currency.
        Function<DynamicObject, String> groupClassFun = t -> DateUtils.formatString(t.getDate("bizdate"), "yyyy-MM-dd") + t.getDynamicObject("currency").getPkValue();
        List<DynamicObject> entityList = Arrays.stream(dataEntities).filter(t -> Objects.nonNull(t.getDate("bizdate"))
                && Objects.nonNull(t.getDynamicObject("currency"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityList)) {
            logger.info("not fund entityList");
            return errorInfoList;
        } else {
            // trynum is incremented and saved before any repair runs, so an attempt is counted
            // even if a later bank call fails.
            entityList.forEach(t -> t.set("trynum", t.getInt("trynum") + 1));
            // From here on only the filtered entities are used, including for the recheck at the
            // end.
            dataEntities = entityList.toArray(new DynamicObject[0]);
            logger.info("save dataList size {}", dataEntities.length);
            TmcDataServiceHelper.save(dataEntities);
        }

        // 上日余额
        entityList.stream().filter(ybPre).collect(Collectors.groupingBy(groupClassFun)).values().forEach(t -> collectFun.accept(t, ybFun));
        // 今日余额
        entityList.stream().filter(tbPre).collect(Collectors.groupingBy(groupClassFun)).values().forEach(t -> collectFun.accept(t, tbFun));
        // 对账明细
        entityList.stream().filter(dePre).collect(Collectors.groupingBy(groupClassFun)).values().forEach(t -> collectFun.accept(t, deFun));
        // 电子回单
        List<DynamicObject> elecList = entityList.stream().filter(elPre).collect(Collectors.toList());
        // Receipts are downloaded per entity, not per group, because downloadElecReceipt takes a
        // single account.
        errorInfoList.addAll(processRepairReceipt(elecList));

        logger.info("process dataList size {}", dataEntities.length);
        // The recheck runs after all repairs. For "B" entities it goes back through
        // processBankCheck, which updates their missing-record documents with the new results.
        processDataEntityByType(dataEntities);

        return errorInfoList;
    }

    private static List<OperateErrorInfo> processRepairReceipt(List<DynamicObject> receiptList) {
        if (CollectionUtils.isEmpty(receiptList)) {
            return Collections.emptyList();
        }
        List<OperateErrorInfo> resList = new ArrayList<>(receiptList.size());
        for (DynamicObject data : receiptList) {
            // Only failed downloads return an error info, so successful ones add nothing to the
            // list.
            OperateErrorInfo operateErrorInfo = downloadElecReceipt(data.getDynamicObject("accountbank"), data.getDate("bizdate"), data.getDynamicObject("currency"));
            if (Objects.nonNull(operateErrorInfo)) {
                resList.add(operateErrorInfo);
            }
        }
        return resList;
    }

    /**
     * Rebuilds checkresultdesc from the stored correction codes, joining their names with ",",
     * while the check itself joins them with ";". An empty correcttype gives an empty description.
     */
    public static void setLangCheckDesc(DynamicObjectCollection list){
        for (DynamicObject obj:list) {
            String correctType=obj.getString("correcttype");
            String descLang= Arrays.stream(StringUtils.split(correctType,",")).map(DetailCorrectTypeEnum::getName).collect(Collectors.joining(","));
            obj.set("checkresultdesc",descLang);
        }
    }
}
