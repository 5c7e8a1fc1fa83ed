/*
 * Checks transaction details before a write-off is confirmed. Each row must still be pending
 * confirmation and must be written off with a batch number, and each failed rule adds its own
 * error.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细校验器
 *
 */
public class TransDetailConfirmWriteOffValidator extends AbstractTmcBizOppValidator {
    /**
     * Selects the id, the bill number, and the confirmation and write-off fields that validate
     * reads.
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
        // 核销状态
        selector.add("writeoffstatus");
        // 核销批次号
        selector.add("writeoffbatch");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // 待确认状态
            String recType = dataEntity.getString("receredtype");
            // A blank status fails, as do the confirmed, confirming and no-need-confirm values.
            // Any other value passes as pending.
            if (!StringUtils.isNotBlank(recType) || StringUtils.equalsAny(recType, ReceredTypeEnum.RECERED.getValue(),
                    ReceredTypeEnum.CONFIRMING.getValue(), ReceredTypeEnum.NONEEDCONFIRM.getValue())) {
                this.addErrorMessage(entity, ResManager.loadKDString("请选择待确认的交易明细操作。",
                        "TransDetailConfirmWriteOffValidator_0", "tmc-bei-business"));
            }

            // 核销状态
            String writeOffStatus = dataEntity.getString("writeoffstatus");
            String batchId = dataEntity.getString("writeoffbatch");
            // A row fails if its status is not done, or if it is done but has a blank batch.
            if (!WriteOffStatusEnum.DONE.getValue().equals(writeOffStatus) || StringUtils.isBlank(batchId)) {
                this.addErrorMessage(entity, ResManager.loadKDString("请选择已核销的交易明细操作。",
                        "TransDetailConfirmWriteOffValidator_1", "tmc-bei-business"));
            }

        }
    }
}
