// Stand-in for the cash and fund modules' save of a bill generated from a transaction detail (receipt, payment and
// transfer bills): numbers it, links it to its source detail in the bill-tracking tables, and posts the detail to it:
// confirmed, by rule (with the rule's name, from the option's ruleNameMap) or by hand, with the bill in its entry.
package host.cas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;

import org.apache.commons.lang3.tuple.Pair;

public class GeneratedBillSaveService extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(OperationTransactionArgs e) {
        String ruleNames = getOption().containsVariable("ruleNameMap") ? getOption().getVariableValue("ruleNameMap") : "{}";
        Map<String, String> ruleNameMap = new HashMap<>();
        JSON.parseObject(ruleNames, Map.class).forEach((id, name) -> ruleNameMap.put(String.valueOf(id), (String) name));
        for (DynamicObject bill : e.getDataEntities()) {
            String entity = bill.getDataEntityType().getName();
            if (bill.getString("billno") == null || bill.getString("billno").trim().isEmpty()) {
                bill.set("billno", entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-" + DB.genLongId(entity));
            }
            String sourceType = bill.getString("sourcebilltype");
            if (sourceType == null || sourceType.isEmpty()) {
                continue;
            }
            long sourceId = bill.getLong("sourcebillid");
            EntityMetadataCache.loadTableDefine(sourceType, sourceType);
            EntityMetadataCache.loadTableDefine(entity, entity);
            List<Pair<Long, Long>> link = new ArrayList<>(1);
            link.add(Pair.of(sourceId, (Long) bill.getPkValue()));
            CasBotpHelper.batchSaveRelation(DBRoute.basedata, sourceType, entity, link);
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(sourceId, "bei_transdetail_cas");
            String ruleName = ruleNameMap.get(String.valueOf(sourceId));
            detail.set("receredtype", "3");
            detail.set("receredway", ruleName == null ? "hand" : "rule");
            detail.set("rulename", ruleName);
            detail.set("isreced", true);
            detail.set("recedbilltype", entity);
            detail.set("recedbillnumber", bill.getString("billno"));
            DynamicObject row = detail.getDynamicObjectCollection("recedbillentry").addNew();
            row.set("e_recedbilltype", entity);
            row.set("e_recedbillno", bill.getString("billno"));
            row.set("e_recedbillid", bill.getPkValue());
            row.set("e_amount", detail.getBigDecimal("creditamount").signum() != 0 ? detail.getBigDecimal("creditamount") : detail.getBigDecimal("debitamount"));
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
    }
}
