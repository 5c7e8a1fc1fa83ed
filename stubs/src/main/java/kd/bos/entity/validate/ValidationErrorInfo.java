// Stand-in for the platform's validation message on one data entity.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String billNo, ExtendedDataEntity dataEntity, String errorCode, String title,
            String message, ErrorLevel level) {
        setPkValue(dataEntity.getDataEntity().getPkValue());
        setTitle(title);
        setMessage(message);
        setLevel(level);
    }
}
