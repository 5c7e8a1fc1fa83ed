/*
 * Posts transaction details to the receipt and payment bills the match params name, the way the
 * claim write-back records such links: each pairing becomes a recedbillentry row of the detail
 * (one operation number per call), and the detail's posting fields follow from the rows (posted
 * in full or in part, the way it was posted, confirmed and unconfirmed amounts). cancel removes
 * the pairings' rows again and sets the details back to awaiting when nothing stays posted.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.service.factory.IAutoMatchService;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

public class AutoMatchServiceImpl implements IAutoMatchService {

    private static final AutoMatchServiceImpl INSTANCE = new AutoMatchServiceImpl();

    public static IAutoMatchService getInstance() {
        return INSTANCE;
    }

    /**
     * Posts every detail of the params that promptInfo does not hold back, the way stage names; the
     * details are saved only when exec is set.
     */
    @Override
    public void execute(List<AutoMatchInfoParam> infoParams, String stage, Map<Object, String> ruleNameMap, boolean exec, Set<Object> promptInfo) {
        String opNumber = String.valueOf(DB.genGlobalLongId());
        Map<Long, List<AutoMatchInfoParam>> byDetail = infoParams.stream()
                .filter(p -> !promptInfo.contains(p.getTransId()))
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransId));
        DynamicObject[] details = load(byDetail.keySet());
        for (DynamicObject detail : details) {
            List<AutoMatchInfoParam> params = byDetail.get(detail.getLong("id"));
            for (AutoMatchInfoParam param : params) {
                // A detail is posted at most up to its own amount.
                BigDecimal left = total(detail, isPay(param)).subtract(confirmed(detail)).max(BigDecimal.ZERO);
                AutoMatchHelper.setRecedBillEntry(detail, param.getBillType(), param.getBillNo(), param.getBillId(),
                        param.getEntryId(), param.getEntryNo(), param.getAmount().min(left), opNumber, isPay(param) ? "pay" : "rec");
            }
            detail.set("receredway", stage);
            detail.set("isreced", "1");
            detail.set("recedbilltype", params.get(0).getBillType());
            detail.set("recedbillnumber", params.stream().map(AutoMatchInfoParam::getBillNo).distinct().collect(Collectors.joining(",")));
            if (ruleNameMap != null && ruleNameMap.containsKey(detail.getPkValue())) {
                detail.set("rulename", ruleNameMap.get(detail.getPkValue()));
            }
            setConfirmAmounts(detail, isPay(params.get(0)));
        }
        if (exec) {
            SaveServiceHelper.save(details);
        }
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> infoParams, boolean unMatch) {
        Map<Long, List<AutoMatchInfoParam>> byDetail = infoParams.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransId));
        DynamicObject[] details = load(byDetail.keySet());
        for (DynamicObject detail : details) {
            List<AutoMatchInfoParam> params = byDetail.get(detail.getLong("id"));
            params.forEach(param -> AutoMatchHelper.deleteRecedBillEntry(detail, param.getBillId()));
            if (detail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                detail.set("receredway", null);
                detail.set("isreced", "0");
                detail.set("recedbilltype", "");
                detail.set("recedbillnumber", "");
            }
            setConfirmAmounts(detail, isPay(params.get(0)));
        }
        SaveServiceHelper.save(details);
    }

    private static boolean isPay(AutoMatchInfoParam param) {
        return "bei_intelpay".equals(param.getTransType());
    }

    private static DynamicObject[] load(Set<Long> detailIds) {
        return BusinessDataServiceHelper.load(detailIds.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
    }

    /**
     * Confirmed is the sum of the posted rows, unconfirmed the rest of the detail's amount; the
     * detail is confirmed when nothing is left, partly confirmed while something is, and awaiting
     * when nothing is posted.
     */
    private static void setConfirmAmounts(DynamicObject detail, boolean isPay) {
        BigDecimal total = total(detail, isPay);
        BigDecimal confirmed = confirmed(detail);
        detail.set("confirmamount", confirmed);
        detail.set("unconfirmamount", total.subtract(confirmed));
        if (confirmed.signum() == 0) {
            detail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
        } else if (confirmed.compareTo(total) < 0) {
            detail.set("receredtype", ReceredtypeEnum.PARTCONFIRM.getValue());
        } else {
            detail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
        }
    }

    private static BigDecimal total(DynamicObject detail, boolean isPay) {
        return detail.getBigDecimal(isPay ? "debitamount" : "creditamount").abs();
    }

    private static BigDecimal confirmed(DynamicObject detail) {
        return detail.getDynamicObjectCollection("recedbillentry").stream()
                .map(row -> row.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
