/*
 * Checks transaction details before a confirmation made through write-off is cancelled. Each row
 * must be confirmed, must have been confirmed by hand or automatic write-off, and must be written
 * off with a batch number. Unless the operation variable fromClaim is "true", it must also have no
 * claim notice bill number. The checks are independent, so a row can collect several errors.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细校验器
 *
 */
public class TransCancelConfirmWriteOffValidator extends AbstractTmcBizOppValidator {
    /**
     * Selects the id, the bill number, and the confirmation, claim notice and write-off fields
     * that validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        // 认领状态
        selector.add("receredtype");
        // 认领确认方式
        selector.add("receredway");
        // 认领通知单号
        selector.add("claimnoticebillno");
        // 核销状态
        selector.add("writeoffstatus");
        // 核销批次号
        selector.add("writeoffbatch");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The variable defaults to "false" when it is not set, and only the exact string "true"
        // turns on the claim path.
        boolean fromClaim = Boolean.TRUE.toString().equals(this.getOption().getVariableValue("fromClaim", Boolean.FALSE.toString()));
        for(ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // 已确认状态
            String recType = dataEntity.getString("receredtype");
            // Fails unless receredtype equals the confirmed value, and a blank value fails as
            // well.
            if (!StringUtils.isNotBlank(recType) || !ReceredTypeEnum.RECERED.getValue().equals(recType)) {
                this.addErrorMessage(entity, ResManager.loadKDString("请选择已确认的交易明细操作。",
                        "TransCancelConfirmWriteOffValidator_0", "tmc-bei-business"));
            }

            // 确认方式
            String recWay = dataEntity.getString("receredway");
            // Only the hand and automatic write-off confirmation ways pass. For example, a blank
            // way or any other way gets the error.
            if (!StringUtils.isNotBlank(recWay) || !StringUtils.equalsAny(recWay, ReceredWayEnum.HANDWRITEOFF.getValue(),
                    ReceredWayEnum.AUTOWRITEOFF.getValue())) {
                this.addErrorMessage(entity, ResManager.loadKDString("请选择流水核销的交易明细操作。",
                        "TransDetailConfirmWriteOffValidator_2", "tmc-bei-business"));
            }

            // 核销状态
            String writeOffStatus = dataEntity.getString("writeoffstatus");
            String batchId = dataEntity.getString("writeoffbatch");
            // Both conditions must hold: the status must be done and the batch must not be blank.
            // A done row with a blank batch still fails.
            if (!WriteOffStatusEnum.DONE.getValue().equals(writeOffStatus) || !StringUtils.isNotBlank(batchId)) {
                this.addErrorMessage(entity, ResManager.loadKDString("请选择已核销的交易明细操作。",
                        "TransDetailConfirmWriteOffValidator_1", "tmc-bei-business"));
            }

            // On the normal path, a row that carries a claim notice bill number is refused. When
            // the call comes with fromClaim set to "true", this check is skipped.
            if(!fromClaim && StringUtils.isNotBlank(dataEntity.getString("claimnoticebillno"))){
                this.addErrorMessage(entity, ResManager.loadKDString("请选择核销匹配的交易明细操作。",
                        "TransDetailConfirmWriteOffValidator_3", "tmc-bei-business"));
            }


        }
    }
}
