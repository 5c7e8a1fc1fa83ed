/*
 * The bills a transaction detail is posted to: the rows of its recedbillentry, one per bill (or
 * bill entry) with the amount posted and the operation that posted it.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AutoMatchHelper {

    public static void deleteRecedBillEntry(DynamicObject transDetail) {
        transDetail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * Removes the rows of the one bill.
     */
    public static void deleteRecedBillEntry(DynamicObject transDetail, long billId) {
        transDetail.getDynamicObjectCollection("recedbillentry").removeIf(row -> row.getLong("e_recedbillid") == billId);
    }

    public static void setRecedBillEntry(DynamicObject transDetail, String billType, String billNo, long billId,
                                         long entryId, String entryNo, BigDecimal amount, String opNumber, String matchAmtField) {
        DynamicObjectCollection rows = transDetail.getDynamicObjectCollection("recedbillentry");
        DynamicObject row = rows.addNew();
        row.set("e_recedbilltype", billType);
        row.set("e_recedbillno", billNo);
        row.set("e_recedbillid", billId);
        row.set("e_recedbillentryid", entryId);
        row.set("e_recedbillentryno", entryNo);
        row.set("e_amount", amount);
        row.set("e_opnumber", opNumber);
        row.set("e_matchamtfield", matchAmtField);
    }

    /**
     * The numbers of the bills the details are posted to.
     */
    public static List<String> getRecedBillNumber(DynamicObject[] transDetails) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject transDetail : transDetails) {
            transDetail.getDynamicObjectCollection("recedbillentry").forEach(row -> numbers.add(row.getString("e_recedbillno")));
        }
        return numbers;
    }
}
