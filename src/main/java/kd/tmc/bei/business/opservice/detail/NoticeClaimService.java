/*
 * Sends bank transaction details out for claim according to receipt and payment rules, and
 * messages the users each rule names. process matches every detail to a rule entry and reads that
 * entry's save-notification config. Details with a usable config are cached, run through the
 * "pushandsave" operation on bei_transdetail_cas and then messaged. Details without one become
 * error entries. The success ids returned by that operation go into successPkIdList, which
 * noticeMessage uses to build message content and afterProcess writes to the result and the notice
 * log, so process must run before both.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.CasFlowConfirmLogHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ExtendConfigHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 通知认领
 */
public class NoticeClaimService extends AbstractTmcBizOppService {


    /**
     * Shared cache written in process: key id holds the detail's notification config JSON, and key
     * id + "rulesname" holds the matched rule name.
     */
    private static final IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    private static final Log LOGGER = LogFactory.getLog(NoticeClaimService.class);

    /**
     * Stays empty unless pushandsave ran, so afterProcess reports no successes when no detail had
     * a usable config.
     */
    private List<Object> successPkIdList = new ArrayList<>(10);

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(3);
        lst.add("receredtype");
        lst.add("claimnoticebillno");
        lst.add("debitamount");
        lst.add("creditamount");
        // 匹配规则名称
        lst.add("rulename");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> successDetails = new ArrayList<>(10);
        List<DynamicObject> failIds = new ArrayList<>(10);

        Map<String, String> ruleNotice = new HashMap<>(16);
        // All selected ids are matched in one call rather than once per detail.
        Object[] unNoticeIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.matchNoticeClaim(unNoticeIds);
        //获取当前流水匹配到的规则ID
        Set<Object> entryRuleIdSet = matchResultBeanList.stream().map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());
        // When a detail id appears in more than one match result, the later bean replaces the
        // earlier one.
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, e -> e, (v1, v2) -> v2));
        //根据匹配规则ID一次性把规则的认领消息推送配置查询出来
        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule", "entryentity.id,entryentity.e_savenotifi_TAG", new QFilter[]{new QFilter("entryentity.id", "in", entryRuleIdSet)});
        Map<Object, DynamicObject> ruleMap = ruleList.stream().collect(Collectors.toMap(e -> e.get("entryentity.id"), e -> e, (v1, v2) -> v2));
        for (DynamicObject dataEntity : dataEntities) {
            Object id = dataEntity.getPkValue();
            DynamicObject ruleResult = null;
            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            // A blank default is kept when nothing matched; such a detail has no ruleResult and
            // lands in failIds.
            String ruleName = " ";
            if (matchResultBean != null) {
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
                ruleName = matchResultBean.getNewRuleName();
            }
            // Turns false only when a custom-user config explicitly says no notice is needed.
            boolean isneedclaim = true;
            if (ruleResult != null) {
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // Only configs containing "customusers" are enriched with billid and ruleentryid
                // and passed to getNoticeObjectExt; any other non-empty config is used unchanged.
                if (StringUtils.isNotEmpty(notify) && notify.contains("customusers")) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(notify, Map.class);
                    data.put("billid", id);
                    data.put("ruleentryid", matchResultBean.getEntryRuleId());
                    data = RecClaimHelper.getNoticeObjectExt(data, "claim");
                    Object needclaim = data.get("isneednotice");
                    if (EmptyUtil.isNoEmpty(needclaim) && (Boolean)needclaim) {
                        notify = SerializationUtils.toJsonString(data);
                        // Setting notify to null here sends the detail to failIds at the blank
                        // check below.
                        if(!RecClaimHelper.checkEnableUserExist(data)) {
                            LOGGER.info("选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。");
                            notify = null;
                        }
                    } else {
                        // The detail is still pushed and cached, but it stays out of ruleNotice,
                        // so no user is messaged for it.
                        isneedclaim = false;
                    }
                }
                if (StringUtils.isNotBlank(notify)) {
                    successDetails.add(dataEntity);
                    // The cache is written before pushandsave runs, so entries exist even for
                    // details the operation later rejects.
                    cache.put(id.toString(), notify);
                    cache.put(id + "rulesname", ruleName);
                    if (isneedclaim) {
                        ruleNotice.put(id.toString(), notify);
                    }
                } else {
                    failIds.add(dataEntity);
                }
            } else {
                failIds.add(dataEntity);
            }
        }
        if (!successDetails.isEmpty()) {
            LOGGER.info("pushandsave:{}", successDetails);
            // Errors are read from the returned OperationResult rather than caught as exceptions.
            OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas", successDetails.stream().map(e -> e.get("id")).toArray(), OperateOption.create());
            // 认领操作错误结果收集
            successPkIdList = operationResult.getSuccessPkIds();
            List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfoList.isEmpty()) {
                // Each error or validation message from pushandsave is copied into this
                // operation's result at Error level, keeping its pk, title and message.
                allErrorOrValidateInfoList.forEach(errInfo -> {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(errInfo.getPkValue());
                    operateErrorInfo.setTitle(errInfo.getTitle());
                    operateErrorInfo.setMessage(errInfo.getMessage());
                    this.operationResult.addErrorInfo(operateErrorInfo);
                });
            }
            // Messages are sent only when at least one detail was pushed and the extended config
            // allows claim messages.
            if (ExtendConfigHelper.shouldSendClaimMsg()) {
                noticeMessage(ruleNotice);
            }
        }
        if (!failIds.isEmpty()) {
            // Every detail without a matched rule, a usable config or an enabled recipient gets
            // one error line formatted with its billno.
            failIds.forEach(detail -> {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setPkValue(detail.getPkValue());
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。", "ClaimRecWorkbenchList_1", "tmc-bei-business", new Object[0]), detail.get("billno")));
                this.operationResult.addErrorInfo(operateErrorInfo);
            });
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Replaces the success ids with those pushandsave returned, so failIds and rejected
        // details are not reported as successes.
        operationResult.setSuccessPkIds(successPkIdList);
        // Assumes every success pk is a Long, because each id is cast before it is logged.
        CasFlowConfirmLogHelper.saveNoticeLog(successPkIdList.stream().map(id -> (Long) id).collect(Collectors.toList()));
    }

    /**
     * 按规则汇总需通知的用户，并发送认领消息
     *
     * @param ruleNotice 流水ID -> 规则通知配置
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // One user set is built per ruleNotice entry, and each entry is one transaction detail.
        List<Set<Long>> ruleList = new ArrayList<>(ruleNotice.size());
        Set<Long> allUserId = new HashSet<>();

        // 循环获取规则的用户
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map  = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            List<Long> userGroupids = (List)map.get("usergroupids");
            List<Long> orgids = (List)map.get("orgids");
            List<String> roleids = (List)map.get("roleids");
            List<Object> userids = (List)map.get("userids");
            Set<Long> userIds = new HashSet<>();
            // 用户组
            if (!EmptyUtil.isEmpty(userGroupids)) {
                for (Long userGroupid : userGroupids) {
                    // Runs one query per user group. Only groups with enable = "1" are read, and a
                    // member is kept only when isUserEnable maps it to true.
                    DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{new QFilter("id", "=", userGroupid).and(new QFilter("enable", "=", "1"))}, null);
                    Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(userGroups.stream().map((o1) -> {
                        return o1.getLong("entryentity.userfield");
                    }).collect(Collectors.toList()));
                    List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                    userIds.addAll(enableUserIds);
                }
            }

            // 组织
            if (!EmptyUtil.isEmpty(orgids)) {
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids, true, false));
            }

            // 角色
            if (!EmptyUtil.isEmpty(roleids)) {
                for(String roleid : roleids) {
                    userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleid)));
                }
            }

            if (!EmptyUtil.isEmpty(userids)) {
                // Empty entries are dropped and the rest are parsed from their string form, so
                // "1001" and 1001 both become 1001L. A non-numeric value throws
                // NumberFormatException.
                List<Long> selectUserIds = userids.stream().filter(EmptyUtil::isNoEmpty).map((u) -> {
                    return Long.valueOf(u.toString());
                }).collect(Collectors.toList());
                Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(selectUserIds);
                List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                userIds.addAll(enableUserIds);
            }

            ruleList.add(userIds);
            allUserId.addAll(userIds);
        }

        // 用户 -> 数量
        Map<Long, Integer> userCount = new HashMap<>(allUserId.size());
        // Counts how many details list each user. With detail A giving {1, 2} and detail B giving
        // {2}, user 1 gets 1 and user 2 gets 2.
        int count = 0;
        for (Long userId : allUserId) {
            count = 0;
            for (Set<Long> set : ruleList) {
                if (set.contains(userId)) {
                    count++;
                }
            }

            userCount.put(userId, count);
        }

        // 数量 -> 用户
        Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
        for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
            Set<Long> users = noticeUsers.get(user.getValue());
            if (EmptyUtil.isEmpty(users)) {
                users = new HashSet<>();
            }

            users.add(user.getKey());
            noticeUsers.put(user.getValue(), users);
        }

        // 查询流水，拼接消息内容

        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "claimnoticebillno,creditamount,debitamount,bizdate,oppunit,billno,currency.sign currencysign", new QFilter("id", "in", successPkIdList).toArray());
        StringBuilder msgContent = new StringBuilder();
        msgContent.append(ResManager.loadKDString("请进入“资金结算”或“出纳”应用，“收付认领>认领公告”菜单进行处理。", "NoticeClaimService_1", "tmc-bei-business", new Object[0]));

        for (DynamicObject detail : details) {
            msgContent.append("\n");
            BigDecimal recAmount = detail.getBigDecimal("creditamount");
            BigDecimal payAmount = detail.getBigDecimal("debitamount");
            String claimBillNo = detail.getString("claimnoticebillno");
            String currencySign = detail.getString("currencysign");
            // A non-zero credit amount means a receipt, otherwise a payment. With credit 0 and
            // debit 150.5, the line is labelled as a payment and 150.5 is passed to formatDecimal
            // with 2.
            String bizType = recAmount.compareTo(BigDecimal.ZERO) != 0 ? ResManager.loadKDString("收款", "NoticeClaimService_2", "tmc-bei-business", new Object[0]) : ResManager.loadKDString("付款", "NoticeClaimService_3", "tmc-bei-business", new Object[0]);
            BigDecimal amount = recAmount.compareTo(BigDecimal.ZERO) != 0 ? recAmount : payAmount;
            String amountStr = BeiHelper.formatDecimal(amount, 2);
            String msg = String.format(ResManager.loadKDString("认领通知单：%1$s，%2$s金额：%3$s%4$s，对方户名：%5$s，交易时间：%6$s，交易明细编号：%7$s。", "NoticeClaimService_4", "tmc-bei-business", new Object[0]), claimBillNo, bizType, currencySign, amountStr, detail.getString("oppunit"), DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"), detail.getString("billno"));
            msgContent.append(msg);
        }

        // Sends one message per count group. All groups get the same body, and the title carries
        // the group's count.
        for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
            ClaimNoticeMesParam param = new ClaimNoticeMesParam();
            param.setTag(ResManager.loadKDString("收付认领", "NoticeClaimService_5", "tmc-bei-business", new Object[0]));
            param.setTitle(String.format(ResManager.loadKDString("%s笔款项需要认领，请尽快处理。", "NoticeClaimService_6", "tmc-bei-business", new Object[0]), notice.getKey()));
            param.setContent(msgContent.toString());
            param.setUserIds(notice.getValue());
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }

    }

}
