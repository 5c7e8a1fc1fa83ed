/*
 * Submits confirmation of electronic balance reconciliation statements by passing the selected
 * entities and this operation's result to ElecBalanceStateAccServiceHelper with the
 * "balancestate_submit_" prefix.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * <p>
 * 电子余额调节表确认提交
 * </p>
 *
 */
public class ElecBalanceStateAccCommitBeService extends AbstractTmcBizOppService {

    /**
     * Extends the inherited selector list so that currency, period and accountbank are loaded on
     * the entities the helper receives.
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
        ElecBalanceStateAccServiceHelper.excuteToAqapService(dataEntities, operationResult, "balancestate_submit_");
    }
}
