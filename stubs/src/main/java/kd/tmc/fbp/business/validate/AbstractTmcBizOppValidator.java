// Stand-in for the shared treasury framework's validator base: validate() hands the data entities on.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {
    /** The fields the validator reads; a new list each call, so subclasses add to it. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
