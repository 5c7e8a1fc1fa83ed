/*
 * Extension point: names the bill fields that fill a payment detail's payerCity and payerProvince.
 */
package kd.sdk.tmc.bei.extpoint.bankpay;

import java.util.Map;

public interface IBankPayDetailExt {
    Map<String, String> getPayDetailExtFields();
}
