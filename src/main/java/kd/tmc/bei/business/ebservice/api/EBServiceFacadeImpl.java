/*
 * The bank-enterprise service facade: each call builds its request from the accounts, bills or
 * parameter object, sends it to the bank gateway through the framework's driver, and turns the
 * reply into the result bean and the module's own rows (balances, receipts, statements,
 * reconciliation records, the pay states of bank payment bills). Detail downloads go through
 * DetailQueryService, payments through BankPayRequestDataSource and SyncStatusInfoFactory, account
 * syncs through BankAcctSyncRequestBuilder. A failed call leaves its message on the result.
 */
package kd.tmc.bei.business.ebservice.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.SyncStatusInfoFactory;
import kd.tmc.bei.business.ebservice.request.BankAcctSyncRequestBuilder;
import kd.tmc.bei.business.ebservice.request.DownTransDetailBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.bei.business.ebservice.service.detail.DetailQueryService;
import kd.tmc.bei.business.helper.BankPayQueryExtHelper;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.EBServiceExecutor;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * Keeps no fields; the state of each request lives in its own BankCall and in local variables.
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {

    /**
     * Pays each batch (bills grouped by batchseqid) and writes the bank's states onto the bills;
     * the bills of a batch the bank refused keep their state and carry the message.
     */
    @Override
    public List<SyncStatusInfo> pay(List<DynamicObject> bankPayBills, boolean melt) {
        List<SyncStatusInfo> infos = new ArrayList<>(bankPayBills.size());
        // Batches keep the order in which they are first seen. For example, bills A (batch B1), B
        // (no batch, pk 7) and C (batch B1) give B1:[A,C] and 7:[B].
        for (Map.Entry<String, List<DynamicObject>> batch : batches(bankPayBills).entrySet()) {
            IEBRequestDataSource source = new BankPayRequestDataSource(batch.getKey(), batch.getValue());
            Map<String, Object> body = payBody(source, melt);
            // Only pay sends the details; queryPay sends the bill ids as detailSeqIDs instead.
            body.put("details", source.getPayDetail());
            // The log names, for every batch, the entity of the first bill of the whole list, and
            // uses the batch seq id as its bill number.
            BankCall call = call("pay", source.getCurrency(), body, entityName(bankPayBills), source.getBatchSeqId());
            // The bank's states are written onto the bills and saved before their status records
            // are built from them.
            applyPayStates(batch.getValue(), call);
            List<SyncStatusInfo> batchInfos = SyncStatusInfoFactory.createSyncStatusInfo(entityName(bankPayBills), batch.getValue());
            // A refused request marks every record of the batch ERROR. When the request is
            // accepted, the codes stay as createSyncStatusInfo set them.
            if (call.errMsg != null) {
                batchInfos.forEach(info -> info.setStatusCode(EBResultStatusCode.ERROR));
            }
            infos.addAll(batchInfos);
        }
        return infos;
    }

    /**
     * Asks the bank for the states of each batch's payments and writes them onto the bills.
     */
    @Override
    public List<EBResult> queryPay(List<DynamicObject> bankPayBills, boolean melt) {
        List<EBResult> results = new ArrayList<>(bankPayBills.size());
        for (Map.Entry<String, List<DynamicObject>> batch : batches(bankPayBills).entrySet()) {
            IEBRequestDataSource source = new BankPayRequestDataSource(batch.getKey(), batch.getValue());
            Map<String, Object> body = payBody(source, melt);
            List<String> detailSeqIds = new ArrayList<>(batch.getValue().size());
            // The bank reports each payment under its detailSeqID, which is the bill's pk as a
            // string; applyPayStates matches on the same key.
            batch.getValue().forEach(bill -> detailSeqIds.add(bill.getPkValue().toString()));
            body.put("detailSeqIDs", detailSeqIds);
            BankCall call = call("queryPay", source.getCurrency(), body, entityName(bankPayBills), source.getBatchSeqId());
            applyPayStates(batch.getValue(), call);
            // One result per batch; its data is the reply's details array, or null when no reply
            // was parsed.
            results.add(call.toEBResult(call.reply == null ? null : call.reply.get("details")));
        }
        return results;
    }

    /**
     * Changes pay states by hand at the bank: the bills in successIds to success, the bills keyed
     * in errorInfoMap to failure with their messages; other bills are left alone.
     */
    @Override
    public List<EBResult> updateStatus(DynamicObject[] bankAcctIds, List<Long> successIds, Map<Long, Map<Long, String>> errorInfoMap) {
        List<EBResult> results = new ArrayList<>(bankAcctIds.length);
        for (DynamicObject bill : bankAcctIds) {
            Long id = bill.getLong("id");
            // successIds is checked first, so an id found both there and in errorInfoMap is set to
            // success. Ids found in neither are skipped and get no result.
            String status = successIds != null && successIds.contains(id) ? BeBillStatusEnum.TS.getValue()
                    : errorInfoMap != null && errorInfoMap.containsKey(id) ? BeBillStatusEnum.TF.getValue() : null;
            if (status == null) {
                continue;
            }
            BankPayRequestDataSource source = new BankPayRequestDataSource(bill);
            // One call per bill, whose update body maps only this bill's id to its new state; the
            // log uses the billno.
            BankCall call = call("updatePayStatus", source.getCurrency(), source.getUpdateBody(Collections.singletonMap(id, status)),
                    bill.getDataEntityType().getName(), bill.getString("billno"));
            // The bill is changed and saved only when the bank accepts the call. A refused call
            // leaves the bill as it was but still adds an ERROR result.
            if (call.errMsg == null) {
                bill.set(statusField(bill), status);
                // A failure joins the values of the bill's inner map with ";", so {1:"no funds",
                // 2:"closed"} gives "no funds;closed". A success takes the reply's message.
                bill.set("bankreturnmsg", BeBillStatusEnum.TF.getValue().equals(status)
                        ? String.join(";", errorInfoMap.get(id).values()) : call.reply.getString("message"));
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
            results.add(call.toEBResult(id));
        }
        return results;
    }

    /**
     * Refreshes the bills' states from the bank and returns them as status records for their
     * source bills.
     */
    @Override
    public List<SyncStatusInfo> sync(String entityType, List<Long> pkIds) {
        // The bills are loaded fresh by entity type, so queryPay works on the current rows.
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(pkIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityType)));
        // queryPay's results are dropped; the states reach the status records only through the
        // bills it updates and saves.
        if (!bills.isEmpty()) {
            queryPay(bills, false);
        }
        return SyncStatusInfoFactory.createSyncStatusInfo(entityType, bills);
    }

    @Override
    public TransDetailResult downTransDetails(DetailQueryInfo param, DynamicObject... bankAcctIds) {
        // Each page call is a fresh attempt: a page that failed before (a timeout) does not end the next.
        param.setSuccess(true);
        // The page loop in EBDetailQueryService reads isSuccess and isLastPage from this same
        // DetailQueryInfo, so each page's outcome has to stay on param.
        return EBServiceExecutor.execute(new DetailQueryService(param));
    }

    /**
     * Saves each balance the bank returns as the account's bei_bankbalance row of that day.
     */
    @Override
    public BalanceResult queryBatchBalance(BalanceQueryInfo param, DynamicObject... bankAcctIds) {
        // EBBalanceQueryService sets a one-element list; otherwise the number of the param's
        // single account is used.
        List<String> accNos = param.getBankAccts() != null ? param.getBankAccts()
                : Collections.singletonList(param.getBankAcct().getString("bankaccountnumber"));
        String currency = param.getCurrency().getString("number");
        // The range is sent as yyyyMMdd strings of the parameter's begin and end dates.
        Map<String, Object> body = range(param.getParam().getBeginDate(), param.getParam().getEndDate());
        body.put("accNos", accNos);
        body.put("swiftCodes", param.getSwiftCode());
        body.put("currency", currency);
        body.put("bankVersion", param.getBankVersion());
        // The log's bill number joins the account numbers with commas, so ["6222","6223"] gives
        // "6222,6223".
        BankCall call = call("queryBalance", currency, body, "bei_bankbalance", String.join(",", accNos));
        BalanceResult result = new BalanceResult();
        result.setErrMsg(call.errMsg);
        if (call.errMsg == null) {
            // Keyed by "date": save finds an existing row by account, currency and bizdate.
            // Downloading the same day again overwrites that row's amounts instead of adding a
            // row.
            save(call.reply.getJSONArray("balances"), "bei_bankbalance", "date", (row, balance) -> {
                row.set("amount", balance.getBigDecimal("balance"));
                row.set("lstbalance", balance.getBigDecimal("lstBalance"));
                row.set("datasource", DataSourceEnum.FROMBANK.getValue());
            });
        }
        // The result carries only the error message; the balances are saved, not returned.
        return result;
    }

    /**
     * Saves each receipt the bank returns as a bei_elecreceipt row, and marks the transaction
     * detail it belongs to as matched with it.
     */
    @Override
    public ElecReceiptResult downReceipt(ReceiptQueryParam param, DynamicObject... bankAcctIds) {
        // This overload builds the range, accNo and currency itself, and logs under the bizType as
        // entity name.
        BankCall call = call("downReceipt", param.getAccountBank(), param.getCurrency(), param.getBeginDate(), param.getEndDate());
        ElecReceiptResult result = new ElecReceiptResult();
        result.setErrMsg(call.errMsg);
        if (call.errMsg == null) {
            List<DynamicObject> details = new ArrayList<>(8);
            // Keyed by receiptNo, which save lowercases to the receiptno field, so a receipt
            // downloaded again updates its row.
            save(call.reply.getJSONArray("receipts"), "bei_elecreceipt", "receiptNo", (row, receipt) -> {
                row.set("amount", receipt.getBigDecimal("amount"));
                row.set("detailid", receipt.getString("detailId"));
                row.set("oppunit", receipt.getString("oppAccName"));
                row.set("description", receipt.getString("explanation"));
                // The detail is looked up by the bank's detail id within the same account.
                // accountbank_id can be read here because save sets accountbank before it calls
                // fill.
                DynamicObject detail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id", new QFilter[]{
                        new QFilter("detailid", "=", receipt.getString("detailId")), new QFilter("accountbank", "=", row.get("accountbank_id"))});
                if (detail != null) {
                    // queryOne returns only the id, so the detail is loaded with just the fields
                    // written below.
                    detail = BusinessDataServiceHelper.loadSingle(detail.getLong("id"), "bei_transdetail_cas", "id,receiptno,ismatchereceipt");
                    detail.set("receiptno", receipt.getString("receiptNo"));
                    detail.set("ismatchereceipt", true);
                    details.add(detail);
                }
            });
            // All matched details are saved in one batch after the receipts themselves are saved.
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        return result;
    }

    @Override
    public EBGetLoginListResult getBankLoginList(DynamicObject bankAcctId) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("accNo", bankAcctId.getString("bankaccountnumber"));
        BankCall call = call("getLoginList", null, body, "bd_accountbanks", bankAcctId.getString("bankaccountnumber"));
        // On failure the login list is empty; on success the reply's loginIds are turned into
        // strings.
        return call.errMsg != null ? new EBGetLoginListResult(EBResultStatusCode.ERROR, call.errMsg, Collections.emptyList())
                : new EBGetLoginListResult(EBResultStatusCode.SUCCESS, null, call.reply.getJSONArray("loginIds").toJavaList(String.class));
    }

    @Override
    public EBResult syncBankAcct(DynamicObject bankAcctId, boolean delete) {
        // The log's bill number is the account number here, and the number of accounts (for
        // example "3") in syncBankAccts.
        return syncAccounts(new BankAcctSyncRequestBuilder(bankAcctId, delete), bankAcctId.getString("bankaccountnumber"));
    }

    @Override
    public EBResult syncBankAccts(List<DynamicObject> bankAcctId, boolean delete) {
        return syncAccounts(new BankAcctSyncRequestBuilder(bankAcctId, delete), String.valueOf(bankAcctId.size()));
    }

    @Override
    public ElecBalanceResult queryElecBalance(ElecBalanceQueryParam param) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("accNo", param.getBankAcct().getString("bankaccountnumber"));
        // The account number put in the body is reused as the log's bill number; the reply's data
        // is read from its accounts array.
        return elecBalance(call("queryElecBalance", null, body, "bd_accountbanks", (String) body.get("accNo")), "accounts");
    }

    @Override
    public ElecBalanceResult matchElecBalance(DynamicObject bankAcctId, Boolean bind) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("accNo", bankAcctId.getString("bankaccountnumber"));
        body.put("bind", bind);
        return elecBalance(call("matchElecBalance", null, body, "bd_accountbanks", (String) body.get("accNo")), "accounts");
    }

    @Override
    public ElecBalanceResult commitBeElecBalanceAcc(BalanceReconciliationParam param) {
        // record sends the account number, the currency number and the period as yyyyMM.
        return reconcile("commitReconciliation", record(param));
    }

    @Override
    public ElecBalanceResult feedBackElecBalanceAcc(UpdateBalanceReconciliationParam param) {
        Map<String, Object> body = record(param);
        // Feedback sends the same fields as a commit, plus the match result.
        body.put("matchResult", param.getMatchResult());
        return reconcile("feedbackReconciliation", body);
    }

    @Override
    public ElecBalanceResult queryElecBalanceAcc(ElecBalanceAccQueryParam param) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("accNos", param.getAccNos());
        body.put("currency", param.getCurrency().getString("number"));
        // Months are sent as yyyyMM strings.
        body.put("startMonth", DateUtils.formatString(param.getStartMonth(), "yyyyMM"));
        body.put("endMonth", DateUtils.formatString(param.getEndMonth(), "yyyyMM"));
        return reconcile("queryReconciliation", body);
    }

    @Override
    public ElecBalanceResult syncElecBalanceAcc(QueryBalanceReconciliationParam param) {
        return reconcile("syncReconciliation", record(param));
    }

    /**
     * Saves each statement the bank returns as a bei_elecstatement row.
     */
    @Override
    public ELecStatementResult downElecStatement(ElecStatementPram param) {
        BankCall call = call("downElecStatement", param.getBankAcct(), param.getCurrency(), param.getBeginDate(), param.getEndDate());
        ELecStatementResult result = new ELecStatementResult();
        result.setErrMsg(call.errMsg);
        if (call.errMsg == null) {
            // Keyed by statementNo (field statementno); a record that carries a date also sets
            // bizdate.
            save(call.reply.getJSONArray("statements"), "bei_elecstatement", "statementNo",
                    (row, statement) -> row.set("balance", statement.getBigDecimal("balance")));
        }
        return result;
    }

    private EBResult syncAccounts(BankAcctSyncRequestBuilder builder, String billNo) {
        // Account syncs use BankAcctSyncRequestBuilder directly instead of the header and body
        // that call builds.
        BankCall call = new BankCall(builder, "bd_accountbanks", billNo);
        EBServiceExecutor.execute(call);
        // The data is the reply's count, or null when no reply was parsed.
        return call.toEBResult(call.reply == null ? null : call.reply.get("count"));
    }

    private static Map<String, List<DynamicObject>> batches(List<DynamicObject> bills) {
        Map<String, List<DynamicObject>> batches = new LinkedHashMap<>(4);
        for (DynamicObject bill : bills) {
            String batchSeqId = bill.getString("batchseqid");
            // A bill without a batch seq id forms a batch of its own, keyed by its pk.
            batches.computeIfAbsent(EmptyUtil.isEmpty(batchSeqId) ? bill.getPkValue().toString() : batchSeqId,
                    k -> new ArrayList<>(4)).add(bill);
        }
        return batches;
    }

    private static Map<String, Object> payBody(IEBRequestDataSource source, boolean melt) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("batchSeqID", source.getBatchSeqId());
        body.put("batchBizNo", source.getBatchBizNo());
        body.put("accNo", source.getAcctNo());
        body.put("currency", source.getCurrency());
        body.put("melt", melt);
        return body;
    }

    private static String entityName(List<DynamicObject> bills) {
        // With an empty list this gives null; otherwise the first bill's entity stands for all
        // bills.
        return bills.isEmpty() ? null : bills.get(0).getDataEntityType().getName();
    }

    private static String statusField(DynamicObject bill) {
        // Bills whose entity has a bankpaystate field get that field, others paystate;
        // updateStatus and applyPayStates both choose the field this way.
        return bill.containsProperty("bankpaystate") ? "bankpaystate" : "paystate";
    }

    /**
     * Writes the state, message, bank sequence, pay time and the extension fields of each payment
     * the bank reported onto its bill and the bill's entries, then saves the bills. A refused
     * request only leaves its message.
     */
    private static void applyPayStates(List<DynamicObject> bills, BankCall call) {
        Map<String, JSONObject> states = new HashMap<>(bills.size());
        // On a refused call the map stays empty, so every bill takes the message-only branch
        // below.
        if (call.errMsg == null) {
            // Entries are keyed by detailSeqID; a later entry with the same id replaces an earlier
            // one.
            call.reply.getJSONArray("details").forEach(d -> states.put(((JSONObject) d).getString("detailSeqID"), (JSONObject) d));
        }
        Map<String, String> extFields = BankPayQueryExtHelper.getPayQueryResultExtFields();
        for (DynamicObject bill : bills) {
            JSONObject state = states.get(bill.getPkValue().toString());
            // A bill with no entry, or with an entry lacking a status, keeps its state. Its
            // message becomes the call's error, else the entry's msg, else null, so a bill missing
            // from an accepted reply loses its old message.
            if (state == null || state.getString("status") == null) {
                bill.set("bankreturnmsg", call.errMsg != null ? call.errMsg : state == null ? null : state.getString("msg"));
                continue;
            }
            bill.set(statusField(bill), state.getString("status"));
            bill.set("bankreturnmsg", state.getString("msg"));
            bill.set("statementrefno", state.getString("bankDetailSeqId"));
            // Pay time is set only on success, parsed from payDate as yyyyMMdd; other states leave
            // the bill's pay time as it was.
            if (BeBillStatusEnum.TS.getValue().equals(state.getString("status"))) {
                bill.set("paytime", DateUtils.stringToDate(state.getString("payDate"), "yyyyMMdd"));
            }
            // An entity without entrys uses an empty collection, so the loop does nothing.
            for (DynamicObject entry : bill.containsProperty("entrys") ? bill.getDynamicObjectCollection("entrys") : new DynamicObjectCollection()) {
                entry.set("status", state.getString("status"));
                entry.set("bankreturnmsg", state.getString("msg"));
                entry.set("bankcheckflag", state.getString("bankDetailSeqId"));
                // Entries copy the bill's pay time, which must already be set above.
                entry.set("paytime", bill.getDate("paytime"));
            }
            // The map runs from a reserved key to a bill field. For example,
            // {"reversed1":"remark"} sets remark to the reply's reversed1; blank field names and
            // fields the bill lacks are skipped.
            extFields.forEach((reversed, field) -> {
                if (EmptyUtil.isNoEmpty(field) && bill.containsProperty(field)) {
                    bill.set(field, state.getString(reversed));
                }
            });
        }
        // Every bill is saved, including those that got only a message.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    private static Map<String, Object> range(Date begin, Date end) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("beginDate", DateUtils.formatString(begin, "yyyyMMdd"));
        body.put("endDate", DateUtils.formatString(end, "yyyyMMdd"));
        return body;
    }

    /**
     * The log's entity name is the bizType, and its bill number is the account number.
     */
    private static BankCall call(String bizType, DynamicObject bankAcct, DynamicObject currency, Date begin, Date end) {
        Map<String, Object> body = range(begin, end);
        body.put("accNo", bankAcct.getString("bankaccountnumber"));
        body.put("currency", currency.getString("number"));
        return call(bizType, currency.getString("number"), body, bizType, bankAcct.getString("bankaccountnumber"));
    }

    private static BankCall call(String bizType, String currency, Object body, String entityName, String billNo) {
        EBRequest request = new EBRequest();
        // Every call type uses the header built by DownTransDetailBuilder; currency is null for
        // the login and electronic balance calls.
        request.setHeader(DownTransDetailBuilder.buildHeader(bizType, currency));
        request.setBody(body);
        // The builder only hands back the request already prepared.
        BankCall call = new BankCall(() -> request, entityName, billNo);
        // The driver fills reply through handleResultBody and errMsg through rollback or
        // handleEBException. Callers treat a null errMsg as success and then read reply.
        EBServiceExecutor.execute(call);
        return call;
    }

    /**
     * Saves each record the bank returned as the row of the entity for its account, currency and
     * key (a day, a receipt or statement number); fill sets the rest.
     */
    private static void save(JSONArray records, String entity, String key, BiConsumer<DynamicObject, JSONObject> fill) {
        List<DynamicObject> rows = new ArrayList<>(records.size());
        for (Object item : records) {
            JSONObject record = (JSONObject) item;
            // The account is found by its number, and its company is loaded for the row. Records
            // whose account or currency is unknown here are skipped.
            DynamicObject acct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company",
                    new QFilter[]{new QFilter("bankaccountnumber", "=", record.getString("accNo"))});
            DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id",
                    new QFilter[]{new QFilter("number", "=", record.getString("currency"))});
            if (acct == null || currency == null) {
                continue;
            }
            // "date" is parsed as yyyyMMdd into bizdate and "period" as yyyyMM; any other key is
            // stored as a string in its lowercased field, so "receiptNo" becomes receiptno.
            boolean byDate = "date".equals(key) || "period".equals(key);
            String field = "date".equals(key) ? "bizdate" : key.toLowerCase();
            Object value = byDate ? DateUtils.stringToDate(record.getString(key), "date".equals(key) ? "yyyyMMdd" : "yyyyMM") : record.getString(key);
            DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("accountbank", "=", acct.getPkValue()),
                    new QFilter("currency", "=", currency.getPkValue()), new QFilter(field, "=", value)});
            // An existing row is loaded in full and overwritten; otherwise a new row is made.
            DynamicObject row = found == null ? BusinessDataServiceHelper.newDynamicObject(entity)
                    : BusinessDataServiceHelper.loadSingle(found.getLong("id"), entity);
            row.set("company", acct.get("company"));
            row.set("accountbank", acct.getPkValue());
            row.set("currency", currency.getPkValue());
            row.set(field, value);
            // Receipt and statement rows take bizdate from the record's date; for balance rows the
            // key is itself bizdate.
            if (!byDate && record.containsKey("date")) {
                row.set("bizdate", DateUtils.stringToDate(record.getString("date"), "yyyyMMdd"));
            }
            // fill runs last, so it can read the fields set above; downReceipt reads
            // accountbank_id.
            row.set("modifytime", DateUtils.getCurrentTime());
            fill.accept(row, record);
            rows.add(row);
        }
        // All rows are saved in a single call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static Map<String, Object> record(BalanceReconciliationParam param) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("accNo", param.getBankAcct().getString("bankaccountnumber"));
        body.put("currency", param.getCurrency().getString("number"));
        body.put("period", DateUtils.formatString(param.getPeriod(), "yyyyMM"));
        return body;
    }

    /**
     * Sends a reconciliation call and saves the records the bank returns as
     * bei_elecbalancestate_acc rows with their bank state and match result.
     */
    private static ElecBalanceResult reconcile(String bizType, Map<String, Object> body) {
        BankCall call = call(bizType, (String) body.get("currency"), body, "bei_elecbalancestate_acc", String.valueOf(body.get("accNo")));
        if (call.errMsg == null) {
            // Keyed by period, parsed from each record as yyyyMM.
            save(call.reply.getJSONArray("records"), "bei_elecbalancestate_acc", "period", (row, record) -> {
                row.set("billtype", "bei_elecbalancestate_acc");
                row.set("balance", record.getBigDecimal("balance"));
                row.set("bankstatus", record.getString("status"));
                row.set("matchresult", record.getString("matchResult"));
            });
        }
        // The returned data is the same records array, read from the reply.
        return elecBalance(call, "records");
    }

    private static ElecBalanceResult elecBalance(BankCall call, String key) {
        ElecBalanceResult result = new ElecBalanceResult();
        result.setErrMsg(call.errMsg);
        if (call.errMsg == null) {
            List<Map<String, Object>> data = new ArrayList<>(4);
            // Each element is a JSONObject, which is a Map<String, Object>.
            call.reply.getJSONArray(key).forEach(item -> data.add((JSONObject) item));
            result.setData(data);
        }
        return result;
    }

    /**
     * One bank call through the framework's driver: the reply's body, or the error message.
     */
    private static class BankCall implements IEBService<JSONObject> {
        private final IEBRequestBuilder builder;
        private final String entityName;
        private final String billNo;
        private JSONObject reply;
        /**
         * Stays null unless the driver reports a failure; every caller takes null as success.
         */
        private String errMsg;

        BankCall(IEBRequestBuilder builder, String entityName, String billNo) {
            this.builder = builder;
            this.entityName = entityName;
            this.billNo = billNo;
        }

        EBResult toEBResult(Object data) {
            return new EBResult(errMsg == null ? EBResultStatusCode.SUCCESS : EBResultStatusCode.ERROR, errMsg, data);
        }

        @Override
        public boolean validate() {
            // Always passes, and beforeRequest does nothing, so every request is sent as built.
            return true;
        }

        @Override
        public void beforeRequest() {
        }

        @Override
        public void rollback(String errMsg, Exception e) {
            // Both failure callbacks only keep the message; the exception is not kept.
            this.errMsg = errMsg;
        }

        @Override
        public void handleEBException(String resultBody, String errMsg, Exception e) {
            this.errMsg = errMsg;
        }

        @Override
        public void handleResultBody(String result) {
            // The reply is the whole result body parsed as one JSON object.
            reply = JSON.parseObject(result);
        }

        @Override
        public IEBRequestBuilder getRequestBuilder() {
            return builder;
        }

        @Override
        public BankLogInfo getBankLogInfo() {
            // The log carries the entity name and bill number given at construction.
            BankLogInfo log = new BankLogInfo();
            log.setEntityName(entityName);
            log.setBillNo(billNo);
            return log;
        }

        @Override
        public JSONObject getEBResult() {
            return reply;
        }
    }
}
