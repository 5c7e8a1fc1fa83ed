/*
 * Saves the selected transaction details straight back with SaveServiceHelper.update. Whatever
 * writeoffstatus and writeoffbatch values the entities hold when process runs are persisted, and
 * nothing here checks or changes them.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description 更新核销状态和核销批次号
 */
public class TransDetailWriteOffCampOnService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("writeoffbatch");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        /**
        * 更新核销状态
        */
        SaveServiceHelper.update(dynamicObjects);
    }
}
