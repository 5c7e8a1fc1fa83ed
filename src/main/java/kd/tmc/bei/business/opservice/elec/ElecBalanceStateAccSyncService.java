/*
 * Synchronises electronic balance reconciliation accounts by passing the selected entities and
 * this operation's result to ElecBalanceStateAccServiceHelper with the "acc_sync_" prefix.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * <p>
 * 电子余额调节表同步
 * </p>
 */
public class ElecBalanceStateAccSyncService extends AbstractTmcBizOppService {

    /**
     * Adds currency, period and accountbank to the inherited selector so that the helper gets
     * these fields on each entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("currency");
        selector.add("period");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // 调用AQAP接口
        ElecBalanceStateAccServiceHelper.excuteToAqapService(dataEntities, operationResult, "acc_sync_");
    }
}
