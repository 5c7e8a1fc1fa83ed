/*
 * Writes the values a receipt/payment rule fills in onto the bill pushed from a transaction
 * detail: each fill value with a non-empty value goes to the bill's field of the same name, where
 * the bill has one; the rule's name (e_rulesname) is no bill field.
 */
package kd.tmc.bei.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

public class WorkBenchFillBill {

    public static void setRecValueByRule(Map<String, Object> fills, DynamicObject recBill) {
        setValue(fills, recBill);
    }

    public static void setPayValueByRule(Map<String, Object> fills, DynamicObject payBill) {
        setValue(fills, payBill);
    }

    public static void setTransBillValue(Map<String, Object> fills, DynamicObject transBill) {
        setValue(fills, transBill);
    }

    private static void setValue(Map<String, Object> fills, DynamicObject bill) {
        for (Map.Entry<String, Object> fill : fills.entrySet()) {
            if (!"e_rulesname".equals(fill.getKey()) && bill.containsProperty(fill.getKey()) && EmptyUtil.isNoEmpty(fill.getValue())) {
                bill.set(fill.getKey(), fill.getValue());
            }
        }
    }
}
