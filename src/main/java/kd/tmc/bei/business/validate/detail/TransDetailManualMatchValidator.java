/*
 * Checks transaction details before they are manually matched to business bills. A detail fails
 * when it is linked to a claim notice bill, has receredtype "1", "3" or "4", or has a non-blank
 * write-off status other than INIT. A single selection gets error messages on its entity. A
 * multiple selection gets no errors: the ids and bill numbers of failing rows go as JSON into the
 * operation variable "noMatchBillNo" for later steps to read. getSelector makes sure the fields
 * these checks read are loaded.
 */
package kd.tmc.bei.business.validate.detail;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TransDetailManualMatchValidator extends AbstractTmcBizOppValidator {

    /**
     * These fields are added to the parent's list so the data entities carry them; a field left
     * out here would not be loaded for validate.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("claimnoticebillno");
        selector.add("receredtype");
        selector.add("billno");
        selector.add("company");
        selector.add("writeoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // An empty selection matches neither branch, so nothing is checked.
        if (dataEntity.length == 1) {
            DynamicObject data = dataEntity[0].getDataEntity();
            // 已关联通知认领或认领类型为1、3、4的单据无须匹配业务单据
            String claimNoticeBillNo = data.getString("claimnoticebillno");
            String receredType = data.getString("receredtype");
            // Passes only when the claim bill number is blank and the type is outside the list: a
            // blank number with type "2" passes, while type "3" fails.
            boolean checkPass = StringUtils.isBlank(claimNoticeBillNo)
                    && !Arrays.asList("1",
                    "3",
                    "4").contains(receredType);
            Long orgId = data.getLong("company_id");
            if (!checkPass) {
                this.addErrorMessage(dataEntity[0],
                        ResManager.loadKDString("所选交易明细无需匹配业务单据或者已经通知认领。",
                                "TransDetailManualMatchValidator_0", "tmc-bei-business", new Object[0]));
            }
            // 核销状态=初始的才允许手工匹配
            String writeOffStatus = data.getString("writeoffstatus");
            // A blank status counts the same as INIT, so details that never had a status can be
            // matched.
            boolean isUnWriteOff = StringUtils.isBlank(writeOffStatus)
                    || WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus);
            // This check runs even when the first one failed, so one entity can carry both
            // messages.
            if (!isUnWriteOff) {
                this.addErrorMessage(dataEntity[0],
                        ResManager.loadKDString("所选交易明细无需匹配业务单据或者已经核销。",
                                "TransDetailManualMatchValidator_1", "tmc-bei-business", new Object[0]));
            }
        } else if (dataEntity.length > 1) {
            // LinkedHashMap keeps selection order in the JSON; rows with the same id would
            // overwrite each other.
            Map<Long, String> noMatchBillMap = new LinkedHashMap<>(dataEntity.length);
            // Keeps the rows that fail; because && binds tighter than ||, the last two terms group
            // as a non-blank status that is not INIT.
            List<ExtendedDataEntity> dataList = Arrays.stream(dataEntity).filter(d -> StringUtils.isNotEmpty(d.getDataEntity().getString("claimnoticebillno")) || Arrays.asList("1", "3", "4").contains(d.getDataEntity().getString("receredtype")) || !StringUtils.isBlank(d.getDataEntity().getString("writeoffstatus")) && !WriteOffStatusEnum.INIT.getValue().equals(d.getDataEntity().getString("writeoffstatus"))).collect(Collectors.toList());
            for (ExtendedDataEntity data : dataList) {
                noMatchBillMap.put(data.getDataEntity().getLong("id"),
                        data.getDataEntity().getString("billno"));
            }
            // The variable is set only when at least one row fails; for example, two rows where
            // the second has receredtype "1" give a one-entry map of that row's id to its bill
            // number.
            if (!noMatchBillMap.isEmpty()) {
                this.getOption().setVariableValue("noMatchBillNo",
                        JSON.toJSONString(noMatchBillMap));
            }

        }
    }

}
