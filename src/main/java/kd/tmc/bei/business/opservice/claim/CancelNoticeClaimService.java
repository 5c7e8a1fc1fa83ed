/*
 * Cancels the claim notice behind each selected transaction detail. Details without a notice bill
 * number, or whose receredtype is "3", are rejected first. The matching cas_claimcenterbill
 * records are then loaded by bill number and filtered again: a bill is rejected if a cas_claimbill
 * already carries its number, if it is not in wait status, or if it is merged. The bills that
 * remain are deleted in a separate transaction. For each bill whose deletion succeeded, a cancel
 * message is built and sent when configuration allows it, and every rejection is written to
 * operationResult.
 */
package kd.tmc.bei.business.opservice.claim;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.enums.ClaimAuthorityEnum;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.enums.MergeStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ExtendConfigHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CancelNoticeClaimService extends AbstractTmcBizOppService {

    private static final String TMC_BEI_BUSINESS = "tmc-bei-business";
    /**
     * claimno is used both as the selected field and as the filter field when looking for claim
     * bills raised from a notice.
     */
    private static final String CLAIM_NO = "claimno";

    @Override
    public List<String> getSelector() {
        // Builds a fresh list instead of extending the parent selector, because process reads
        // claimnoticebillno and receredtype from each detail.
        ArrayList<String> selector = new ArrayList<>();
        selector.add("claimnoticebillno");    //通知认领单编码
        selector.add("receredtype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] transDetails) throws KDException {
        // The bill count is set before the empty check, so an empty call still reports zero.
        operationResult.setBillCount(transDetails.length);
        if (EmptyUtil.isEmpty(transDetails)) {
            return;
        }

        //交易明细
        String billType = transDetails[0].getDataEntityType().getName();

        //业务校验，收集通知认领单编码
        List<String> noticeNos = validTradeDetails(transDetails);

        // If every detail failed validation, no notice bills are loaded.
        if (noticeNos.size() > 0) {
            //查找通知认领单
            String claimCenterSelect = "id,billno,claimstatus,sourceid,currency,mergestatus,reamount,payamount,oppunit,description," +
                    "tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid";
            // Full objects are loaded because genMessage needs the currency sign, trade fields and
            // the entryentity1 recipient rows.
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", claimCenterSelect,
                    new QFilter[]{new QFilter("billno", "in", noticeNos)});
            if (EmptyUtil.isNoEmpty(noticeBills)) {
                //业务校验
                Set<Object> claimCenterIds = validClaimCenterBills(noticeBills, noticeNos);
                // Deletion runs only when at least one notice bill passed every check.
                if (claimCenterIds.size() > 0) {
                    //执行操作
                    execCancelOp(claimCenterIds, noticeBills, billType);
                }
            }
        }
    }

    /**
     * 业务校验，是否已生成通知认领单，是否已确认
     */
    private List<String> validTradeDetails(DynamicObject[] transDetails) {
        // Holds one notice number per detail that passed, so two details sharing a notice add it
        // twice; the later in filter simply matches it once.
        List<String> noticeNos = new ArrayList<>(transDetails.length);
        //业务校验
        for (DynamicObject transdetail : transDetails) {
            String claimBillno = transdetail.getString("claimnoticebillno");
            String transDetailno = transdetail.getString("billno");
            if (!EmptyUtil.isEmpty(claimBillno)) {
                String receredtype = transdetail.getString("receredtype");
                // A detail whose receredtype is "3" gets the already-confirmed error and its
                // notice number is not collected.
                if ("3".equals(receredtype)) {
                    operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(transdetail.getPkValue(), String.format(
                            ResManager.loadKDString("交易明细编号%s已确认，不能取消通知认领。",
                                    "CancelNoticeClaimService_8", TMC_BEI_BUSINESS), transDetailno), ResManager.loadKDString("取消通知认领。",
                            "CancelNoticeClaimService_0", TMC_BEI_BUSINESS)));
                } else {
                    //收集通知认领单单据编号
                    noticeNos.add(transdetail.getString("claimnoticebillno"));
                }
            } else {
                //没有通知认领单
                operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(transdetail.getPkValue(), String.format(
                        ResManager.loadKDString("交易明细编号%s取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。", "CancelNoticeClaimService_1", TMC_BEI_BUSINESS), transDetailno),
                        ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS)));
            }
        }
        return noticeNos;
    }

    /**
     * 通知认领单校验
     */
    private Set<Object> validClaimCenterBills(DynamicObject[] noticeBills, List<String> noticeNos) {
        Set<Object> claimIds = new HashSet<>(noticeBills.length);
        //已生成认领单就不能取消通知认领
        Set<String> claimBillnos = QueryServiceHelper.query("cas_claimbill", "id," + CLAIM_NO, new QFilter(CLAIM_NO, "in", noticeNos).toArray()).stream()
                .map(t -> t.getString(CLAIM_NO)).collect(Collectors.toSet());
        for (DynamicObject noticeBill : noticeBills) {
            if (claimBillnos != null && claimBillnos.contains(noticeBill.getString("billno"))) {
                // Errors are reported under the bill's sourceid rather than its own pk, and the
                // message names the trade detail number.
                operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(noticeBill.getLong("sourceid"), String.format(
                        ResManager.loadKDString("只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领。交易明细（编号：%s）取消通知认领失败。",
                                "CancelNoticeClaimService_10", TMC_BEI_BUSINESS), noticeBill.getString("tradedetailno")),
                        ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS)));
                // The continue makes each bill produce at most one error. The checks run in this
                // order: existing claim bill, then status, then merge.
                continue;
            }
            //处于待认领状态才能取消
            if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {  //待认领
                operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(noticeBill.getLong("sourceid"), String.format(
                        ResManager.loadKDString("交易明细编号%s取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。",
                                "CancelNoticeClaimService_1", TMC_BEI_BUSINESS), noticeBill.getString("tradedetailno")),
                        ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS)));
            } else if (MergeStatusEnum.MARFED.getValue().equals(noticeBill.getString("mergestatus"))) {
                //被合并的流水不能取消通知认领
                operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(noticeBill.getLong("sourceid"), String.format(
                        ResManager.loadKDString("交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且未被合并的交易明细才能取消通知认领。",
                                "CancelNoticeClaimService_9", TMC_BEI_BUSINESS), noticeBill.getString("tradedetailno")),
                        ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS)));
            } else {
                // Only bills passing all three checks are collected for deletion.
                claimIds.add(noticeBill.getPkValue());
            }
        }
        return claimIds;
    }


    private void execCancelOp(Set<Object> claimCenterIds, DynamicObject[] noticeBills, String billType) {
        // Declared outside the try block so the success ids can still be read after the
        // transaction handle is closed.
        OperationResult execOperate = null;
        // TX.requiresNew gives the delete its own transaction scope, separate from the surrounding
        // one.
        try (TXHandle tx = TX.requiresNew()) {
            //执行取消认领操作
            execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete",
                    "cas_claimcenterbill", claimCenterIds.toArray(), OperateOption.create());
            // Only the first error of the delete result is copied into this operation's result.
            if (!execOperate.isSuccess() && execOperate.getAllErrorInfo().size() > 0) {
                operationResult.addErrorInfo((OperateErrorInfo) execOperate.getAllErrorInfo().get(0));
            }
        }
        //成功后数据
        List<Object> successPkIds = execOperate.getSuccessPkIds();
        Map<Object, Map<String, List<Object>>> messageMap = new HashMap<>(successPkIds.size());
        // A single formatter is created here and shared across all genMessage calls in this loop.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject noticeBill : noticeBills) {
            if (successPkIds.contains(noticeBill.getPkValue())) {
                Map<String, List<Object>> message = genMessage(noticeBill, sdf, billType);
                // genMessage returns null when no notice is needed, and such bills are left out of
                // the map.
                if (EmptyUtil.isNoEmpty(message)) {
                    messageMap.put(noticeBill.getPkValue(), message);
                }

            }
        }
        //如配置发送取消认领消息，则一条记录生成一条消息
        if (ExtendConfigHelper.shouldSendCancelClaimMsg()) {
            RecClaimHelper.sendClaimNoticeMessage(messageMap, "cancel");
        }

    }

    /**
     * 生成发送消息体：接收方、消息标题、消息内容。
     */
    private Map<String, List<Object>> genMessage(DynamicObject noticeBill, SimpleDateFormat sdf, String billType) {
        //通知对象
        DynamicObjectCollection dycoll = noticeBill.getDynamicObjectCollection("entryentity1");
        // The sourceid is passed as billid so the notice extension knows which detail the cancel
        // concerns.
        Map<String, Object> data = new HashMap<>(16);
        data.put("billid", noticeBill.getLong("sourceid"));
        Map<String, List<Object>> noticeMap = genNoticeObjects(dycoll, data);
        // An empty recipient map means notification is off, so the caller receives null and sends
        // nothing for this bill.
        if (EmptyUtil.isEmpty(noticeMap)) {
            return null;
        }
        Map<String, List<Object>> message = new HashMap<>();
        message.putAll(noticeMap);

        //消息标题
        BigDecimal amount = "bei_intelrec".equals(billType) ? noticeBill.getBigDecimal("reamount") : noticeBill.getBigDecimal("payamount");
        String amountStr = BeiHelper.formatDecimal(amount, 2);
        String curSign = noticeBill.getDynamicObject("currency").getString("sign");
        String bizType = "bei_intelrec".equals(billType) ? ResManager.loadKDString("收款",
                "CancelNoticeClaimService_3", TMC_BEI_BUSINESS) : ResManager.loadKDString("付款",
                "CancelNoticeClaimService_4", TMC_BEI_BUSINESS);
        // The title fills %1$s with the business type, %2$s with the currency sign and %3$s with
        // the amount formatted to two decimals.
        String title = String.format(ResManager.loadKDString("1笔%1$s（金额：%2$s%3$s）已取消通知认领。",
                "CancelNoticeClaimService_5", TMC_BEI_BUSINESS), bizType, curSign, amountStr);
        message.put("title", Collections.singletonList(title));
        //消息正文
        String dateStr = "";
        // A missing trade time leaves the date empty instead of failing the format call.
        if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
            dateStr = sdf.format(noticeBill.getDate("tradetime"));
        }
        StringBuilder msgContent = new StringBuilder();
        // The business type fills both placeholders of the heading line, which is followed by a
        // newline and the detail line.
        msgContent.append(String.format(ResManager.loadKDString("以下%1$s取消通知认领，请进入%2$s入账中心查看详情：", "CancelNoticeClaimService_6", TMC_BEI_BUSINESS), bizType, bizType)).append("\n");
        String content = String.format(ResManager.loadKDString("%1$s金额：%2$s%3$s，对方户名：%4$s，摘要：%5$s，交易时间：%6$s，交易明细编号：%7$s，请知悉。",
                "CancelNoticeClaimService_7", TMC_BEI_BUSINESS), bizType, curSign, amountStr,
                noticeBill.getString("oppunit"), noticeBill.getString("description"),
                dateStr, noticeBill.getString("tradedetailno"));
        msgContent.append(content);
        message.put("content", Collections.singletonList(msgContent.toString()));
        //单据类型，用于创建消息的地址
        message.put("billtype", Collections.singletonList(billType + "_list"));
        return message;
    }

    private Map<String, List<Object>> genNoticeObjects(DynamicObjectCollection dycoll, Map<String, Object> data) {
        //from通知认领单通知对象
        Map<String, List<Object>> noticeMap = new HashMap<>(4);
        // The data map is replaced by the extension result for the cancelclaim scene. That result
        // supplies the isneednotice flag and optional recipient overrides.
        data = RecClaimHelper.getNoticeObjectExt(data, "cancelclaim");
        //是否通知认领
        Object needclaim = data.get("isneednotice");
        // Recipients are built only when the flag is present and true; otherwise the empty map is
        // returned.
        if (EmptyUtil.isNoEmpty(needclaim) && (boolean) needclaim) {
            // The entry rows are split into four lists by claimtype, and a row matching none of
            // the four types is dropped. All four keys are always present, even when a list is
            // empty.
            noticeMap.put("userids", dycoll.stream()
                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue()
                            , dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            noticeMap.put("usergroupids", dycoll.stream()
                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(),
                            dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            noticeMap.put("orgids", dycoll.stream()
                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue()
                            , dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            noticeMap.put("roleids", dycoll.stream()
                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue()
                            , dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            //扩展返回的通知对象不为空时覆盖
            for (Map.Entry<String, List<Object>> entry : noticeMap.entrySet()) {
                // Replacing the value of an existing key is not a structural change to the
                // HashMap, so updating it during this loop does not disturb the iteration.
                List<Object> noticeObjs = (List<Object>) data.get(entry.getKey());
                if (EmptyUtil.isNoEmpty(noticeObjs)) {
                    noticeMap.put(entry.getKey(), noticeObjs);
                }
            }
        }
        return noticeMap;
    }
}
