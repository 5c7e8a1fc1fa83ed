/*
 * Checks that transaction details may be sent out for claim notification. The first pass checks
 * each row's own state: its confirmation status, whether a claim-center bill already uses it as a
 * source, its KD flag, and its write-off status. The KD flag check is dropped only when an
 * extension helper allows skipping it for "noticeclaim". The second pass matches the rows against
 * receive and pay rules, loads each matched rule entry's saved notification setting from
 * cas_recpayrule, and fails rows whose chosen user groups or roles hold no enabled user. Both
 * passes run for every row, so errors add up.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 通知认领的校验器
 *
 */
public class NoticeClaimValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the status, KD flag, bill number and write-off fields that validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("kdretflag");
        selector.add("billno");
        selector.add("writeoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 查找可跳过kd标识校验的流水
        Set<String> ids = Arrays.stream(dataEntities).map(d -> String.valueOf(d.getDataEntity().getPkValue()))
                .collect(Collectors.toSet());
        // Maps each detail id to whether its KD flag check may be skipped for this operation. Ids
        // that are not in the map are treated as not skippable further down.
        Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("noticeclaim", ids.stream().map(Long::valueOf).collect(Collectors.toList()));
        // 如果已经生成过单据了,也不允许通知认领
        DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id, sourceid", new QFilter[]{
                new QFilter("sourceid", "in", ids)
        });
        // Source ids of existing claim-center bills. A detail found here has already been
        // notified.
        Set<Object> noticeIds = claimNoticeBills.stream().map(o->o.get("sourceid")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transDetail = dataEntity.getDataEntity();
            // 判断状态是否可以
            if (StringUtils.equals("3", transDetail.getString("receredtype"))) {
                String msg = ResManager.loadKDString("已确认的数据不能通知认领。", "NoticeClaimValidator_0", "tmc-bei-business", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            } else {
                if (noticeIds.contains(String.valueOf(transDetail.getPkValue()))) {
                    String msg = ResManager.loadKDString("已被通知认领数据不能重复通知认领。", "NoticeClaimValidator_1", "tmc-bei-business", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }
                // 判断是否有KD标识
                boolean skipKDFlag = kdFlagCheckMap.get(transDetail.getLong("id")) !=null ?kdFlagCheckMap.get(transDetail.getLong("id")):false;
                // A row with any nonblank KD flag fails unless it is allowed to skip the check.
                if (EmptyUtil.isNoEmpty(transDetail.getString("kdretflag")) && !skipKDFlag) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                            "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[]{transDetail.getString("billno")}));
                }

                String writeOffStatus = transDetail.getString("writeoffstatus");
                // 核销状态不为空且不为未核销时提示
                if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许通知认领。", "NoticeClaimValidator_3", "tmc-bei-business", new Object[] {
                            transDetail.getString("billno")}));
                }
            }
        }
        // Every row goes to rule matching, including rows that already failed above.
        Object[] billIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getPkValue()).toArray();

        // The distinct entry rule ids from the match results are used to load all needed rule
        // entries in one query. The results are then keyed by detail id, and a later result
        // replaces an earlier one with the same id.
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.matchNoticeClaim(billIds);
        // 处理 entryRuleId
        Set<Object> entryRuleIdSet = matchResultBeanList.stream().map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());
        // 处理为map ,id作为 key 查找
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream().collect(
                Collectors.toMap(MatchResultBean::getId, e -> e, (v1, v2) -> v2));
        // 规则
        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule", "entryentity.id,entryentity.e_savenotifi_TAG", new QFilter[]{
                new QFilter("entryentity.id", "in", entryRuleIdSet)
        });
        // 处理为map ,id作为 key 查找
        Map<Object, DynamicObject> ruleMap = ruleList.stream().collect(
                Collectors.toMap(e -> e.get("entryentity.id"), e -> e, (v1, v2) -> v2));
        // Each row finds its match result by primary key and then its matched rule entry. Rows
        // with no match, or whose entry is not found, skip this check.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transDetail = dataEntity.getDataEntity();
            Object id = transDetail.getPkValue();
            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            DynamicObject ruleResult = null;
            if (matchResultBean != null) {
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
            }
            if (ruleResult != null){
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // Settings that contain "customusers" are skipped. Any other nonblank setting is
                // parsed from JSON into a map, and RecClaimHelper decides whether an enabled user
                // exists.
                if (StringUtils.isNotBlank(notify) && !notify.contains("customusers")) {
                    Map<String, Object> noticeData = SerializationUtils.fromJsonString(notify, Map.class);
                    if (!RecClaimHelper.checkEnableUserExist(noticeData)) {
                        // 选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。", "NoticeClaimValidator_2",
                                "tmc-bei-business", new Object[0]));
                    }
                }
            }

        }
    }
}
