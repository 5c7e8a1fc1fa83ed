/*
 * Checks transaction details before the receipt rule-based posting operation, using the same
 * checks as the payment side but testing the credit amount instead of the debit amount. The
 * selected details' fields come from bei_transdetail_cas in a single query. The KD-flag skip
 * settings come from DetailInfoExtFieldsHelper under the "recruleenter" key. Each entity is then
 * checked against its own row, and every broken rule adds a separate error message to it.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细 收款规则入账日程校验器
 *
 */
public class RecRuleEnterScheduleValidate extends AbstractTmcBizOppValidator {

    /**
     * For each entity, this scans all queried rows for the one with the same id. If no row
     * matches, nothing is reported for that entity.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<Object> pkIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        // The helper takes Long ids, so each primary key goes through toString and Long.valueOf.
        // The returned map is keyed the same way.
        Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("recruleenter",pkIds.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList()));
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas",
                "id,claimnoticebillno,billno,company,receredtype,debitamount,creditamount,kdretflag,writeoffstatus",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        for (ExtendedDataEntity data : dataEntities) {
            // The key must be a Long for this cast. compareTo below compares its value with the
            // row's id.
            Long detailId = (Long)data.getDataEntity().getPkValue();
            for (DynamicObject detail : details) {
                // 要保证每条交易明细的校验提示
                if(detailId.compareTo(detail.getLong("id")) == 0) {
                    if (EmptyUtil.isNoEmpty(detail.getString("claimnoticebillno"))) {
                        this.addMessage(data, ResManager.loadKDString("收款认领通知不为空。", "TransDetailErrorDeleteValidator_4",
                                "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // Any receredtype other than the exact string "0", including null, is
                    // reported.
                    if (!"0".equals(detail.getString("receredtype"))) {
                        addMessage(data, ResManager.loadKDString("只有“待入账”状态的数据才能进行按规则入账。", "PayRuleEnterScheduleValidate_0",
                                "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // 只有收款金额不等于0的数据，才能行按规则入账
                    if (detail.getBigDecimal("creditamount") == null || BigDecimal.ZERO.compareTo(detail.getBigDecimal("creditamount")) == 0) {
                        // The zero test uses compareTo, so 0, 0.00 and a null credit amount are
                        // all rejected.
                        this.addMessage(data, ResManager.loadKDString("只有收款金额不等于0的数据，才能进行收款按规则入账。", "RecRuleEnterScheduleValidate_0", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // No entry in the skip map means false. A detail carrying a kdretflag is then
                    // blocked unless it was explicitly marked to skip.
                    boolean skipKDFlag = kdFlagCheckMap.get(detailId) != null ? kdFlagCheckMap.get(detailId) : false;
                    // 银企付款类交易明细不能进行该操作，明细存在KD标识信息
                    if (EmptyUtil.isNoEmpty(detail.getString("kdretflag")) && !skipKDFlag) {
                        this.addErrorMessage(data, ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{detail.getString("billno")}));
                    }
                    // 只有核销状态为未核销的数据，才能进行按规则入账
                    if (!WriteOffStatusEnum.INIT.getValue().equals(detail.getString("writeoffstatus")) && !EmptyUtil.isBlank(detail.getString("writeoffstatus"))) {
                        // The status is rejected only when it is non-blank and differs from INIT's
                        // value. An empty status is allowed through.
                        this.addErrorMessage(data, ResManager.loadKDString("只有核销状态为未核销的数据，才能进行付款按规则入账。", "PayRuleEnterScheduleValidate_2", "tmc-bei-business", new Object[0]));
                    }
                }
            }
        }
    }

}
