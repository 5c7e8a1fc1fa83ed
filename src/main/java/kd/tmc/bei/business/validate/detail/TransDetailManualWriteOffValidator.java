/*
 * Runs the pre-checks before transaction details are manually written off, adding errors instead
 * of throwing. A selection that spans more than one company gets one error on its first entity.
 * Each entity is then checked on its own: no claim notice link and no receredtype "1", "3" or "4";
 * the same credit direction as the first entity; and a write-off status that is blank or INIT.
 * Direction is judged only by whether creditamount is non-zero.
 */
package kd.tmc.bei.business.validate.detail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 交易明细 手工核销 的 前置校验
 */
public class TransDetailManualWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields the checks read to the parent's selector so they are loaded on the entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("claimnoticebillno");
        selector.add("receredtype");
        selector.add("billno");
        selector.add("company");
        selector.add("creditamount");
        selector.add("writeoffstatus");
        selector.add("bizdate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // This early return matters because dataEntity[0] is read unconditionally below.
        if (dataEntity.length == 0) {
            return;
        }
        // 组织多选时，提示错误“请选择同一组织数据发起核销。”
        Set<Long> orgIds = Arrays.stream(dataEntity).filter(t -> EmptyUtil.isNoEmpty(t.getDataEntity().getDynamicObject("company")))
                .map(t -> t.getDataEntity().getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        if (orgIds.size() > 1) {
            this.addErrorMessage(dataEntity[0],
                    ResManager.loadKDString("请选择同一组织数据发起核销。",
                            "TransDetailManualWriteOffValidator_0", "tmc-bei-business", new Object[0]));
        }
        // 选择两条及以上单据时，每条单据的收支方向应一致
        DynamicObject first = dataEntity[0].getDataEntity();
        // 第一条数据的贷方金额是否有值, true有值
        boolean isCredit = null != first.getBigDecimal("creditamount")
                && BigDecimal.ZERO.compareTo(first.getBigDecimal("creditamount")) != 0;
        // The first entity is compared against itself here, so it never fails the direction check.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // 已关联通知认领或认领类型为1、3、4的单据无须手工核销
            String claimNoticeBillNo = data.getString("claimnoticebillno");
            String receredType = data.getString("receredtype");
            boolean checkPass = StringUtils.isBlank(claimNoticeBillNo)
                    && !Arrays.asList("1",
                    "3",
                    "4").contains(receredType);
            if (!checkPass) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("所选交易明细无需核销业务单据或者已经通知认领。",
                                "TransDetailManualWriteOffValidator_1", "tmc-bei-business", new Object[0]));
            }
            // 贷方金额是否有值, true有值
            boolean isSelfCredit = null != data.getBigDecimal("creditamount")
                    && BigDecimal.ZERO.compareTo(data.getBigDecimal("creditamount")) != 0;
            // If the first creditamount is 100 and another entity's is 0, then isCredit is true
            // and isSelfCredit is false, and the error goes on that other entity.
            if (isCredit != isSelfCredit) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("请选择同一收支方向的数据发起核销。",
                                "TransDetailManualWriteOffValidator_2", "tmc-bei-business", new Object[0]));
            }
            // 核销状态=初始的才允许手工核销
            if (!StringUtils.isBlank(data.getString("writeoffstatus"))
                    && !WriteOffStatusEnum.INIT.getValue().equals(data.getString("writeoffstatus"))) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("交易明细的核销状态为“未核销”才能手工核销。",
                                "TransDetailManualWriteOffValidator_3", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
