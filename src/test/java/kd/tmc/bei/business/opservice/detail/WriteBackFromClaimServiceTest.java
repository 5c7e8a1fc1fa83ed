/*
 * Calls WriteBackFromClaimService directly on writeoff.json data. One test posts claim amounts to
 * detail 24, first partly and then fully, and cancels them. The other posts and cancels whole
 * receipt bills on details 21 and 22 and writes back a rule name.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.TestStore;

class WriteBackFromClaimServiceTest {
    private final WriteBackFromClaimService service = new WriteBackFromClaimService();

    @BeforeEach
    void load() {
        TestStore.loadExample("writeoff.json");
    }

    private static DynamicObject detail(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_transdetail_cas");
    }

    /**
     * Builds the map the service takes: detail 24 mapped to a mutable list holding one bill entry
     * with id 601, type, number and the given amount.
     */
    private static Map<Long, List<Map<String, Object>>> claim(String amount) {
        Map<String, Object> bill = new HashMap<>();
        bill.put("billId", 601L);
        bill.put("recedbilltype", "cas_claimbill");
        bill.put("recedbillnumber", "CLM-1");
        bill.put("amount", new BigDecimal(amount));
        return Collections.singletonMap(24L, new ArrayList<>(Collections.singletonList(bill)));
    }

    @Test
    void claimBillsArePostedInPartOrInFullAndTakenBack() {
        // Posting 30 leaves 50 unconfirmed, so the detail held 80. Posting 80 next for the same
        // bill 601 still leaves a single entry.
        service.writeBackTransDetail(claim("30"));
        DynamicObject part = detail(24);
        assertEquals("2", part.getString("receredtype"));
        assertEquals("claim", part.getString("receredway"));
        assertEquals(50, part.getBigDecimal("unconfirmamount").intValue());
        service.writeBackTransDetail(claim("80"));
        assertEquals("3", detail(24).getString("receredtype"));
        assertEquals(1, detail(24).getDynamicObjectCollection("recedbillentry").size());

        // Cancelling restores all 80 as unconfirmed, sets the type back to 0 and clears isreced.
        service.cancelWriteBackTransDetail(claim("80"));
        DynamicObject back = detail(24);
        assertEquals("0", back.getString("receredtype"));
        assertFalse(back.getBoolean("isreced"));
        assertEquals(80, back.getBigDecimal("unconfirmamount").intValue());
    }

    @Test
    void aBillPostsWholeDetailsAndTheRuleNameIsWrittenBack() {
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(501L, "cas_recbill");
        assertEquals(true, service.writeBack(new Object[]{21L, 22L}, recBill));
        assertEquals("REC-1", detail(22).getString("recedbillnumber"));
        assertEquals(50, detail(22).getDynamicObjectCollection("recedbillentry").get(0).getBigDecimal("e_amount").intValue());
        // With a null bill, writeBack returns false.
        assertEquals(false, service.writeBack(new Object[]{21L}, null));

        assertEquals(true, service.cancelWriteBack(new Object[]{21L}, recBill));
        assertEquals("0", detail(21).getString("receredtype"));
        // cancelWriteBackBatch needs only the detail ids to empty their bill entries.
        service.cancelWriteBackBatch(new Object[]{22L});
        assertEquals(0, detail(22).getDynamicObjectCollection("recedbillentry").size());
        service.cancelWriteBackBillno(Collections.singletonMap(22L, "rule A"));
        assertEquals("rule A", detail(22).getString("rulename"));
    }
}
