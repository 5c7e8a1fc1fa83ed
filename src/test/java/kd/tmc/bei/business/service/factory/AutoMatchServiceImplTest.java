/*
 * Checks the auto-match service from AutoMatchServiceFactory: execute posts pairings of
 * transaction details with receipt bills, and cancel undoes them one bill at a time. The data
 * comes from writeoff.json, reloaded before each test. Results are read back from
 * bei_transdetail_cas.
 */
package kd.tmc.bei.business.service.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

class AutoMatchServiceImplTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("writeoff.json");
    }

    /**
     * Builds a pairing of a detail id and a bill id with the given amount. The bill number is
     * derived from the id, so bill 501 gives "REC-1" and 502 gives "REC-2".
     */
    private static AutoMatchInfoParam match(long detail, long bill, String amount) {
        return new AutoMatchInfoParam("bei_intelrec", "TD", detail, "cas_recbill", "REC-" + (bill - 500), bill, 0L, 1L, "",
                new BigDecimal(amount), "", null);
    }

    private static DynamicObject detail(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_transdetail_cas");
    }

    @Test
    void postsTheDetailsNotHeldBackAndCancelsPostingBillByBill() {
        // Detail 21 is paired across two bills for 70 + 30 = 100. Detail 22 is passed in the
        // held-back set, so only 21 is expected to change, taking its rule name from the map keyed
        // by its id.
        List<AutoMatchInfoParam> params = Arrays.asList(match(21, 501, "70"), match(21, 502, "30"), match(22, 501, "50"));
        AutoMatchServiceFactory.getAutoMatchService().execute(params, "autowriteoff", Collections.singletonMap(21L, "rule A"),
                true, Collections.singleton(22L));
        assertEquals("3", detail(21).getString("receredtype"));
        assertEquals("rule A", detail(21).getString("rulename"));
        assertEquals("REC-1,REC-2", detail(21).getString("recedbillnumber"));
        assertEquals("0", detail(22).getString("receredtype"));

        // Cancelling the 30 pairing with false leaves 21 partly posted (type 2) with 30
        // unconfirmed. Cancelling the remaining pairing with true is expected to reset it fully.
        AutoMatchServiceFactory.getAutoMatchService().cancel(Collections.singletonList(match(21, 502, "30")), false);
        assertEquals("2", detail(21).getString("receredtype"));
        assertEquals(30, detail(21).getBigDecimal("unconfirmamount").intValue());
        AutoMatchServiceFactory.getAutoMatchService().cancel(Collections.singletonList(match(21, 501, "70")), true);
        assertEquals("0", detail(21).getString("receredtype"));
        assertEquals(false, detail(21).getBoolean("isreced"));
    }

    @Test
    void aDetailPairedWithSeveralBillsIsPostedUpToItsOwnAmount() {
        // The two pairings sum to 200, yet the test expects 100 confirmed and 0 unconfirmed. The
        // rule map is null here.
        AutoMatchServiceFactory.getAutoMatchService().execute(Arrays.asList(match(21, 501, "100"), match(21, 502, "100")),
                "handwriteoff", null, true, Collections.emptySet());
        assertEquals("3", detail(21).getString("receredtype"));
        assertEquals(100, detail(21).getBigDecimal("confirmamount").intValue());
        assertEquals(0, detail(21).getBigDecimal("unconfirmamount").intValue());
    }
}
