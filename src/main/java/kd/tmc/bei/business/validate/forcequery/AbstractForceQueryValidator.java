/*
 * The check before a force query of bank payment results: the bank is asked again only for bills
 * whose payment result is still unconfirmed. Each kind of bill names the field that holds its pay
 * status.
 */
package kd.tmc.bei.business.validate.forcequery;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

public abstract class AbstractForceQueryValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add(getPayStatusField());
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            if (!BeBillStatusEnum.NC.getValue().equals(data.getDataEntity().getString(getPayStatusField()))) {
                addErrorMessage(data, ResManager.loadKDString("只有付款状态为“交易未确认”的单据才能强制查询。",
                        "AbstractForceQueryValidator_0", "tmc-bei-business"));
            }
        }
    }

    protected abstract String getPayStatusField();
}
