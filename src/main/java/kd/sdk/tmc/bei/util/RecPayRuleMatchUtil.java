/*
 * Matches transaction details with the receipt/payment rules (cas_recpayrule) for a claim notice.
 * A detail is matched by the enabled rules of its direction (receipt when it has a credit amount,
 * else payment; a rule without direction serves both), taken in rule-number order: the first rule
 * entry whose counterparty and keyword the detail's counterparty name and description contain (a
 * blank condition holds for every detail) is its match, named by the entry, else by the rule.
 * Details no entry matches get no result.
 */
package kd.sdk.tmc.bei.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecPayRuleMatchUtil {

    public static List<MatchResultBean> matchNoticeClaim(Object[] transDetailIds) {
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id,creditamount,oppunit,description",
                new QFilter[]{new QFilter("id", "in", transDetailIds)});
        DynamicObjectCollection entries = QueryServiceHelper.query("cas_recpayrule",
                "name,direction,entryentity.id,entryentity.e_name,entryentity.e_oppunit,entryentity.e_keyword",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
        List<MatchResultBean> results = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            BigDecimal credit = detail.getBigDecimal("creditamount");
            String direction = credit != null && credit.signum() != 0 ? "rec" : "pay";
            for (DynamicObject entry : entries) {
                String ruleDirection = entry.getString("direction");
                if ((EmptyUtil.isEmpty(ruleDirection) || direction.equals(ruleDirection))
                        && holds(detail.getString("oppunit"), entry.getString("entryentity.e_oppunit"))
                        && holds(detail.getString("description"), entry.getString("entryentity.e_keyword"))) {
                    String entryName = entry.getString("entryentity.e_name");
                    results.add(new MatchResultBean(detail.get("id"), entry.get("entryentity.id"),
                            EmptyUtil.isEmpty(entryName) ? entry.getString("name") : entryName));
                    break;
                }
            }
        }
        return results;
    }

    private static boolean holds(String value, String condition) {
        return EmptyUtil.isEmpty(condition) || value != null && value.contains(condition.trim());
    }
}
