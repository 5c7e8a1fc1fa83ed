/*
 * Downloads transaction details page by page through the bank service facade and checks the saved
 * detail rows, the bank statement linked to one of them, the failure when no coding rule numbers
 * new details, and a bank timeout. `query` builds a fresh query over a three-day range; the first
 * test passes the same query object to two calls, so it carries the paging state (`isLastPage`)
 * from the first page to the next. `detail` finds a row by its bank detail id and loads it in
 * full.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.ebservice.request.DownTransDetailBuilder;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;

class DetailQueryServiceTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("bank.json");
    }

    private static DetailQueryInfo query(long acctId) {
        DetailQueryInfo info = new DetailQueryInfo();
        info.setBankAcct(BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks"));
        info.setCurr(BusinessDataServiceHelper.loadSingle(1L, "bd_currency"));
        info.setBeginDate(DateUtils.stringToDate("2026-12-01", "yyyy-MM-dd"));
        info.setEndDate(DateUtils.stringToDate("2026-12-03", "yyyy-MM-dd"));
        return info;
    }

    /**
     * The query returns only the id, so the full object is loaded by that id to read any field.
     */
    private static DynamicObject detail(String detailId) {
        DynamicObject row = QueryServiceHelper.queryOne("bei_transdetail_cas", "id", new QFilter[]{new QFilter("detailid", "=", detailId)});
        return BusinessDataServiceHelper.loadSingle(row.getLong("id"), "bei_transdetail_cas");
    }

    @Test
    void savesEachPageAddingNewDetailsAndSparingTheKeyFieldsOfLinkedOnes() {
        DetailQueryInfo info = query(201);
        TransDetailResult first = EBServiceFacadeFactory.getBankService().downTransDetails(info);

        // The first page reports three details in total, and the progress of 66 matches two of
        // them done with the fraction cut down to a whole number.
        assertEquals(3, first.getTotalCount());
        assertEquals(66, first.getProgress());
        // The match map hands back one operate option marked for updates and one marked for
        // inserts.
        assertEquals("update", ((OperateOption) first.getMatchMap().get("updateOperateOption")).getVariableValue("operationType"));
        assertEquals("insert", ((OperateOption) first.getMatchMap().get("newOperateOption")).getVariableValue("operationType"));
        assertFalse(info.isLastPage());
        // D1 is new: the coding rule gives it a number, and it is saved with receredtype 0,
        // synonym set and opposite account 202.
        DynamicObject added = detail("D1");
        assertEquals("TD-0004", added.getString("billno"));
        assertEquals("0", added.getString("receredtype"));
        assertTrue(added.getBoolean("synonym"));
        assertEquals(202L, added.getLong("opprelacct"));
        // D2 already existed and is linked: its error type becomes U, its credit and balance hold
        // 200 and 1350, and its statement 81 gets the new bank detail number and the same balance.
        DynamicObject linked = detail("D2");
        assertEquals("U", linked.getString("errortype"));
        assertEquals(0, linked.getBigDecimal("creditamount").compareTo(new BigDecimal("200")));
        assertEquals(0, linked.getBigDecimal("transbalance").compareTo(new BigDecimal("1350")));
        DynamicObject statement = BusinessDataServiceHelper.loadSingle(81L, "cas_bankstatement");
        assertEquals("N-2B", statement.getString("bankdetailno"));
        assertEquals(0, statement.getBigDecimal("balanceamt").compareTo(new BigDecimal("1350")));

        // The second call with the same query reads the next page and marks it as the last.
        EBServiceFacadeFactory.getBankService().downTransDetails(info);
        assertTrue(info.isLastPage());
        DynamicObject charge = detail("D3");
        assertEquals("SEQ-3", charge.getString("bankcheckflag"));
        assertTrue(charge.getBoolean("iskdretflag"));
        assertTrue(charge.getBoolean("isbankwithholding"));
        assertEquals("2026-12-03", DateUtils.formatString(charge.getDate("bizdate"), "yyyy-MM-dd"));
    }

    @Test
    void failsThePageWhenNoCodingRuleNumbersNewDetails() {
        // With every coding rule deleted, new details cannot be numbered: the page fails with that
        // message, the query is not successful, and the table holds two rows afterwards.
        DeleteServiceHelper.delete("bos_coderule", new QFilter[0]);
        DetailQueryInfo info = query(201);
        TransDetailResult result = EBServiceFacadeFactory.getBankService().downTransDetails(info);

        assertEquals("交易明细编号不存在，不允许更新数据，请启用合适的交易明细编码规则。", result.getErrMsg());
        assertFalse(info.isSuccess());
        assertEquals(2, QueryServiceHelper.query("bei_transdetail_cas", "id", new QFilter[0]).size());
    }

    @Test
    void marksABankTimeoutAndReadsWhatTheGatewayHoldsWithoutTheBank() {
        DetailQueryInfo info = query(202);
        TransDetailResult result = EBServiceFacadeFactory.getBankService().downTransDetails(info);
        // Account 202's bank times out; the result flags a timeout and keeps the read error text.
        assertTrue(result.isTimeOut());
        assertEquals("云ERP客户端", DownTransDetailBuilder.buildHeader("queryTransDetail", "CNY").getClientName());
        assertEquals("Read timed out", result.getErrMsg());

        // With downloading from the bank off, the same account's details are read from what the
        // gateway holds, which saves E1 with a credit of 7.
        DetailQueryInfo local = query(202);
        local.setDownloadFromBank(false);
        EBServiceFacadeFactory.getBankService().downTransDetails(local);
        assertEquals(0, detail("E1").getBigDecimal("creditamount").compareTo(new BigDecimal("7")));
    }
}
