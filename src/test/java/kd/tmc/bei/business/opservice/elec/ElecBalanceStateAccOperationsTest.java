/*
 * Exercises the operations on bei_elecbalancestate_acc reconciliation-state records, and the
 * balance query that creates them, against schedule.json, which is reloaded before every test.
 * Each operation goes through run. Each check rereads the record from storage through record, so
 * assertions see saved values rather than objects held in memory.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.business.TestStore;

class ElecBalanceStateAccOperationsTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("schedule.json");
    }

    /**
     * Runs one operation on a single id with default options. ThreadPools is drained before
     * returning, so work the operation queued in the background is handled before the caller
     * inspects records.
     */
    private static OperationResult run(String entity, String op, Long id) {
        OperationResult result = OperationServiceHelper.executeOperate(op, entity, new Object[]{id}, OperateOption.create());
        ThreadPools.drain();
        return result;
    }

    private static DynamicObject record(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_elecbalancestate_acc");
    }

    @Test
    void queryTellsOfReconciledMonthsAndSavesTheBanksOtherRecords() {
        // The query for id 71 is expected to refuse the month that is already reconciled. It still
        // saves the record the bank returned for account 202, which the lookup below finds by
        // accountbank.
        OperationResult result = run("bei_queryelecbalance_acc", "queryelecbalance", 71L);

        assertEquals("银行账号：6222-0001，币种：Renminbi，在2026年10月已完成余额对账，不能再次查询。", result.getMessage());
        DynamicObject added = QueryServiceHelper.queryOne("bei_elecbalancestate_acc", "bankstatus,balance",
                new QFilter[]{new QFilter("accountbank", "=", 202L)});
        assertEquals("OS", added.getString("bankstatus"));
        assertEquals(50, added.getBigDecimal("balance").intValue());
    }

    @Test
    void submitFeedbackAndSyncFollowTheBank() {
        run("bei_elecbalancestate_acc", "submit", 62L);
        assertEquals("BP", record(62).getString("bankstatus"));
        DynamicObject matched = record(62);
        // Marking the record matched and saving it before feedback is the setup behind the
        // expectation that feedback moves it to OC and keeps matchresult Y.
        matched.set("matchresult", "Y");
        SaveServiceHelper.save(new DynamicObject[]{matched});
        run("bei_elecbalancestate_acc", "feedback", 62L);
        assertEquals("OC", record(62).getString("bankstatus"));
        assertEquals("Y", record(62).getString("matchresult"));
        // syncstatus runs on a different record, 61, and is expected to leave it in OC as well.
        run("bei_elecbalancestate_acc", "syncstatus", 61L);
        assertEquals("OC", record(61).getString("bankstatus"));
    }

    @Test
    void aRecordTheBankDoesNotHoldIsRefusedWithItsMessage() {
        DynamicObject unknown = record(61);
        // Pointing record 61 at account 202 and saving it sets up a submit the bank holds no
        // reconciliation for. The expected text is every error message joined with no separator,
        // so any extra error would change the string.
        unknown.set("accountbank", 202L);
        SaveServiceHelper.save(new DynamicObject[]{unknown});
        OperationResult result = run("bei_elecbalancestate_acc", "submit", 61L);
        assertEquals("no reconciliation of 6222-0002 for 202610",
                result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining()));
    }
}
