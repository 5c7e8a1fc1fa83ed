/*
 * Sends feedback on electronic balance reconciliation statements by passing the selected entities
 * and this operation's result to ElecBalanceStateAccServiceHelper with the
 * "balancestate_feedback_" prefix.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * <p>
 * 电子余额调节表反馈
 * </p>
 *
 */
public class ElecBalanceStateAccFeedBackService extends AbstractTmcBizOppService {

    /**
     * Adds currency, period and accountbank to the base selector so that these fields are present
     * on the entities given to the helper.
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
        ElecBalanceStateAccServiceHelper.excuteToAqapService(dataEntities, operationResult, "balancestate_feedback_");
    }
}
