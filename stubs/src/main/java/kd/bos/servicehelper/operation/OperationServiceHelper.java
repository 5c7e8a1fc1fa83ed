// Stand-in for the platform's operation service: the one operation runner behind every operate helper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.entity.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entity, ORM.load(pks, EntityMetadataCache.getDataEntityType(entity)), option);
    }

    /**
     * Runs the operation the entity's metadata names: validators (unless the option sets ignoreValidation), then the service plug-ins' lifecycle
     * (prepare fields, before transaction, begin transaction, the operation type's own action, end
     * transaction, after transaction).
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> operation = (Map<String, Object>) type.getOperations().get(operationKey);
        if (operation == null) {
            throw new KDBizException(String.format("Entity %s has no operation %s.", entity, operationKey));
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String name : names(operation, "services")) {
            AbstractOperationServicePlugIn plugIn = newInstance(name);
            plugIn.initialize(opOption, result);
            plugIns.add(plugIn);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            valid.add(new ExtendedDataEntity(dataEntity));
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            boolean validate = !"true".equals(opOption.getVariableValue("ignoreValidation", "false"));
            for (String name : validate ? names(operation, "validators") : new ArrayList<String>()) {
                AbstractValidator validator = newInstance(name);
                validator.initialize(valid.toArray(new ExtendedDataEntity[0]), opOption, result.getValidateResult());
                validator.validate();
                valid.removeAll(validator.getFailedEntities());
            }
            if (valid.isEmpty() && dataEntities.length > 0) {
                // Every row was refused: the operation ends after validation.
                result.setSuccessPkIds(new ArrayList<>());
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
            DynamicObject[] data = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            List<Object> successPkIds = new ArrayList<>();
            List<Object> failed = new ArrayList<>();
            result.setSuccessPkIds(successPkIds);
            try (TXHandle tx = TX.required()) {
                try {
                    OperationTransactionArgs args = new OperationTransactionArgs(operationKey, data);
                    plugIns.forEach(p -> p.beginOperationTransaction(args));
                    failed.addAll(act(operation, entity, data, result));
                    plugIns.forEach(p -> p.endOperationTransaction(args));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            if (result.getSuccessPkIds() == successPkIds) {
                // Ids are read after the action, so new objects report the ids their save gave them.
                for (DynamicObject obj : data) {
                    if (!failed.contains(obj.getPkValue())) {
                        successPkIds.add(obj.getPkValue());
                    }
                }
            }
            OperationTransactionArgs after = new OperationTransactionArgs(operationKey, data);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setMessage(e.getMessage());
            result.addErrorInfo(error);
            result.setSuccessPkIds(new ArrayList<>());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** The operation type's own action; returns the ids of the entities it failed on. */
    private static List<Object> act(Map<String, Object> operation, String entity, DynamicObject[] data, OperationResult result) {
        String opType = String.valueOf(operation.get("type"));
        switch (opType) {
            case "push":
                return push(operation, entity, data, result);
            case "save":
                ORM.save(data);
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : data) {
                    ids.add(obj.getPkValue());
                }
                ORM.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
                break;
            case "submit":
            case "audit":
            case "unaudit":
                for (DynamicObject obj : data) {
                    obj.set("billstatus", "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A");
                }
                ORM.save(data);
                break;
            case "donothing":
                break;
            default:
                throw new KDBizException("Unknown operation type " + opType + ".");
        }
        return new ArrayList<>();
    }

    /**
     * Push and save: each source gives a new target bill (the operation's "target") whose fields take the source
     * values the operation's "mapping" names (target field: source field); the target's save operation saves it and
     * the source-target link goes into T_BOTP_BillTracker.
     */
    private static List<Object> push(Map<String, Object> operation, String entity, DynamicObject[] data, OperationResult result) {
        String target = String.valueOf(operation.get("target"));
        JSONObject mapping = (JSONObject) operation.get("mapping");
        List<Object> failed = new ArrayList<>();
        for (DynamicObject source : data) {
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            mapping.forEach((field, path) -> bill.set(field, source.get(String.valueOf(path))));
            OperationResult saved = executeOperate("save", target, new DynamicObject[]{bill}, OperateOption.create());
            if (saved.isSuccess()) {
                DB.execute(DBRoute.basedata, "INSERT INTO T_BOTP_BillTracker (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID,"
                        + " FCREATETIME) VALUES (?, ?, ?, ?, ?, ?)", new SqlParameter[]{param(DB.genLongId("T_BOTP_BillTracker")),
                        param(EntityMetadataCache.loadTableDefine(entity, entity).getTableId()), param(source.getPkValue()), param(EntityMetadataCache.loadTableDefine(target, target).getTableId()), param(bill.getPkValue()),
                        param(new java.util.Date())});
            } else {
                failed.add(source.getPkValue());
                for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                    OperateErrorInfo error = new OperateErrorInfo();
                    error.setPkValue(source.getPkValue());
                    error.setMessage(info.getMessage());
                    result.addErrorInfo(error);
                }
            }
        }
        return failed;
    }

    private static SqlParameter param(Object value) {
        return new SqlParameter("", 0, value);
    }

    private static List<String> names(Map<String, Object> operation, String key) {
        Object names = operation.get(key);
        return names == null ? new ArrayList<>() : ((JSONArray) names).toJavaList(String.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Plug-in " + className + " cannot be created: " + e);
        }
    }
}
