/*
 * Checks bills before their payment status is changed by hand. The entity type of the first record
 * decides how every record is read. For bei_bankpaybill the status and the already-updated flag
 * come from header fields. Other bills use paystate and the flags on their entrys lines. The
 * checks for one record run in a fixed order, and the first one that fails records its message and
 * moves on to the next record.
 */
package kd.tmc.bei.business.validate.updatestate;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class UpdateStateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's selector instead of replacing it. The entrys fields must be loaded
        // for the per-line check at the end of validate.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bankpaystate");
        selector.add("paystate");
        selector.add("isbitback");
        selector.add("isupdatingstatus");
        selector.add("company");
        selector.add("isupdatestate");

        selector.add("entrys");
        selector.add("entrys.isupdatestate");
        selector.add("entrys.status");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //校验
        Object[] validStatusArr = {BeBillStatusEnum.TF.getValue(),
                BeBillStatusEnum.NC.getValue(),
                BeBillStatusEnum.PS.getValue()};
        // Reading index 0 requires at least one record. Every record is treated as having the same
        // entity type as the first one.
        String entityName = dataEntity[0].getDataEntity().getDataEntityType().getName();
        boolean isPayingBill = StringUtils.equals(entityName, "bei_bankpaybill");
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject data = extData.getDataEntity();
            String billStatus = data.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(extData, ResManager.loadKDString("只有已审核的单据才能修改单据状态。", "UpdateStateValidator_0", "tmc-bei-business"));
                continue;
            }
            //付款状态须为交易失败、部分成功或交易未确认
            String payStatus = isPayingBill ? data.getString("bankpaystate") : data.getString("paystate");
            if (!Arrays.asList(validStatusArr).contains(payStatus)) {
                if (isPayingBill) {
                    addErrorMessage(extData, ResManager.loadKDString("只有付款状态为“交易失败”或“交易未确认”的单据才能修改单据状态。", "UpdateStateValidator_1", "tmc-bei-business"));
                } else {
                    addErrorMessage(extData, ResManager.loadKDString("只有“交易失败”、“部分成功”、“交易未确认”的单据才能修改付款状态。", "UpdateStateValidator_2", "tmc-bei-business"));
                }
                continue;
            }
            // 已打回单据不能修改状态
            boolean isBitBack = data.getBoolean("isbitback");
            if (isBitBack) {
                addErrorMessage(extData, ResManager.loadKDString("已打回的单据不能修改付款状态。", "UpdateStateValidator_3", "tmc-bei-business"));
                continue;
            }
            // 存在未完成的付款状态变更单：请完成流程审核后再操作
            boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(data, entityName);
            if (isUpdatingStatus) {
                addErrorMessage(extData, ResManager.loadKDString("当前单据包含未完成的付款状态变更单，请完成流程审核后再操作。", "UpdateStateValidator_4", "tmc-bei-business"));
                continue;
            }
            boolean isAllSyncTs;
            if (isPayingBill) {
                isAllSyncTs = data.getBoolean("isupdatestate");
            } else {
                // Lines whose status is TS are left out, and every remaining line must have
                // isupdatestate set. Example: lines with statuses TS and TF, where the TF line has
                // the flag set, give true and an error. If the TF line's flag is false, the result
                // is false. allMatch on an empty stream gives true, so a bill whose lines are all
                // TS, or that has no lines, also gets this error.
                isAllSyncTs = data.getDynamicObjectCollection("entrys").stream().filter(s -> !BeBillStatusEnum.TS.getValue().equals(s.getString("status")))
                        .allMatch(o -> o.getBoolean("isupdatestate"));
            }
            // 已经手工修改过付款状态，不能再次修改。
            if (isAllSyncTs) {
                addErrorMessage(extData, ResManager.loadKDString("已经手工修改过付款状态，不能再次修改。", "UpdateStateValidator_5", "tmc-bei-business"));
            }

        }
    }
}
