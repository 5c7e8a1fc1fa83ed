/*
 * Checks transaction details before a write-off match is cancelled. It gathers the nonblank batch
 * ids and reads their confirm types from bei_transbill_wflk, limited to bill type
 * bei_transdetail_cas. Each row must then be pending confirmation, be written off, and belong to a
 * batch whose confirm type is autowriteoff or handwriteoff. Each failed rule adds its own error,
 * except that a passing batch skips the rest of that row.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 撤销流水核销匹配校验器
 *
 */
public class TransDetailCancelWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the write-off and confirmation fields that validate reads to the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("writeoffbatch");
        selector.add("receredtype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Blank batch ids are filtered out before the "in" query, and the set removes repeated
        // batches.
        Set<String> batchIds = Arrays.stream(dataEntity)
                .map(t -> t.getDataEntity().getString("writeoffbatch"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[] {new QFilter("batchid", "in", batchIds),
                new QFilter("billtype", "=", "bei_transdetail_cas")};
        // When several link rows share a batch id, the first confirm type is kept.
        Map<String, String> confirmMap = QueryServiceHelper.query("bei_transbill_wflk",
                "batchid,confirmtype", filters).stream()
                .collect(Collectors.toMap(t -> t.getString("batchid"), t -> t.getString("confirmtype"), (p, q) -> p));
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject data = extendedData.getDataEntity();
            // Confirmed and no-need-confirm rows fail here. The loop does not stop, so the
            // write-off status check still runs for them.
            if (StringUtils.equalsAny(data.getString("receredtype"),
                    ReceredTypeEnum.RECERED.getValue(), ReceredTypeEnum.NONEEDCONFIRM.getValue())) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("请选择确认状态为“待确认”的流水操作。",
                        "TransDetailCancelWriteOffValidator_1", "tmc-bei-business", new Object[0]));
            }
            if (!WriteOffStatusEnum.DONE.getValue().equals(data.getString("writeoffstatus"))) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("请选择核销状态为“已核销”的流水操作。",
                        "TransDetailCancelWriteOffValidator_0", "tmc-bei-business", new Object[0]));
            } else {
                // A batch that has no link row gives null and goes to the error below.
                String confirm = confirmMap.get(data.getString("writeoffbatch"));
                // Only the two write-off confirm types pass. A batch confirmed as "claim", for
                // example, gets the error.
                if (StringUtils.isNotBlank(confirm) && StringUtils.equalsAny(confirm, "autowriteoff", "handwriteoff")) {
                    // 放行
                    continue;
                }
                this.addErrorMessage(extendedData, ResManager
                        .loadKDString("请选择核销匹配的流水操作。", "TransDetailCancelWriteOffValidator_2", "tmc-bei-business"));
            }

        }
    }

}
