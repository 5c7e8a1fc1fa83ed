/*
 * Pushes source bills (transaction details) to target bills as the source entity's push operation
 * to that target (with the conversion rule id, or any when none is given) maps their fields: each
 * source gives a new target bill with its own id, in draft, that records its source bill and type.
 * The targets are returned unsaved; their save links them to their sources.
 */
package kd.tmc.bei.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BeiBotpHelper {

    public static DynamicObject[] push(DynamicObject[] sources, String targetEntity, String ruleId) {
        if (sources.length == 0) {
            return new DynamicObject[0];
        }
        String sourceEntity = sources[0].getDataEntityType().getName();
        JSONObject mapping = null;
        for (Object op : EntityMetadataCache.getDataEntityType(sourceEntity).getOperations().values()) {
            JSONObject operation = (JSONObject) op;
            JSONObject parameter = operation.getJSONObject("parameter");
            if ("push".equals(operation.getString("type")) && targetEntity.equals(operation.getString("target"))
                    && (EmptyUtil.isEmpty(ruleId) || parameter != null && ruleId.equals(parameter.getString("ruleid")))) {
                mapping = operation.getJSONObject("mapping");
            }
        }
        if (mapping == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有从%1$s到%2$s的转换规则。", "BeiBotpHelper_0",
                    "tmc-bei-business", new Object[0]), sourceEntity, targetEntity));
        }
        DynamicObject[] targets = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            for (Map.Entry<String, Object> field : mapping.entrySet()) {
                target.set(field.getKey(), sources[i].get(String.valueOf(field.getValue())));
            }
            target.set("id", DB.genLongId(targetEntity));
            target.set("billstatus", BillStatusEnum.SAVE.getValue());
            target.set("sourcebillid", sources[i].getPkValue());
            target.set("sourcebilltype", sourceEntity);
            targets[i] = target;
        }
        return targets;
    }
}
