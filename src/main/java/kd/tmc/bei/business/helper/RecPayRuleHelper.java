/*
 * Works out, by the receipt/payment rules (cas_recpayrule), which bill each transaction detail is
 * posted to and what the rule fills in: the rule entry the detail matches (RecPayRuleMatchUtil)
 * gives the short target type (e_billtype: recbill, paybill, upbill or downbill) and the fill
 * values (e_fill_TAG, a JSON object), to which the rule name is added as e_rulesname. A detail no
 * rule matches is an error by detail: thrown, or added to the result.
 */
package kd.tmc.bei.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class RecPayRuleHelper {

    public static Map<Long, Pair<String, Map<String, Object>>> getBillNameByMatchRuleApiFill(Object[] pks, String type, boolean throwErr, OperationResult result) {
        List<MatchResultBean> matches = RecPayRuleMatchUtil.matchNoticeClaim(pks);
        Map<Object, DynamicObject> entries = QueryServiceHelper.query("cas_recpayrule", "entryentity.id,entryentity.e_billtype,entryentity.e_fill_TAG",
                new QFilter[]{new QFilter("entryentity.id", "in", matches.stream().map(MatchResultBean::getEntryRuleId).toArray())})
                .stream().collect(Collectors.toMap(entry -> entry.get("entryentity.id"), entry -> entry, (a, b) -> a));
        Map<Long, Pair<String, Map<String, Object>>> bills = new HashMap<>(pks.length);
        for (MatchResultBean match : matches) {
            DynamicObject entry = entries.get(match.getEntryRuleId());
            String fill = entry.getString("entryentity.e_fill_TAG");
            Map<String, Object> fills = EmptyUtil.isEmpty(fill) ? new HashMap<>(1) : JSON.parseObject(fill);
            fills.put("e_rulesname", match.getNewRuleName());
            bills.put(Long.valueOf(match.getId().toString()), Pair.of(entry.getString("entryentity.e_billtype"), fills));
        }
        for (DynamicObject detail : QueryServiceHelper.query("bei_transdetail_cas", "id,billno", new QFilter[]{new QFilter("id", "in", pks)})) {
            if (bills.containsKey(detail.getLong("id"))) {
                continue;
            }
            String message = String.format(ResManager.loadKDString("交易明细编号：%s没有匹配到生单规则。", "RecPayRuleHelper_0", "tmc-bei-business"), detail.getString("billno"));
            if (throwErr) {
                throw new KDBizException(message);
            }
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setPkValue(detail.getLong("id"));
            errorInfo.setMessage(message);
            result.addErrorInfo(errorInfo);
        }
        return bills;
    }
}
