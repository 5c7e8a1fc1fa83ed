/*
 * Drives the bank service facade against a store reloaded from the bank example data before each
 * test, then reads rows back to see what each call saved. The tests cover paying and syncing
 * payment bills, downloading balances, receipts and statements, electronic balance reconciliation,
 * and bank account sync. JUnit makes a new instance for each test, so `bank` is fetched from the
 * factory per test, while `load` resets the store so every test starts from the same rows. Calls
 * that write state are followed by fresh loads or queries, never by reading the objects passed in.
 */
package kd.tmc.bei.business.ebservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

class EBServiceFacadeImplTest {
    private final IEBServiceFacade bank = EBServiceFacadeFactory.getBankService();

    /**
     * Tests write payment states, balances and reconciliation rows, so without this reload one
     * test's writes would become the next test's input.
     */
    @BeforeEach
    void load() {
        TestStore.loadExample("bank.json");
    }

    /**
     * Loads the row again from the store, so an assert after a facade call sees what that call
     * saved rather than an object already held in memory.
     */
    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void paysEachBillOnceAndWritesTheBanksStatesBack() {
        List<SyncStatusInfo> infos = bank.pay(Arrays.asList(load("bei_bankpaybill", 301), load("bei_bankpaybill", 302)), false);

        // Results follow the order of the bills passed in: bill 301 comes first and links to pay
        // bill 401, then bill 302.
        assertEquals("TS", infos.get(0).getBankPayStatus());
        assertEquals(401L, infos.get(0).getPayBillId());
        assertEquals("TF", infos.get(1).getBankPayStatus());
        // A failed payment carries the bank's message on its detail and has no pay date.
        assertEquals("insufficient balance", infos.get(1).getDetailList().get(0).getEbStatusMsg());
        assertNull(infos.get(1).getDetailList().get(0).getPayDate());
        // The bank's state is also written onto the bill itself, which the fresh load shows.
        assertEquals("TS", load("bei_bankpaybill", 301).getString("bankpaystate"));
        // The bank answers a repeated payment with its first result: 301 is not paid twice.
        assertEquals("TS", bank.pay(Collections.singletonList(load("bei_bankpaybill", 301)), false).get(0).getBankPayStatus());

        // Syncing an agent-pay bill reports the business entity it came from and one state per
        // entry, here the second entry mapped to business entry 4112.
        List<SyncStatusInfo> synced = bank.sync("bei_bankagentpay", Collections.singletonList(311L));
        assertEquals("cas_agentpaybill", synced.get(0).getEntityType());
        assertEquals(4112L, synced.get(0).getDetailList().get(1).getPayBillEntryId());
        assertEquals("TS", synced.get(0).getDetailList().get(1).getBankEntryPayStatus());
        SyncStatusInfo transDown = bank.sync("bei_banktransdownbill", Collections.singletonList(321L)).get(0);
        assertEquals("fca_transdownbill", transDown.getEntityType());
        assertEquals(4211L, transDown.getDetailList().get(0).getPayBillEntryId());

        // The third argument maps bill 311's entry 4111 to a message; with it given, the bill ends
        // in TF and keeps that text as its return message.
        bank.updateStatus(new DynamicObject[]{load("bei_bankagentpay", 311)}, Collections.emptyList(),
                Collections.singletonMap(311L, Collections.singletonMap(4111L, "refunded")));
        assertEquals("TF", load("bei_bankagentpay", 311).getString("paystate"));
        assertEquals("refunded", load("bei_bankagentpay", 311).getString("bankreturnmsg"));

        // An entity with no payment mapping is refused with a business exception whose message
        // names that entity.
        KDBizException unsupported = assertThrows(KDBizException.class,
                () -> bank.sync("bei_transdetail_cas", Collections.singletonList(21L)));
        assertEquals("不支持的付款单据类型: bei_transdetail_cas。", unsupported.getMessage());
    }

    @Test
    void downloadsSaveBalancesReceiptsAndStatementsOrReportTheBanksRefusal() {
        BalanceQueryInfo query = new BalanceQueryInfo(new BalanceQueryParam(null,
                DateUtils.stringToDate("2026-12-01", "yyyy-MM-dd"), DateUtils.stringToDate("2026-12-03", "yyyy-MM-dd"), null));
        query.setBankAccts(Arrays.asList("6222-0001", "6222-0002"));
        query.setCurrency(load("bd_currency", 1));
        // A null error message means the bank answered for both accounts; the three-day range
        // leaves three balance rows, and account 202's row for the last day holds 57.
        assertNull(bank.queryBatchBalance(query).getErrMsg());
        DynamicObject balance = QueryServiceHelper.queryOne("bei_bankbalance", "amount,lstbalance", new QFilter[]{
                new QFilter("accountbank", "=", 202L), new QFilter("bizdate", "=", "2026-12-03")});
        assertEquals(0, balance.getBigDecimal("amount").compareTo(new BigDecimal("57")));
        assertEquals(3, QueryServiceHelper.query("bei_bankbalance", "id", new QFilter[0]).size());

        query.setBankAccts(Collections.singletonList("6222-0009"));
        // An account the bank does not know is reported through the result's error message, not
        // thrown.
        assertEquals("account 6222-0009 is not registered at the bank", bank.queryBatchBalance(query).getErrMsg());

        assertNull(bank.downReceipt(new ReceiptQueryParam(load("bd_accountbanks", 201), load("bd_currency", 1),
                DateUtils.stringToDate("2026-12-01", "yyyy-MM-dd"), DateUtils.stringToDate("2026-12-01", "yyyy-MM-dd"))).getErrMsg());
        assertEquals("D1", QueryServiceHelper.queryOne("bei_elecreceipt", "detailid", new QFilter[]{
                new QFilter("receiptno", "=", "R1")}).getString("detailid"));

        ElecStatementPram statement = new ElecStatementPram();
        statement.setBankAcct(load("bd_accountbanks", 201));
        statement.setCurrency(load("bd_currency", 1));
        statement.setBeginDate(DateUtils.stringToDate("2026-11-01", "yyyy-MM-dd"));
        statement.setEndDate(DateUtils.stringToDate("2026-11-30", "yyyy-MM-dd"));
        // A month-long statement download saves the statement numbered S-2611.
        assertNull(bank.downElecStatement(statement).getErrMsg());
        assertEquals("S-2611", QueryServiceHelper.queryOne("bei_elecstatement", "statementno", new QFilter[0]).getString("statementno"));
    }

    @Test
    void eBalanceRecordsFollowTheBanksReconciliationStates() {
        DynamicObject acct = load("bd_accountbanks", 201);
        DynamicObject cny = load("bd_currency", 1);
        ElecBalanceAccQueryParam query = new ElecBalanceAccQueryParam();
        query.setAccNos(Collections.singletonList("6222-0001"));
        query.setCurrency(cny);
        query.setStartMonth(DateUtils.stringToDate("2026-10-01", "yyyy-MM-dd"));
        query.setEndMonth(DateUtils.stringToDate("2026-11-01", "yyyy-MM-dd"));
        assertEquals(1, bank.queryElecBalanceAcc(query).getData().size());

        BalanceReconciliationParam record = new BalanceReconciliationParam();
        record.setBankAcct(acct);
        record.setCurrency(cny);
        record.setPeriod(DateUtils.stringToDate("2026-11-01", "yyyy-MM-dd"));
        // Committing the month sets the bank status to BP; feedback with match result Y then moves
        // it to OC and stores Y.
        bank.commitBeElecBalanceAcc(record);
        assertEquals("BP", state("bankstatus"));
        UpdateBalanceReconciliationParam feedback = new UpdateBalanceReconciliationParam();
        feedback.setBankAcct(acct);
        feedback.setCurrency(cny);
        feedback.setPeriod(record.getPeriod());
        feedback.setMatchResult("Y");
        bank.feedBackElecBalanceAcc(feedback);
        assertEquals("OC", state("bankstatus"));
        assertEquals("Y", state("matchresult"));

        QueryBalanceReconciliationParam missing = new QueryBalanceReconciliationParam();
        missing.setBankAcct(acct);
        missing.setCurrency(cny);
        missing.setPeriod(DateUtils.stringToDate("2026-10-01", "yyyy-MM-dd"));
        // A month the bank holds no reconciliation for comes back as an error naming the account
        // and the month in yyyyMM form.
        assertEquals("no reconciliation of 6222-0001 for 202610", bank.syncElecBalanceAcc(missing).getErrMsg());
        assertEquals(true, bank.matchElecBalance(acct, true).getData().get(0).get("bound"));
    }

    /**
     * Reads one field of account 201's reconciliation state for the month the test commits, after
     * each facade call.
     */
    private static String state(String field) {
        return QueryServiceHelper.queryOne("bei_elecbalancestate_acc", field, new QFilter[]{
                new QFilter("accountbank", "=", 201L), new QFilter("period", "=", "2026-11-01")}).getString(field);
    }

    @Test
    void accountSyncRegistersAccountsAndRefusesToDeleteAnUnknownOne() {
        DynamicObject acct = load("bd_accountbanks", 202);
        // The first sync with true succeeds; the same call again gets the bank's "not registered"
        // text, and the login list then fails, so after the first call the bank no longer knows
        // account 202.
        assertEquals(EBResultStatusCode.SUCCESS, bank.syncBankAcct(acct, true).getStatusCode());
        assertEquals("account 6222-0002 is not registered at the bank", bank.syncBankAcct(acct, true).getMessage());
        assertEquals(EBResultStatusCode.ERROR, bank.getBankLoginList(acct).getStatusCode());
        // Syncing both accounts with false reports a count of 2, after which account 201 has two
        // logins.
        assertEquals(2, bank.syncBankAccts(Arrays.asList(load("bd_accountbanks", 201), acct), false).getData());
        assertEquals(Arrays.asList("LOGIN-A", "LOGIN-B"), bank.getBankLoginList(load("bd_accountbanks", 201)).getData());
    }
}
