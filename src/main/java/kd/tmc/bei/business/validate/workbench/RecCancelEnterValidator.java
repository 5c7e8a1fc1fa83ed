/*
 * Checks bank transaction details before their generated bills are cancelled, adding an error
 * message to each record that may not proceed. A first pass over dataEntities checks each record's
 * status and entry way, and gathers claim notice numbers and linked bill ids. These keys drive
 * batched queries for transfer, payment, receipt and claim bills. A second pass matches each
 * record against those results. Records are never dropped after an error, so one record can
 * collect several messages.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.ArrayList;
import java.util.Collection;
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

/**
 * @Description:   银行交易（取消生单）校验器
 */
public class RecCancelEnterValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(RecCancelEnterValidator.class);

    /**
     * Splits the work into two passes so each table is queried once for the whole batch rather
     * than once per record.
     */
    @Override
    public void validate() {

        // 认领单号
        ArrayList<Object> claimNos = new ArrayList<>();
        // A set, so an id linked from several details is sent to the query only once.
        Set<Long> recedBillIds = new HashSet<>(10);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject detailData = data.getDataEntity();
            // 认领单号
            String claimnoticebillno = detailData.getString("claimnoticebillno");
            // Null and empty claim numbers are skipped, so a record without a claim notice adds
            // nothing to the claim queries and can never match in the second pass.
            if (claimnoticebillno != null && !"".equals(claimnoticebillno)) {
                claimNos.add(claimnoticebillno);
            }

            String receredtype = detailData.getString("receredtype");
            // An error here does not stop the loop body, so the entry-way check and key collection
            // still run for the failing record.
            if (!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredtype)) {
                String msg = ResManager.loadKDString("只有“已确认”状态的交易明细才能进行取消生单。",
                        "RecCancelEnterValidator_0", "tmc-bei-business");
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            String receredway = detailData.getString("receredway");
            // Any entry way other than the rule, hand or hand-merge values fails, and the message
            // names the record by its billno.
            if (!StringUtils.equalsAny(receredway, ReceredWayEnum.RULE.getValue(), ReceredWayEnum.HAND.getValue(),
                    ReceredWayEnum.HANDMERGE.getValue())) {
                String billno = detailData.getString("billno");
                String format = String.format(ResManager.loadKDString(
                        "交易明细编号：%s操作失败。只有通过“按规则生单”或“手工生单”或“手工合并生单”操作成功的交易明细，才能取消生单。",
                        "RecCancelEnterValidator_1", "tmc-bei-business"), billno);
                this.addMessage(data, format, ErrorLevel.Error);
            }

            // 处理入账单关联的收付单
            DynamicObjectCollection recedBillEntry = detailData.getDynamicObjectCollection("recedbillentry");
            // Ids from every record's recedbillentry rows are pooled into one set; the second pass
            // links results back to records by bill number, not by id.
            recedBillIds
                    .addAll(recedBillEntry.stream().map(v -> v.getLong("e_recedbillid")).collect(Collectors.toSet()));
        }

        // Defaults to "true", so the linked-bill checks run unless the caller's option sets
        // isDeleteWork to some other string; the comparison is case-sensitive.
        String isDeleteWork = "true"; // 默认值
        if (this.getOption().containsVariable("isDeleteWork")) {
            isDeleteWork = this.getOption().getVariableValue("isDeleteWork");
        }

        DynamicObjectCollection transUpBillList = null;// 划拨单
        DynamicObjectCollection payBillList = null;// 付款单
        DynamicObjectCollection recBillList = null;// 收款单
        // When the option is not "true" or no ids were collected, the three lists stay null and
        // the isNoEmpty guards in the second pass skip those checks.
        if (StringUtils.equals(isDeleteWork, "true") && EmptyUtil.isNoEmpty(recedBillIds)) {

            // 查询划拨单
            QFilter qFilter = new QFilter("id", "in", recedBillIds);
            // Only bills whose status differs from the save status are returned, so any hit means
            // a linked bill has moved past save and blocks the cancel. The same filter is reused
            // for all three bill types, since the pooled ids are looked up in each table.
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
            transUpBillList =
                    QueryServiceHelper.query("fca_transupbill", "id,billno", new QFilter[] {qFilter});

            // 查询付款单
            payBillList = QueryServiceHelper.query("cas_paybill", "id,billno", new QFilter[] {qFilter});

            // 查询收款单
            recBillList = QueryServiceHelper.query("cas_recbill", "id,billno", new QFilter[] {qFilter});

        }

        DynamicObjectCollection casClaimBills = null;
        DynamicObjectCollection claimBills = null;
        // Both claim queries run only when at least one claim number was collected. They are
        // limited to rows with claimtype "1" and isunclaim "1" respectively.
        if (claimNos.size() > 0) {
            // 认领单
            QFilter claimNoFilter = new QFilter("claimno", "in", claimNos);
            QFilter qFilter = new QFilter("claimtype", "=", "1");
            casClaimBills = QueryServiceHelper.query("cas_claimbill", "id,claimno", new QFilter[] {claimNoFilter, qFilter});
            //待认领列表
            claimBills = QueryServiceHelper.query("cas_claimcenterbill", "id,billno",new QFilter[]{new QFilter("billno","in",claimNos), new QFilter( "isunclaim","=","1")});
        }

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject transbill = data.getDataEntity();
            String claimnoticebillno = transbill.getString("claimnoticebillno");
            // 交易明细编号
            String billno = transbill.getString("billno");

            // The literal-first comparison is null-safe, though the variable is never null here
            // because of its default.
            if ("true".equals(isDeleteWork)) {
                // 获取交易明细关联的收付单据编号
                List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[] {transbill});
                // 收款单
                boolean result = EmptyUtil.isNoEmpty(recBillList) && recBillList.stream()
                        .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = String.format(ResManager.loadKDString(
                            "操作失败。交易明细编号：%s生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。",
                            "RecCancelEnterValidator_2", "tmc-bei-business"), billno);
                    this.addMessage(data, format, ErrorLevel.Error);
                }

                // 付款单
                result = EmptyUtil.isNoEmpty(payBillList) && payBillList.stream()
                        .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = String.format(ResManager.loadKDString(
                            "操作失败。交易明细编号：%s生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。",
                            "RecCancelEnterValidator_22", "tmc-bei-business"), billno);
                    this.addMessage(data, format, ErrorLevel.Error);
                }

                // 划拨单
                result = EmptyUtil.isNoEmpty(transUpBillList) && transUpBillList.stream()
                        .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = String.format(ResManager.loadKDString(
                            "操作失败。交易明细编号：%s生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。",
                            "RecCancelEnterValidator_20", "tmc-bei-business"), billno);
                    this.addMessage(data, format, ErrorLevel.Error);
                }

            }

            // Each claim bill whose claimno equals this record's claim notice number adds a
            // message, so duplicate rows give duplicate messages. A null claim notice number never
            // matches.
            if (EmptyUtil.isNoEmpty(casClaimBills)) {
                for (DynamicObject casClaimBill : casClaimBills) {
                    String claimNo = casClaimBill.getString("claimno");
                    if (claimnoticebillno != null && claimnoticebillno.equals(claimNo)) {
                        String format = String.format(
                                ResManager.loadKDString("交易明细（编号：%s）已经发生了收款业务变更操作,请先进行收款业务变更处理。",
                                        "RecCancelEnterValidator_3", "tmc-bei-business"),
                                billno);
                        this.addMessage(data, format, ErrorLevel.Error);
                    }
                }
            }

            if (EmptyUtil.isNoEmpty(claimBills)) {
                for (DynamicObject claimBill : claimBills) {
                    String claimBillBillno = claimBill.getString("billno");
                    // A record with a null claim notice number gets false from equals here and
                    // receives no message.
                    if (claimBillBillno.equals(claimnoticebillno)) {
                        String format = String.format(
                                ResManager.loadKDString("交易明细编号：%s已入账，请到“认领中心”取消入账。",
                                        "RecCancelEnterValidator_4", "tmc-bei-business"),
                                billno);
                        this.addMessage(data, format, ErrorLevel.Error);
                    }
                }
            }
        }
    }

}
