/*
 * Links claim bills to bank transaction detail records (entity bei_transdetail_cas) and removes
 * those links again. Every method loads the detail rows by id, edits their reconciliation entry
 * rows through AutoMatchHelper, sets the link header fields (bill type, bill number, status, way,
 * isreced flag) and saves the whole batch. The multi-bill variants work out confirmed and
 * unconfirmed amounts from the entry rows that remain and pick the status from them. The
 * single-bill variants set the status directly. Each linking call gives all its entry rows one
 * shared operation number, and writeBack, cancelWriteBack and cancelWriteBackBillno save through a
 * handle opened by TX.requiresNew.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 认领单关联流水
 */
public class WriteBackFromClaimService {

    /**
     * 关联认领单，反写流水
     * @param detailIds
     * 流水id集合
     * @param bill
     * 认领单
     */
    public Boolean writeBack(Object[] detailIds, DynamicObject bill) {
        // A null bill returns false before anything is loaded. The caller also gets false when
        // none of the ids load a detail row.
        if(bill == null){
            return false;
        }

        // 认领单 可能多个流水被认领
        DynamicObject[] transdetails = TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(EmptyUtil.isEmpty(transdetails)){
            return false;
        }

        // One id is generated per call, so every entry row written in this batch carries the same
        // operation number.
        String thisOpnumber = DB.genGlobalLongId()+"";
        // All earlier entry rows of each detail are deleted first, so the new link replaces the
        // old ones instead of adding to them.
        for(DynamicObject transdetail : transdetails) {
            // 删除之前的关联单据
            AutoMatchHelper.deleteRecedBillEntry(transdetail);

            transdetail.set("recedbilltype", "recbill");
            transdetail.set("recedbillnumber", bill.getString("billno"));
            transdetail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
            transdetail.set("receredway", ReceredWayEnum.CLAIM.getValue());
            transdetail.set("isreced", "1");

            // 对账金额取值
            BigDecimal amount = BigDecimal.ZERO;
            String matchAmtField = "";
            // A receipt bill (cas_recbill) takes the detail's full credit amount with matching
            // field "rec". Any other bill type takes the full debit amount with "pay".
            if("cas_recbill".equals(bill.getDataEntityType().getName())){
                amount = transdetail.getBigDecimal("creditamount");
                matchAmtField = "rec";
            } else {
                amount = transdetail.getBigDecimal("debitamount");
                matchAmtField = "pay";
            }

            // 设置对账单据分录
            AutoMatchHelper.setRecedBillEntry(transdetail, bill.getDataEntityType().getName(), bill.getString("billno"), bill.getLong("id"), 0L, "", amount, thisOpnumber, matchAmtField);

        }

        // The save runs inside the handle opened by TX.requiresNew. The handle is closed in
        // finally, so it is released even when the save throws.
        TXHandle h = TX.requiresNew();
        try {
            TmcDataServiceHelper.save(transdetails);
        } finally {
            h.close();
        }
        return true;
    }

    /**
     * 多条流水对应多张认领
     * @param sourceBillMap
     */
    public void writeBackTransDetail(Map<Long, List<Map<String, Object>>> sourceBillMap){
        // Each key is a detail id. Its list holds one map per bill, with keys billId,
        // recedbilltype, recedbillnumber and amount.
        if(sourceBillMap == null || sourceBillMap.size() == 0){
            return;
        }
        // Ids that load no row are ignored, because the loop only walks the rows that were
        // actually loaded.
        Set<Long> transdetailIds = new HashSet<>(sourceBillMap.keySet());
        DynamicObject[] transdetails = TmcDataServiceHelper.load(transdetailIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(EmptyUtil.isEmpty(transdetails)){
            return;
        }

        String thisOpnumber = DB.genGlobalLongId()+"";
        for(DynamicObject transdetail : transdetails) {
            long transdetailId = transdetail.getLong("id");
            List<Map<String,Object>> mapList = sourceBillMap.get(transdetailId);
            // A detail with a null or empty list is left unchanged, but it is still included in
            // the final save.
            if(EmptyUtil.isEmpty(mapList)){
                continue;
            }
            BigDecimal creditAmount = transdetail.getBigDecimal("creditamount");
            // 流水下直接关联多张认领
            for (Map<String,Object> map : mapList) {
                // An entry without a billId is skipped. The id is parsed from its string form, so
                // a Long, an Integer or a numeric String all work, and a non-numeric value throws
                // NumberFormatException.
                if(EmptyUtil.isEmpty(map.get("billId"))){
                    continue;
                }
                long billId = Long.parseLong(map.get("billId").toString());
                // 删除此流水之前关联的同一张认领单分录行
                AutoMatchHelper.deleteRecedBillEntry(transdetail, billId);

                // The header fields are overwritten for each bill, so after the loop they hold the
                // last bill in the list. The amount value must already be a BigDecimal because it
                // is cast, and a missing amount becomes zero.
                transdetail.set("recedbilltype", map.get("recedbilltype"));
                transdetail.set("recedbillnumber", map.get("recedbillnumber"));
                transdetail.set("receredway", ReceredWayEnum.CLAIM.getValue());
                transdetail.set("isreced", "1");

                // 对账金额取值
                BigDecimal amount = EmptyUtil.isNoEmpty(map.get("amount")) ? (BigDecimal) map.get("amount") : BigDecimal.ZERO;

                // 设置对账单据分录
                AutoMatchHelper.setRecedBillEntry(transdetail, (String) map.get("recedbilltype"), (String)map.get("recedbillnumber"), billId, 0L, "", amount, thisOpnumber, "rec");
            }

            // 判断流水金额、可对账金额、已对账金额
            DynamicObjectCollection billentrys = transdetail.getDynamicObjectCollection("recedbillentry");

            // The sum covers every remaining entry row of the detail, including rows for bills
            // that are not in this call.
            BigDecimal matchAmount = EmptyUtil.isNoEmpty(billentrys) ?
                    billentrys.stream().map(item -> item.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add) : BigDecimal.ZERO;
            // Example: credit 1000 with entries of 300 and 200 gives confirmed 500, unconfirmed
            // 500 and status PARTCONFIRM. A total of 0 gives Pending.
            BigDecimal canMatchAmount = creditAmount.abs().subtract(matchAmount);
            transdetail.set("confirmamount", matchAmount);
            transdetail.set("unconfirmamount", canMatchAmount);

            if(BigDecimal.ZERO.compareTo(matchAmount)==0){
                transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
            } else {
                // The status is partial only when |credit| is strictly larger than |matched| and
                // both have the same sign. Equal totals, over-matching or opposite signs give
                // ACCOUNTED. Example: credit 1000 and matched 1200 give ACCOUNTED with unconfirmed
                // -200.
                if(creditAmount.abs().compareTo(matchAmount.abs()) > 0 && creditAmount.signum() == matchAmount.signum()){
                    transdetail.set("receredtype", ReceredtypeEnum.PARTCONFIRM.getValue());
                } else {
                    transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                }
            }

        }
        // Unlike writeBack, this save opens no new transaction handle.
        TmcDataServiceHelper.save(transdetails);
    }

    /**
     * 批量认领 反写
     * @param sourceBillMap
     */
    public void writeBackBatch(Map<Long,Map<String,Object>> sourceBillMap){
        if(sourceBillMap==null || sourceBillMap.size()==0){
            return;
        }
        // Each value holds recedbilltype, recedbillnumber and billId for its detail. Every loaded
        // detail id must be a key, because the lookups below are not null-checked.
        List<Long> detailIds = sourceBillMap.keySet().stream().collect(Collectors.toList());
        DynamicObject[] transdetails = TmcDataServiceHelper.load(detailIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(EmptyUtil.isEmpty(transdetails)){
            return;
        }
        String thisOpnumber = DB.genGlobalLongId()+"";
        for(DynamicObject transdetail : transdetails) {
            // 删除之前的关联单据
            AutoMatchHelper.deleteRecedBillEntry(transdetail);

            transdetail.set("recedbilltype", sourceBillMap.get(transdetail.getLong("id")).get("recedbilltype"));
            transdetail.set("recedbillnumber", sourceBillMap.get(transdetail.getLong("id")).get("recedbillnumber"));
            transdetail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
            transdetail.set("receredway", ReceredWayEnum.CLAIM.getValue());
            transdetail.set("isreced", "1");

            // 对账金额取值
            BigDecimal amount = BigDecimal.ZERO;
            String matchAmtField = "";
            // The branch uses the type from the map, not from a loaded bill. The billId in the map
            // must be a Long, because it is cast directly when the entry row is set.
            if("cas_recbill".equals(sourceBillMap.get(transdetail.getLong("id")).get("recedbilltype"))){
                amount = transdetail.getBigDecimal("creditamount");
                matchAmtField = "rec";
            } else {
                amount = transdetail.getBigDecimal("debitamount");
                matchAmtField = "pay";
            }

            // 设置对账单据分录
            AutoMatchHelper.setRecedBillEntry(transdetail,(String) sourceBillMap.get(transdetail.getLong("id")).get("recedbilltype"),(String) sourceBillMap.get(transdetail.getLong("id")).get("recedbillnumber"), (Long) sourceBillMap.get(transdetail.getLong("id")).get("billId"), 0L, "", amount, thisOpnumber, matchAmtField);

        }
        TmcDataServiceHelper.save(transdetails);
    }
    /**
     *  多条流水对应多张认领 反写撤回
     * @param sourceBillMap
     */
    public void cancelWriteBackTransDetail(Map<Long, List<Map<String, Object>>> sourceBillMap){
        // This reverses writeBackTransDetail. It removes only the entry rows of the listed bills
        // and then works out the amounts and status again from what remains.
        if(sourceBillMap == null || sourceBillMap.size() == 0){
            return;
        }
        Set<Long> transdetailIds = new HashSet<>(sourceBillMap.keySet());
        DynamicObject[] transdetails = TmcDataServiceHelper.load(transdetailIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(EmptyUtil.isEmpty(transdetails)){
            return;
        }
        for(DynamicObject transdetail : transdetails) {
            long transdetailId = transdetail.getLong("id");
            // Each loaded detail must map to a non-null list, because the list is iterated
            // directly.
            List<Map<String,Object>> mapList = sourceBillMap.get(transdetailId);
            // 流水下直接关联多张认领
            for (Map<String,Object> map : mapList) {
                if(EmptyUtil.isEmpty(map.get("billId"))){
                    continue;
                }
                // Only entry rows for this billId are deleted. Rows for other bills stay and still
                // count in the totals below.
                long billId = Long.parseLong(map.get("billId").toString());
                // 删除此流水之前关联的同一张认领单分录行
                AutoMatchHelper.deleteRecedBillEntry(transdetail, billId);
            }

            // 判断流水金额、可对账金额、已对账金额

            BigDecimal creditAmount = transdetail.getBigDecimal("creditamount");
            DynamicObjectCollection billentrys = transdetail.getDynamicObjectCollection("recedbillentry");
            // Example: entries of 300 and 200 against credit 1000, with the 300 bill cancelled,
            // give confirmed 200, unconfirmed 800 and status PARTCONFIRM.
            BigDecimal matchAmount = EmptyUtil.isNoEmpty(billentrys) ?
                    billentrys.stream().map(item -> item.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add) : BigDecimal.ZERO;
            BigDecimal canMatchAmount = creditAmount.abs().subtract(matchAmount);
            transdetail.set("confirmamount", matchAmount);
            transdetail.set("unconfirmamount", canMatchAmount);
            // The header link is cleared only when no matched amount remains. Otherwise the bill
            // type and number from earlier links stay as they were.
            if(BigDecimal.ZERO.compareTo(matchAmount)==0){
                transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                // 清空字段信息
                transdetail.set("recedbilltype", "");
                transdetail.set("recedbillnumber", "");
                transdetail.set("receredway", null);
                transdetail.set("isreced", "0");
            } else {
                if(creditAmount.abs().compareTo(matchAmount.abs()) > 0 && creditAmount.signum() == matchAmount.signum()){
                    transdetail.set("receredtype", ReceredtypeEnum.PARTCONFIRM.getValue());
                } else {
                    transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                }
            }

        }
        TmcDataServiceHelper.save(transdetails);
    }

    /**
     * 批量认领 取消反写
     * @param detailIds
     */
    public void cancelWriteBackBatch(Object[] detailIds) {
        // An empty result returns early. Otherwise every detail loses all its entry rows,
        // whichever bill created them.
        DynamicObject[] transdetails = TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(transdetails == null || transdetails.length == 0){
            return;
        }
        // The status is reset to UNRECERED through the bei enum. The recalculating methods use the
        // fbp ReceredtypeEnum instead.
        for(DynamicObject transdetail : transdetails) {
            // 删除关联的分录
            AutoMatchHelper.deleteRecedBillEntry(transdetail);

            transdetail.set("recedbilltype", "");
            transdetail.set("recedbillnumber", "");
            transdetail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
            transdetail.set("receredway", null);
            transdetail.set("isreced", "0");
        }
        TmcDataServiceHelper.save(transdetails);
    }
    /**
     * 认领单取消关联流水，反写流水
     * @param detailIds
     * 流水id集合
     * @param bill
     * 认领单
     */
    public Boolean cancelWriteBack(Object[] detailIds, DynamicObject bill) {
        // The bill is only checked for null. Its contents are not used, and all entry rows of each
        // detail are removed whichever bill they belong to.
        if(bill == null){
            return false;
        }
        DynamicObject[] transdetails = TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(EmptyUtil.isEmpty(transdetails)){
            return false;
        }

        for(DynamicObject transdetail : transdetails){
            // 删除关联的分录
            AutoMatchHelper.deleteRecedBillEntry(transdetail);

            transdetail.set("recedbilltype", "");
            transdetail.set("recedbillnumber", "");
            transdetail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
            transdetail.set("receredway", null);
            transdetail.set("isreced", "0");
        }
        // The save uses the same TX.requiresNew handle pattern as writeBack, and the handle is
        // closed in finally.
        TXHandle h = TX.requiresNew();
        try {
            TmcDataServiceHelper.save(transdetails);
        } finally {
            h.close();
        }
        return true;
    }

    /**
     * 反写流水的规则名称
     * @param sourceBillMap
     */
    public Boolean cancelWriteBackBillno(Map<Object, String> sourceBillMap) {
        // Only the rulename field is written, taken from the map value for each detail id. No link
        // or status field changes.
        if(sourceBillMap == null || sourceBillMap.size() == 0){
            return false;
        }
        DynamicObject[] transdetails = TmcDataServiceHelper.load(sourceBillMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if(EmptyUtil.isEmpty(transdetails)){
            return false;
        }

        for(DynamicObject transdetail : transdetails){
            // The lookup uses a Long from getLong, so the map keys must be Long values. A key of
            // any other type finds nothing and sets rulename to null.
            transdetail.set("rulename", sourceBillMap.get(transdetail.getLong("id")));
        }

        TXHandle h = TX.requiresNew();
        try {
            TmcDataServiceHelper.save(transdetails);
        } finally {
            h.close();
        }
        return true;
    }
}
