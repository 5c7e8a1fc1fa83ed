/*
 * Static helpers for manual write-off of transaction details against receipt and payment bills. A
 * static block registers one WriteOffInvokeConfig per invoke type and a select list per bill type,
 * which getInvokeConfig and getRecPayBillList look up by key. The batch methods work as a chain:
 * getBatchTransList and getBatchBillMap read batch links from bei_transbill_wflk, getAllBatchMap
 * and getRecPayBillList load the linked rows by id, and makeBatchParam pairs those rows into
 * AutoMatchInfoParam entries. showDetailWriteOffForm opens cas_manualwriteoff with the list's
 * selected ids and source bill type.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.writeoff.WriteOffInvokeConfig;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 人工销账 工具
 *
 */
public class DetailManualWriteOffHelper {

    /**
     * 操作参数配置
     */
    private static final Map<String, WriteOffInvokeConfig> WRITE_OFF_CONFIG = new HashMap<>(16);

    /**
     * 收付款单 金额字段
     */
    private static final Map<String, String> REC_PAY_AMT;

    static {
        // Each invoke type is stored under its own name together with four property names for
        // cloud, app, service and method; getInvokeConfig only knows the six keys registered here.
        WRITE_OFF_CONFIG.put("verify", new WriteOffInvokeConfig("verify",
                "wfvcloud", "wfvappid", "wfvservicename", "wfvmethodname"));
        WRITE_OFF_CONFIG.put("campOn", new WriteOffInvokeConfig("campOn",
                "wfocloud", "wfoappid", "wfoservicename", "wfomethodname"));
        WRITE_OFF_CONFIG.put("unCampOn", new WriteOffInvokeConfig("unCampOn",
                "cwfocloud", "cwfoappid", "cwfoservicename", "cwfomethodname"));
        WRITE_OFF_CONFIG.put("process", new WriteOffInvokeConfig("process",
                "wfcloud", "wfappid", "wfservicename", "wfmethodname"));
        WRITE_OFF_CONFIG.put("cancelVerify", new WriteOffInvokeConfig("cancelVerify",
                "cwfvcloud", "cwfvappid", "cwfvservicename", "cwfvmethodname"));
        WRITE_OFF_CONFIG.put("cancel", new WriteOffInvokeConfig("cancel",
                "cwfcloud", "cwfappid", "cwfservicename", "cwfmethodname"));

        // Both select lists alias the bill's actual amount field to amt, so makeBatchParam can
        // read one property name whichever bill type was queried.
        REC_PAY_AMT = new HashMap<>(16);
        REC_PAY_AMT.put("cas_recbill", "id,billno,currency,actrecamt amt");
        REC_PAY_AMT.put("cas_paybill", "id,billno,currency,actpayamt amt");
    }

    /**
     * 列表打开人工销账中心
     */
    public static void showDetailWriteOffForm(IFormView view, BillList billList) {
        // Primary keys are cast to Long, so the list must use Long ids; the ids and the list's
        // bill form id travel as custom params to the write-off form.
        List<Long> detailIds = billList.getSelectedRows()
                .stream().map(t -> (Long) t.getPrimaryKeyValue()).collect(Collectors.toList());
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("sourcebill", billList.getBillFormId());
        paramMap.put("billids", detailIds);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_manualwriteoff");
        parameter.getCustomParams().putAll(paramMap);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 获取调用配置
     */
    public static WriteOffInvokeConfig getInvokeConfig(DynamicObject config, String invokeType) {
        // The shared registered entry's copy() result is what receives the data config, so the
        // static entry itself is never passed to setDataConfig.
        WriteOffInvokeConfig invokeConfig = WRITE_OFF_CONFIG.get(invokeType).copy();
        invokeConfig.setDataConfig(config);
        return invokeConfig;
    }

    /**
     * 查询收付款单
     */
    public static DynamicObjectCollection getRecPayBillList(Set<Long> billIds, String billNumber) {
        // Only cas_recbill and cas_paybill have a registered select list here.
        String selectProp = REC_PAY_AMT.get(billNumber);
        return QueryServiceHelper.query(billNumber, selectProp, new QFilter("id", "in", billIds).toArray());
    }

    /**
     * 获取批量销账交易明细
     */
    public static Map<Long, DynamicObject> getAllBatchMap(Map<String, Set<Long>> batchTransIdMap) {
        // Ids from all batches are merged into one set, so a detail linked to several batches is
        // queried once.
        Set<Long> allTransIds = batchTransIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        return QueryServiceHelper.query("bei_transdetail_cas",
                        "id,billno,currency,debitamount,creditamount,bankcheckflag,bizdate",
                        new QFilter("id", "in", allTransIds).toArray())
                .stream().collect(Collectors.toMap(t -> t.getLong("id"), Function.identity(), (p, q) -> p));
    }

    /**
     * 获取批次关联的交易明细
     */
    public static DynamicObjectCollection getBatchTransList(Set<String> batchIds) {
        QFilter batchIdFilter = new QFilter("batchid", "in", batchIds);
        QFilter transTypeFilter = new QFilter("billtype", "=", "bei_transdetail_cas");
        // The billtype filter restricts the result to links whose source is a transaction detail,
        // and each result row carries one billid from the entry rows.
        return QueryServiceHelper.query("bei_transbill_wflk", "batchid,confirmtype,"
                + "entryentity.billid billid", new QFilter[]{batchIdFilter, transTypeFilter});
    }

    /**
     * 获取关联单据
     */
    public static Map<String, Set<Long>> getBatchBillMap(Set<String> batchIds) {
        QFilter batchIdFilter = new QFilter("batchid", "in", batchIds);
        // Rows with recpayid 0 have no linked receipt or payment bill and are dropped before
        // grouping; a batch with only such rows is absent from the result map.
        return QueryServiceHelper.query("bei_transbill_wflk", "batchid,recpayentry.recpayid recpayid",
                        new QFilter[]{batchIdFilter}).stream().filter(t -> 0 != t.getLong("recpayid"))
                .collect(Collectors.groupingBy(t -> t.getString("batchid"),
                        Collectors.mapping(w -> w.getLong("recpayid"), Collectors.toSet())));
    }

    /**
     * 按id取出对应数据
     */
    private static List<DynamicObject> getBatchBill(Map<Long, DynamicObject> billMap, Set<Long> billIds) {
        // Ids with no loaded row are skipped silently, so the result can be shorter than billIds.
        return billIds.stream().map(billMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Builds one batch's params in the batch's own direction: its first selected row decides, a
     * non-zero debit amount giving bei_intelpay with cas_paybill and debitamount, otherwise
     * bei_intelrec with cas_recbill and creditamount. So batches of both directions can be handled
     * in one operation.
     */
    public static List<AutoMatchInfoParam> makeBatchParam(DynamicObject[] selectedRows, String batch, Set<Long> transIds,
                                                          Set<Long> billBatchIds, Map<Long, DynamicObject> transMap) {
        boolean isPay = Arrays.stream(selectedRows).filter(t -> batch.equals(t.getString("writeoffbatch"))).findFirst().get()
                .getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) != 0;
        String transType = isPay ? "bei_intelpay" : "bei_intelrec";
        String billType = isPay ? "cas_paybill" : "cas_recbill";
        String transAmtProp = isPay ? "debitamount" : "creditamount";
        // 获取对应的收付款单信息
        DynamicObjectCollection billList = getRecPayBillList(billBatchIds, billType);
        Map<Long, DynamicObject> billMap = billList.stream().collect(Collectors.toMap(t -> t.getLong("id"), Function.identity(), (p,q)->p));
        return makeBatchParam(transIds, billBatchIds, transMap, transType, billType, billMap, transAmtProp);
    }

    /**
     * 组装批量参数
     */
    public static List<AutoMatchInfoParam> makeBatchParam(Set<Long> transIds, Set<Long> billBatchIds,
                                                          Map<Long, DynamicObject> transMap, String transType,
                                                          String billType, Map<Long, DynamicObject> billMap, String transAmtProp) {
        List<AutoMatchInfoParam> params = new ArrayList<>(10);
        // The side that has several rows supplies currency and amount; e.g. 2 details with 1 bill
        // give 2 params using each detail's currency and transAmtProp amount, while 1 detail with
        // 3 bills gives 3 params using each bill's currency and amt.
        boolean isMulTrans = transIds.size() > 1;
        List<DynamicObject> transBatch = getBatchBill(transMap, transIds);
        List<DynamicObject> billBatch = getBatchBill(billMap, billBatchIds);
        // Builds the full cross product, one param for every detail and bill pair, with 0L and an
        // empty string passed as fixed values.
        for (DynamicObject trans : transBatch) {
            for (DynamicObject bill : billBatch) {
                Long currency = isMulTrans ? trans.getLong("currency") : bill.getLong("currency");
                BigDecimal amt = isMulTrans ? trans.getBigDecimal(transAmtProp) : bill.getBigDecimal("amt");
                params.add(new AutoMatchInfoParam(transType, trans.getString("billno"), trans.getLong("id"),
                        billType, bill.getString("billno"), bill.getLong("id"), 0L, currency, "", amt,
                        trans.getString("bankcheckflag"), trans.getDate("bizdate")));
            }
        }
        return params;
    }
}
