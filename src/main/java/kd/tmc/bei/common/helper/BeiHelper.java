/*
 * Small helpers of the bei operations: an error line of an operation result, and amounts as
 * messages show them.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class BeiHelper {

    public static OperateErrorInfo getOperateErrorInfo(Object pk, String message, String title) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setPkValue(pk);
        errorInfo.setMessage(message);
        errorInfo.setTitle(title);
        return errorInfo;
    }

    /**
     * The amount with thousand separators and the given number of decimals, e.g. 1234.5 and 2 give
     * "1,234.50"; null gives an empty text.
     */
    public static String formatDecimal(BigDecimal amount, int scale) {
        if (amount == null) {
            return "";
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < scale; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(pattern.toString()).format(amount.setScale(scale, RoundingMode.HALF_UP));
    }
}
