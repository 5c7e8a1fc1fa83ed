/*
 * Runs the account schedule tasks over schedule.json, reloaded before each test, and checks which
 * bank accounts and variables each task hands to AcctBankScheduleService. Its CALLS list holds one
 * map per call, with account ids under "ids" and the task's parameters under "variables". run
 * clears the list, executes the task with a parameter map built from name/value pairs, drains
 * ThreadPools and returns the first call. The reconciliation tasks are judged instead by the
 * bankstatus and modifytime of bei_elecbalancestate_acc records.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.AccountBatchTask;
import host.Host;
import host.am.AcctBankScheduleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.business.TestStore;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

class AccountScheduleTasksTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("schedule.json");
        // Clearing CALLS here covers tests that invoke a task without going through run.
        AcctBankScheduleService.CALLS.clear();
    }

    /**
     * Parameters come as alternating names and values, so "day", "2" becomes day=2, and an even
     * count is expected. A task that makes no call yields null rather than a map.
     */
    private static Map<String, Object> run(AbstractTask task, String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        AcctBankScheduleService.CALLS.clear();
        task.execute(RequestContext.get(), map);
        ThreadPools.drain();
        return AcctBankScheduleService.CALLS.isEmpty() ? null : AcctBankScheduleService.CALLS.get(0);
    }

    private static String state(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_elecbalancestate_acc").getString("bankstatus");
    }

    @Test
    void statementDownloadRunsOnEveryScheduledAccount() {
        // With no parameters, accounts 201, 202 and 203 are expected together in one call.
        assertEquals(Arrays.asList(201L, 202L, 203L), run(new BankStatementDownTask()).get("ids"));
    }

    @Test
    void historyBalanceFromDetailsTakesAccountsOpenOverTheCycle() {
        // A cycle of 3 keeps only accounts 201 and 202, and the cycle is passed on unchanged as a
        // string variable.
        Map<String, Object> call = run(new DetailsGenHistoryBlanceTask(), "schedule_cycle", "3");
        assertEquals(Arrays.asList(201L, 202L), call.get("ids"));
        assertEquals("3", ((Map<?, ?>) call.get("variables")).get("schedule_cycle"));
    }

    @Test
    void electronicStatementsGoToOpenBankInterfaceAccountsWithTheirMonth() {
        // The given month is passed through. When only "day" is given, the month is expected to be
        // "1".
        Map<String, Object> call = run(new DownElecStatementTask(), "month", "2");
        assertEquals(Arrays.asList(201L), call.get("ids"));
        assertEquals("2", ((Map<?, ?>) call.get("variables")).get("month"));
        assertEquals("1", ((Map<?, ?>) run(new DownElecStatementTask(), "day", "1").get("variables")).get("month"));
    }

    @Test
    void historyBalanceDownloadNamesItsAccountsByNumber() throws Exception {
        assertEquals(Arrays.asList(201L), run(new DownHistoryBalanceTask(), "schedule_cycle", "2").get("ids"));
        // Naming accounts 6222-0002 and 6222-0003 makes no call at all.
        assertEquals(null, run(new DownHistoryBalanceTask(), "bankaccountnumber", "6222-0002,6222-0003"));
        AcctBankScheduleService.CALLS.clear();
        // Host.run starts the task from command-style arguments with a key=value parameter. It
        // bypasses run, so the test drains and reads CALLS itself; of the two accounts named, only
        // 201 is picked.
        Host.run(new String[]{"task", DownHistoryBalanceTask.class.getName(), "bankaccountnumber=6222-0001,6222-0002"});
        ThreadPools.drain();
        assertEquals(Arrays.asList(201L), AcctBankScheduleService.CALLS.get(0).get("ids"));
    }

    @Test
    void historyDetailDownloadPassesWhereToDownloadFrom() {
        // downloadFromBank is passed through as given, and it is expected to be "false" when
        // omitted.
        Map<?, ?> variables = (Map<?, ?>) run(new DownHistoryDetailTask(), "download_day", "5", "downloadFromBank", "true").get("variables");
        assertEquals("true", variables.get("downloadFromBank"));
        assertEquals("5", variables.get("download_day"));
        assertEquals("false", ((Map<?, ?>) run(new DownHistoryDetailTask(), "day", "1").get("variables")).get("downloadFromBank"));
    }

    @Test
    void receiptDownloadPassesOverNothingToMatchButFailsOnOtherErrors() {
        // The first run marks detail 41 as matched to a receipt. The second run starts from a
        // cleared CALLS and still makes exactly one call instead of failing, though nothing is
        // left to match.
        assertEquals(Arrays.asList(201L), run(new ReceiptDownTask(), "day", "2").get("ids"));
        assertEquals(true, BusinessDataServiceHelper.loadSingle(41L, "bei_transdetail_cas").getBoolean("ismatchereceipt"));
        run(new ReceiptDownTask(), "day", "2");
        assertEquals(1, AcctBankScheduleService.CALLS.size());
        DynamicObject account = BusinessDataServiceHelper.loadSingle(201L, "bd_accountbanks");
        // Setting bebankfunc to "query" on account 201 removes its receipt function, and the next
        // run is expected to throw a KDBizException naming the account.
        account.set("bebankfunc", "query");
        SaveServiceHelper.save(new DynamicObject[]{account});
        assertEquals("account 6222-0001 has no receipt function",
                assertThrows(KDBizException.class, () -> run(new ReceiptDownTask(), "day", "2")).getMessage());
    }

    @Test
    void reconciliationSyncLocksAndSyncsTheOpenRecordsOfOpenAccounts() {
        assertEquals("OS", state(62));
        // While the syncstatus_mutex lock on record 62 is held, the sync leaves modifytime null.
        // After the lock is released, the record keeps OS but gains a modifytime.
        MutexServiceHelper.request("62", "bei_elecbalancestate_acc", "syncstatus_mutex");
        run(new ElecBalanceAccSyncTask(), "monthcycle", "2");
        assertEquals(null, BusinessDataServiceHelper.loadSingle(62L, "bei_elecbalancestate_acc").getDate("modifytime"));
        MutexServiceHelper.release("62", "bei_elecbalancestate_acc", "syncstatus_mutex");
        run(new ElecBalanceAccSyncTask(), "monthcycle", "2");
        assertEquals("OS", state(62));
        assertEquals(false, BusinessDataServiceHelper.loadSingle(62L, "bei_elecbalancestate_acc").getDate("modifytime") == null);
    }

    @Test
    void reconciliationQuerySkipsReconciledMonthsAndSavesTheRest() {
        // The query task is expected to leave record 61, whose month is reconciled, untouched and
        // to save record 62.
        run(new QueryElecBalanceAccTask(), "monthcycle", "3");
        assertEquals(null, BusinessDataServiceHelper.loadSingle(61L, "bei_elecbalancestate_acc").getDate("modifytime"));
        assertEquals(false, BusinessDataServiceHelper.loadSingle(62L, "bei_elecbalancestate_acc").getDate("modifytime") == null);
    }

    @Test
    void aBatchTaskOfAnotherModuleRunsItsOperationOnTheAccountsRecords() {
        // AccountBatchTask runs with no parameters, and records 61 and 62 are both expected to
        // gain a modifytime.
        run(new AccountBatchTask());
        List<Long> synced = Arrays.asList(61L, 62L);
        synced.forEach(id -> assertEquals(false, BusinessDataServiceHelper.loadSingle(id, "bei_elecbalancestate_acc").getDate("modifytime") == null));
    }
}
