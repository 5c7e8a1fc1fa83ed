// Stand-in for the platform's save service: direct saves, and the save operation through the operation runner.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return ORM.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
