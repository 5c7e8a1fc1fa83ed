/*
 * Runs the bank query tasks for balances, transaction details and receipts, plus the combined
 * online query, against bank.json reloaded before each test. Every task goes through run with
 * accounts 201 and 202, a three-day range and a JSON request context, under a task id the test
 * chooses. Results are read from that task id's bei_queryrequestrecord rows and formatted by
 * records. Some tests reload the JSON with text replaced to change the page size, time-outs or
 * detail ids. The last test checks that each progress click opens its own form carrying the task
 * id.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.task.balance.QueryBalanceTask;
import kd.tmc.bei.business.task.balance.QuerybalanceProgressClick;
import kd.tmc.bei.business.task.online.OnlineQueryProgressClick;
import kd.tmc.bei.business.task.online.OnlineQueryTask;
import kd.tmc.bei.business.task.receipt.QueryReceiptProgressClick;
import kd.tmc.bei.business.task.receipt.QueryReceiptTask;
import kd.tmc.bei.business.task.transdetail.QueryTransDetailProgressClick;
import kd.tmc.bei.business.task.transdetail.QueryTransDetailTask;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.progress.TmcProgressClick;

class QueryTasksTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("bank.json");
    }

    /**
     * The task id is set before execute because it is the key that records later filters on.
     */
    private static void run(AbstractTask task, long taskId) {
        Map<String, Object> params = new HashMap<>();
        params.put("accountid", Arrays.asList(201L, 202L));
        params.put("startdate", "2026-12-01");
        params.put("enddate", "2026-12-03");
        params.put("RequestContext", "{\"currUserId\":10,\"orgId\":100}");
        task.setTaskId(String.valueOf(taskId));
        task.execute(RequestContext.get(), params);
    }

    /**
     * Rows are sorted as strings, each reading "account/currency:status" with any exception text
     * appended directly. So "202/1:2account..." is account 202, currency 1, status 2 and its
     * exception.
     */
    private static List<String> records(long taskId) {
        return QueryServiceHelper.query("bei_queryrequestrecord", "accountbank.fbasedataid,currency,status,exception",
                new QFilter[]{new QFilter("taskid", "=", taskId)}, "id").stream()
                .map(r -> r.getString("accountbank.fbasedataid") + "/" + r.getString("currency") + ":" + r.getString("status") + r.getString("exception"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void balanceQueryRecordsEachBatchAndSavesTheBanksBalances() {
        // Renaming account 202 to a number the bank does not know makes both of its currency rows
        // fail with status 2. Account 201 succeeds with status 1, and its two balances are saved.
        DynamicObject payroll = BusinessDataServiceHelper.loadSingle(202L, "bd_accountbanks");
        payroll.set("bankaccountnumber", "6222-0009");
        SaveServiceHelper.save(new DynamicObject[]{payroll});
        run(new QueryBalanceTask(), 7);

        assertEquals(Arrays.asList("201/1:1", "202/1:2account 6222-0009 is not registered at the bank",
                "202/2:2account 6222-0009 is not registered at the bank"), records(7));
        assertEquals(2, QueryServiceHelper.query("bei_bankbalance", "id", new QFilter[]{new QFilter("accountbank", "=", 201L)}).size());
        // The task record is expected to carry query type "bal".
        assertEquals("bal", BusinessDataServiceHelper.loadSingle(7L, "bei_querytask").getString("querytype"));
    }

    @Test
    void balanceQueryBatchesTheAccountsOfOneCurrencyAndInterface() {
        // With batchdownaccountsnum set to 2, all three account/currency strings succeed but only
        // two request records exist. So one record covers both 201 and 202 in currency 1.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bei_serviceconfig");
        config.set("batchdownaccountsnum", 2);
        SaveServiceHelper.save(new DynamicObject[]{config});
        run(new QueryBalanceTask(), 9);

        assertEquals(Arrays.asList("201/1:1", "202/1:1", "202/2:1"), records(9));
        assertEquals(2, QueryServiceHelper.query("bei_queryrequestrecord", "id", new QFilter[]{new QFilter("taskid", "=", 9L)}).size());
    }

    @Test
    void detailQueryStartsAtThePredictedDateSkipsBlockedAccountsAndDropsWhatTheBankNoLongerHas() {
        // Only account 201 yields a request record, and only details D2 and D3 remain stored
        // afterwards.
        run(new QueryTransDetailTask(), 8);

        assertEquals(Arrays.asList("201/1:1"), records(8));
        List<String> detailIds = QueryServiceHelper.query("bei_transdetail_cas", "detailid", new QFilter[0]).stream()
                .map(r -> r.getString("detailid")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("D2", "D3"), detailIds);
    }

    @Test
    void detailQueryOfABankThatTimesOutReadsEveryPageFromTheGateway() throws Exception {
        // The JSON is reloaded with one item per page and a time-out flag on the entry with
        // balance 1000. The outcome is expected to match the normal run.
        TestStore.load(new String(Files.readAllBytes(Paths.get("examples", "bank.json")), StandardCharsets.UTF_8)
                .replace("\"pageSize\": 2", "\"pageSize\": 1").replace("\"balance\": 1000,", "\"balance\": 1000, \"timeout\": true,"));
        run(new QueryTransDetailTask(), 8);

        assertEquals(Arrays.asList("201/1:1"), records(8));
        assertEquals(Arrays.asList("D2", "D3"), QueryServiceHelper.query("bei_transdetail_cas", "detailid", new QFilter[0]).stream()
                .map(r -> r.getString("detailid")).sorted().collect(Collectors.toList()));
    }

    @Test
    void detailQueryKeepsADetailThatAnEarlierPageFoundByItsUniqueSequence() throws Exception {
        // Here entry D2 is renamed D8X with unique sequence D8. With one item per page, D8 is
        // expected to be stored alongside D2 and D3.
        TestStore.load(new String(Files.readAllBytes(Paths.get("examples", "bank.json")), StandardCharsets.UTF_8)
                .replace("\"pageSize\": 2", "\"pageSize\": 1").replace("\"id\": \"D2\",", "\"id\": \"D8X\", \"uniqueSeq\": \"D8\","));
        run(new QueryTransDetailTask(), 8);

        assertEquals(Arrays.asList("D2", "D3", "D8"), QueryServiceHelper.query("bei_transdetail_cas", "detailid", new QFilter[0]).stream()
                .map(r -> r.getString("detailid")).sorted().collect(Collectors.toList()));
    }

    @Test
    void receiptQueryDownloadsUnlessTheAccountIsLocked() {
        // Account 202 is refused with the message that it is already downloading receipts, while
        // 201 downloads receipt R1. The op_receipt lock on 201 can be taken afterwards, so the
        // task released it.
        run(new QueryReceiptTask(), 9);

        assertEquals(Arrays.asList("201/1:1", "202/1:2该账户正在下载电子回单，请稍后再试。"), records(9));
        assertEquals("R1", QueryServiceHelper.queryOne("bei_elecreceipt", "receiptno", new QFilter[0]).getString("receiptno"));
        assertTrue(MutexServiceHelper.request("201", "bd_accountbanks", "op_receipt"));
    }

    @Test
    void onlineQueryRunsABalanceAndADetailQueryAsChildTasks() {
        run(new OnlineQueryTask(), 10);

        // The parent task stores its children's ids comma-separated in sontaskids. The first child
        // is the balance query with three rows, the second the detail query.
        String[] children = BusinessDataServiceHelper.loadSingle(10L, "bei_querytask").getString("sontaskids").split(",");
        assertEquals("bal", BusinessDataServiceHelper.loadSingle(Long.valueOf(children[0]), "bei_querytask").getString("querytype"));
        assertEquals(3, records(Long.parseLong(children[0])).size());
        assertEquals(Arrays.asList("201/1:1"), records(Long.parseLong(children[1])));
    }

    @Test
    void eachProgressClickOpensItsFormForTheTask() {
        // Every click is shown task id 10. FormView.SHOWN is cleared first so that only the four
        // forms opened here are counted, in order.
        TaskInfo task = new TaskInfo();
        task.setId("10");
        FormView.SHOWN.clear();
        for (TmcProgressClick click : Arrays.asList(new QuerybalanceProgressClick(), new QueryTransDetailProgressClick(),
                new QueryReceiptProgressClick(), new OnlineQueryProgressClick())) {
            click.showExecuteProgress(task);
        }
        assertEquals(Arrays.asList("bei_querybalance", "bei_querytransdetail", "bei_queryreceipt", "bei_onlinequeryresult"),
                FormView.SHOWN.stream().map(f -> f.getFormId()).collect(Collectors.toList()));
        // No shown form may carry a taskid custom parameter other than "10".
        assertNull(FormView.SHOWN.stream().filter(f -> !"10".equals(f.getCustomParams().get("taskid"))).findAny().orElse(null));
    }
}
