/*
 * Checks, before a write-off is cancelled from receipt claim, that each selected transaction
 * detail is still pending confirmation, is written off, and has a write-off batch recorded with
 * confirm type "claim". It first gathers the distinct batch ids and loads their confirm types from
 * bei_transbill_wflk in one query. It then walks the rows and adds one error per failed rule, so a
 * single row can collect several messages.
 */
package kd.tmc.bei.business.validate.claim;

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
 * 撤销收款认领核销校验器
 *
 */
public class CancelClaimWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the write-off and confirmation fields to the base selector so validate can read them
     * from each data entity.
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
        // Blank batch ids are dropped so only real batches go into the "in" filter, and the set
        // removes duplicates when several rows share a batch.
        Set<String> batchIds = Arrays.stream(dataEntity)
                .map(t -> t.getDataEntity().getString("writeoffbatch"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[] {new QFilter("batchid", "in", batchIds),
                new QFilter("billtype", "=", "bei_transdetail_cas")};
        // Only link rows with bill type bei_transdetail_cas are read. If two rows share a batch
        // id, the merge function keeps the first confirm type seen.
        Map<String, String> confirmMap = QueryServiceHelper.query("bei_transbill_wflk",
                "batchid,confirmtype", filters).stream()
                .collect(Collectors.toMap(t -> t.getString("batchid"), t -> t.getString("confirmtype"), (p, q) -> p));
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject data = extendedData.getDataEntity();
            // Confirmed and no-need-confirm rows fail here, but the loop goes on, so the write-off
            // checks below still run for them.
            if (StringUtils.equalsAny(data.getString("receredtype"),
                    ReceredTypeEnum.RECERED.getValue(), ReceredTypeEnum.NONEEDCONFIRM.getValue())) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("请选择确认状态为“待确认”的流水操作。",
                        "TransDetailCancelWriteOffValidator_1", "tmc-bei-business", new Object[0]));
            }
            // 校验状态为已核销
            if (!WriteOffStatusEnum.DONE.getValue().equals(data.getString("writeoffstatus"))) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("请选择核销状态为“已核销”的流水操作。",
                        "TransDetailCancelWriteOffValidator_0", "tmc-bei-business", new Object[0]));
            } else {
                // Looked up only for written-off rows. A batch with no link row gives null, which
                // fails the test below.
                String confirm = confirmMap.get(data.getString("writeoffbatch"));
                // Only the exact value "claim" passes. For example, a batch whose confirm type is
                // "handwriteoff" falls through to the error.
                if (StringUtils.isNotBlank(confirm) && StringUtils.equals(confirm, "claim")) {
                    // 放行
                    continue;
                }
                this.addErrorMessage(extendedData, ResManager
                        .loadKDString("请选择“收款认领”核销的流水操作。", "CancelClaimWriteOffValidator_0", "tmc-bei-business"));
            }
        }

    }

}
