/*
 * Extension point: names the bill fields that take the reserved values (reversed1 to reversed4) of
 * a bank payment result query.
 */
package kd.sdk.tmc.bei.extpoint.bankpay;

import java.util.Map;

public interface IAfterBankPayQueryExt {
    Map<String, String> getExtReversedFields();
}
