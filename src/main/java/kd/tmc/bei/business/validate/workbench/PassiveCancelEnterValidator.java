/*
 * Checks transaction details before their generated bills are cancelled. First the ids from every
 * record's recedbillentry are gathered. When the isDeleteWork option is on, three downstream bill
 * types are then queried once each for bills with those ids that are not in SAVE status. Each
 * record is then checked for its accounted state and its generation way. With the option on, it is
 * also checked for any fetched receipt, payment or transfer-down bill linked to it, and each hit
 * adds its own error. Messages accumulate, so one record can receive several.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class PassiveCancelEnterValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PassiveCancelEnterValidator.class);

    public void validate() {
        // A set removes ids repeated across records, so that one IN filter covers the whole batch.
        Set<Long> recedBillIds = new HashSet<>(10);

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject detailData = data.getDataEntity();
            DynamicObjectCollection recedBillEntry = detailData.getDynamicObjectCollection("recedbillentry");
            recedBillIds.addAll(recedBillEntry.stream().map(v -> v.getLong("e_recedbillid")).collect(Collectors.toSet()));
        }

        String isDeleteWork = "true";
        // If the option has no such variable, the default "true" holds. Any value other than
        // "true" skips both the queries and the downstream checks in the loop.
        if (this.getOption().containsVariable("isDeleteWork")) {
            isDeleteWork = this.getOption().getVariableValue("isDeleteWork");
        }

        // 查询已生成且不是暂存状态的下游单据
        DynamicObjectCollection transDownBillList = null;
        DynamicObjectCollection payBillList = null;
        DynamicObjectCollection recBillList = null;
        // When the option is off or no ids were collected, the three lists stay null. The later
        // EmptyUtil.isNoEmpty guards then turn every downstream check into false, so no query
        // errors are added.
        if (StringUtils.equals(isDeleteWork, "true") && EmptyUtil.isNoEmpty(recedBillIds)) {
            // The same filter object is passed to all three queries, and each query looks up the
            // ids in its own entity.
            QFilter qFilter = new QFilter("id", "in", recedBillIds);
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
            transDownBillList = QueryServiceHelper.query("fca_transdownbill", "id,billno,sourcebillid", new QFilter[]{qFilter});
            payBillList = QueryServiceHelper.query("cas_paybill", "id,billno,sourcebillid", new QFilter[]{qFilter});
            // Receipt bills are fetched without sourcebillid, so they can only be matched to a
            // detail by bill number.
            recBillList = QueryServiceHelper.query("cas_recbill", "id,billno", new QFilter[]{qFilter});
        }

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject detailData = data.getDataEntity();
            String receredtype = detailData.getString("receredtype");
            // There is no continue here, so a record that is not accounted still gets the
            // generation-way check and the downstream checks.
            if (!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredtype)) {
                String msg = ResManager.loadKDString("只有“已确认”状态的交易明细才能进行取消生单。", "RecCancelEnterValidator_0", "tmc-bei-business");
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            String receredway = detailData.getString("receredway");
            // Only these three ways pass, compared case-sensitively. A null receredway fails.
            if (!StringUtils.equalsAny(receredway, ReceredWayEnum.RULE.getValue(), ReceredWayEnum.HAND.getValue(), ReceredWayEnum.HANDMERGE.getValue())) {
                String billno = detailData.getString("billno");
                String format = String.format(ResManager.loadKDString("交易明细编号：%s操作失败。只有通过“按规则生单”或“手工生单”或“手工合并生单”操作成功的交易明细，才能取消生单。", "RecCancelEnterValidator_1", "tmc-bei-business"), billno);
                this.addMessage(data, format, ErrorLevel.Error);
            }

            if ("true".equals(isDeleteWork)) {
                String format;
                String billno = detailData.getString("billno");
                // The fetched lists hold bills for the whole batch. The bill numbers for this one
                // detail narrow each match to bills this record produced.
                List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[]{detailData});
                boolean result = EmptyUtil.isNoEmpty(recBillList) && recBillList.stream().anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    format = String.format(ResManager.loadKDString("操作失败，交易明细“%s”生成的收款单不是暂存状态，不能取消生单，请先对收款单进行处理。", "PassivePayWorkbenchList_55", "tmc-bei-business"), billno);
                    this.addMessage(data, format, ErrorLevel.Error);
                }

                // A payment bill counts as linked when its sourcebillid equals this detail's id,
                // compared as strings, or when its number is among this detail's generated
                // numbers. Example: for detail id 100, a non-SAVE payment bill with sourcebillid
                // "100" triggers the error even if its number is not listed.
                result = EmptyUtil.isNoEmpty(payBillList) && payBillList.stream().anyMatch(businessBill ->
                        detailData.getString("id").equals(businessBill.getString("sourcebillid")) || recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    format = String.format(ResManager.loadKDString("操作失败。交易明细编号：%s生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", "RecCancelEnterValidator_22", "tmc-bei-business"), billno);
                    this.addMessage(data, format, ErrorLevel.Error);
                }

                // Transfer-down bills use the same two ways of linking as payment bills:
                // sourcebillid equal to the detail id, or bill number among the detail's generated
                // numbers.
                result = EmptyUtil.isNoEmpty(transDownBillList) && transDownBillList.stream().anyMatch(businessBill ->
                        detailData.getString("id").equals(businessBill.getString("sourcebillid")) || recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    format = String.format(ResManager.loadKDString("操作失败。交易明细编号：%s生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。", "RecCancelEnterValidator_20", "tmc-bei-business"), billno);
                    this.addMessage(data, format, ErrorLevel.Error);
                }
            }
        }

    }
}
