/*
 * Rejects saving a cross transaction type marked as default when another default already exists
 * for the same bank category and country or region. Only records with the default flag set are
 * checked. For each one it queries bei_crosstrantype for other default ids that match both keys,
 * and any hit adds an error.
 */
package kd.tmc.bei.business.validate.crosstrantype;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 同一银行类别、国家和地区只能存在一个默认交易类型
 *
 */
public class CrossTranTypeSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the bank category and default flag to the fields loaded for validation.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankcate");
        selector.add("isdefault");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            Boolean isDefault = info.getBoolean("isdefault");
            if (isDefault) {
                QFilter bCateF = new QFilter("bankcate", "=",
                        info.getDynamicObject("bankcate").getPkValue());
                QFilter isDefaultF = new QFilter("isdefault", "=", "1");
                // Stays null when the record has no saved id, so a new record is compared against
                // every existing default.
                QFilter excIdF = null;
                Object pkValue = info.getPkValue();
                // A nonzero id means an existing record is being saved, so its own row is left out
                // of the duplicate search.
                if (pkValue != null && ((Long) pkValue).intValue() != 0) {
                    excIdF = new QFilter("id", "!=", pkValue);
                }
                DynamicObjectCollection exisData = QueryServiceHelper.query("bei_crosstrantype", "id",
                        new QFilter[] {bCateF, isDefaultF, excIdF, new QFilter("bdcountry",
                                "=", info.getDynamicObject("bdcountry").getPkValue())});
                // Any match at all means a second default would exist for the same bank category
                // and country.
                if (EmptyUtil.isNoEmpty(exisData)) {
                    addErrorMessage(data, ResManager.loadKDString("同一银行类别、国家和地区只能存在一个默认交易类型。",
                            "CrossTranTypeSaveValidator_0", "tmc-bei-business", new Object[0]));
                }
            }
        }
    }
}
