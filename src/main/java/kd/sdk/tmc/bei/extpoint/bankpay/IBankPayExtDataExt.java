/*
 * Extension point: names the bill fields copied into a payment detail's extension data.
 */
package kd.sdk.tmc.bei.extpoint.bankpay;

import java.util.Set;

public interface IBankPayExtDataExt {
    Set<String> getPayExtDataFields();
}
