/*
 * Loads three unreserved details and sets status B and batch BATCH-1 on two of them after loading.
 * It then runs writeoffcampon to check that the operation saves exactly what the caller set and
 * nothing else.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class TransDetailWriteOffCampOnServiceTest {
    @BeforeEach
    void load() {
        // writeoffbatch starts as a single space, which is why the assertions trim it before
        // comparing.
        TestStore.load("{'bei_transdetail_cas': ["
                + "{'id': 11, 'billno': 'TD-1', 'creditamount': 500, 'writeoffstatus': 'A', 'writeoffbatch': ' '},"
                + "{'id': 12, 'billno': 'TD-2', 'debitamount': 80, 'writeoffstatus': 'A', 'writeoffbatch': ' '},"
                + "{'id': 13, 'billno': 'TD-3', 'writeoffstatus': 'A', 'writeoffbatch': ' '}]}");
    }

    @Test
    void savesTheReservationTheCallerSetOnTheLoadedDetails() {
        // Only two fields are loaded. The later billno and creditamount checks show that saving
        // these partial objects leaves the other fields intact.
        DynamicObject[] details = TmcDataServiceHelper.load("bei_transdetail_cas", "writeoffstatus,writeoffbatch",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(11L, 12L))});
        for (DynamicObject detail : details) {
            detail.set("writeoffstatus", "B");
            detail.set("writeoffbatch", "BATCH-1");
        }

        // The objects themselves are passed rather than ids, so the operation receives the
        // in-memory changes.
        OperationResult result = OperationServiceHelper.executeOperate("writeoffcampon", "bei_transdetail_cas",
                details, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList(11L, 12L), result.getSuccessPkIds());
        for (DynamicObject row : QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,creditamount,writeoffstatus,writeoffbatch", null, "id")) {
            // Detail 13 was not selected, so it must keep status A and a blank batch.
            boolean reserved = row.getLong("id") != 13L;
            assertEquals(reserved ? "B" : "A", row.getString("writeoffstatus"));
            assertEquals(reserved ? "BATCH-1" : "", row.getString("writeoffbatch").trim());
        }
        DynamicObject first = QueryServiceHelper.queryOne("bei_transdetail_cas", "billno,creditamount",
                new QFilter[]{new QFilter("id", "=", 11L)});
        assertEquals("TD-1", first.getString("billno"));
        assertEquals(0, first.getBigDecimal("creditamount").compareTo(new java.math.BigDecimal(500)));
    }
}
