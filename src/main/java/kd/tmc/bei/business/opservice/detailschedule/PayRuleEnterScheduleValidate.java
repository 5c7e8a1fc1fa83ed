/*
 * Checks transaction details before the payment rule-based posting operation. It reads each
 * selected detail's posting fields from bei_transdetail_cas in one query and reads each detail's
 * KD-flag skip setting from DetailInfoExtFieldsHelper under the "payruleenter" key. It then checks
 * every entity against its matching row. Each broken rule adds an error message to that entity,
 * and all rules are checked, so one entity can collect several messages.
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
 * 按规则入账校验
 *
 */
public class PayRuleEnterScheduleValidate extends AbstractTmcBizOppValidator {

    /**
     * Each entity is paired with its queried row by id in a nested scan. An entity whose id
     * returns no row gets no message at all, so it passes.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<Object> pkIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        // The skip map is keyed by Long, so the primary keys are turned into Long through toString
        // before the lookup.
        Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("payruleenter",pkIds.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList()));
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas",
                "id,claimnoticebillno,billno,company,receredtype,debitamount,creditamount,kdretflag,writeoffstatus",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        for (ExtendedDataEntity data : dataEntities) {
            // The cast needs the primary key to be a Long. compareTo then compares numeric values,
            // not object identity.
            Long detailId = (Long)data.getDataEntity().getPkValue();
            for (DynamicObject detail : details) {
                // 要保证每条交易明细的校验提示
                if(detailId.compareTo(detail.getLong("id")) == 0) {
                    if (EmptyUtil.isNoEmpty(detail.getString("claimnoticebillno"))) {
                        this.addMessage(data, ResManager.loadKDString("收款认领通知不为空。", "TransDetailErrorDeleteValidator_4",
                                "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // Only a receredtype of exactly "0" passes. A null value or any other code is
                    // an error.
                    if (!"0".equals(detail.getString("receredtype"))) {
                        addMessage(data, ResManager.loadKDString("只有“待入账”状态的数据才能进行按规则入账。", "PayRuleEnterScheduleValidate_0",
                                "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // 只有付款金额不等于0的数据，才能行按规则入账
                    if (detail.getBigDecimal("debitamount") == null || BigDecimal.ZERO.compareTo(detail.getBigDecimal("debitamount")) == 0) {
                        // compareTo ignores scale, so a stored 0.00 counts as zero and is rejected
                        // just like 0 or a null amount.
                        this.addMessage(data, ResManager.loadKDString("只有付款金额不等于0的数据，才能进行付款按规则入账。", "PayRuleEnterScheduleValidate_1", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // A detail missing from the skip map is treated as not skipped. A non-empty
                    // kdretflag then blocks it.
                    boolean skipKDFlag = kdFlagCheckMap.get(detailId) != null ? kdFlagCheckMap.get(detailId) : false;
                    // 银企付款类交易明细不能进行该操作，明细存在KD标识信息
                    if (EmptyUtil.isNoEmpty(detail.getString("kdretflag")) && !skipKDFlag) {
                        this.addErrorMessage(data, ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{detail.getString("billno")}));
                    }
                    // 只有核销状态为未核销的数据，才能进行按规则入账
                    if (!WriteOffStatusEnum.INIT.getValue().equals(detail.getString("writeoffstatus")) && !EmptyUtil.isBlank(detail.getString("writeoffstatus"))) {
                        // A blank write-off status passes, as does the INIT value. Only a
                        // non-blank status other than INIT's is rejected.
                        this.addErrorMessage(data, ResManager.loadKDString("只有核销状态为未核销的数据，才能进行付款按规则入账。", "PayRuleEnterScheduleValidate_2", "tmc-bei-business", new Object[0]));
                    }
                }
            }
        }
    }

}
