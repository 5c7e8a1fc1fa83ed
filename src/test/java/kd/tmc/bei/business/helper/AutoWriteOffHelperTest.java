/*
 * Runs automatic write-off of selected bank transaction details against payment bills and reads
 * cas_autowriteoffresult to see which groups formed and under which rule. The tests cover
 * one-to-one, one-to-many and many-to-one groups, the purge of older results, the row limit, blank
 * input to the old amount decoder, the rule flag for several matching bills, per-company rules and
 * entry-level write-off. `rows` wraps ids as selected list rows, and `results` turns a run's rows
 * into sorted "rule:bill:entry" strings, so the order in which results are saved does not matter.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.business.TestStore;
import kd.tmc.fbp.common.util.DateUtils;

class AutoWriteOffHelperTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("autowriteoff.json");
    }

    private static ListSelectedRowCollection rows(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        return rows;
    }

    @Test
    void matchesOneToOneOneToManyAndManyToOneAndPurgesOlderResults() throws Exception {
        // The purge runs once a day; another run of the day has moved it on.
        java.lang.reflect.Field purgeDate = AutoWriteOffHelper.class.getDeclaredField("doOpDate");
        // doOpDate is private and static, so it is set by reflection, and unlike the store it is
        // not reset between tests in the same JVM.
        purgeDate.setAccessible(true);
        purgeDate.set(null, DateUtils.getCurrentDate());
        // A result created a day earlier, which the run's purge is expected to remove.
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("cas_autowriteoffresult");
        old.set("number", "OP-0");
        old.set("createtime", DateUtils.getLastDay(DateUtils.getCurrentDate(), 1));
        SaveServiceHelper.save(new DynamicObject[]{old});

        assertTrue(AutoWriteOffHelper.autoWriteOff(rows(41, 42, 43, 44, 45), "OP-1", "pay"));
        // The write-off hands work to the thread pool, so the pool is drained before any result is
        // read.
        ThreadPools.drain();

        // A TreeMap keyed by entry sequence keeps the groups in order; each row becomes its
        // record's first three letters plus its bill id, for example "bei41".
        Map<Integer, List<String>> bySeq = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_autowriteoffresult", "number,entryseq,entryentity.record,entryentity.billid",
                new QFilter[0], "entryseq")) {
            assertEquals("OP-1", row.getString("number"));
            bySeq.computeIfAbsent(row.getInt("entryseq"), k -> new ArrayList<>())
                    .add(row.getString("entryentity.record").substring(0, 3) + row.getLong("entryentity.billid"));
        }
        // Group 1 pairs one detail with one bill, group 2 one detail with two bills, and group 3
        // two details with one bill.
        assertEquals(Arrays.asList("bei41", "cas501"), bySeq.get(1));
        assertEquals(Arrays.asList("bei42", "cas502", "cas503"), bySeq.get(2));
        assertEquals(Arrays.asList("bei43", "bei44", "cas504"), bySeq.get(3));
        assertNull(QueryServiceHelper.queryOne("cas_autowriteoffresult", "id", new QFilter[]{new QFilter("number", "=", "OP-0")}));
    }

    @Test
    void refusesMoreThanTenThousandRowsAndDecodesOldAmounts() {
        // 10001 copies of one id exceed the ten-thousand limit and throw before any matching,
        // while an empty selection returns false without throwing.
        long[] ids = new long[10001];
        Arrays.fill(ids, 41L);
        assertEquals("选择记录不能超过一万条。", assertThrows(KDBizException.class,
                () -> AutoWriteOffHelper.autoWriteOff(rows(ids), "OP-2", "pay")).getMessage());
        assertEquals(false, AutoWriteOffHelper.autoWriteOff(rows(), "OP-3", "pay"));

        assertEquals(new BigDecimal("100.5"), AutoWriteOffCalMultiHelper.decodeAmountOld("MTAwLjU="));
        // A blank string decodes to zero rather than failing.
        assertEquals(BigDecimal.ZERO, AutoWriteOffCalMultiHelper.decodeAmountOld(" "));
    }

    @Test
    void aSourceWithSeveralAgreeingBillsMatchesOnlyWhenTheRuleAllowsSeveral() {
        // Copying bill 501 as bill 506 gives detail 41 two agreeing bills, so without the
        // multiple-match flag no group is formed at sequence 1.
        DynamicObject twin = BusinessDataServiceHelper.loadSingle(501L, "cas_paybill");
        twin.set("id", 506L);
        twin.set("billno", "PAY-506");
        SaveServiceHelper.save(new DynamicObject[]{twin});
        AutoWriteOffHelper.autoWriteOff(rows(41), "OP-4", "pay");
        assertNull(QueryServiceHelper.queryOne("cas_autowriteoffresult", "id", new QFilter[]{new QFilter("entryseq", "=", 1)}));

        DynamicObject rule = BusinessDataServiceHelper.loadSingle(701L, "cas_writeoff_rule");
        // Once the first rule entry allows several matches, the same selection forms group 1 with
        // two bills.
        rule.getDynamicObjectCollection("entryentity").get(0).set("e_multiplematch", true);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        AutoWriteOffHelper.autoWriteOff(rows(41), "OP-5", "pay");
        assertEquals(2, QueryServiceHelper.query("cas_autowriteoffresult", "entryentity.billid",
                new QFilter[]{new QFilter("entryseq", "=", 1)}).size());
    }

    private static List<String> results(String number) {
        List<String> found = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_autowriteoffresult", "smartmatch,entryentity.billid,entryentity.billentryid",
                new QFilter[]{new QFilter("number", "=", number)})) {
            found.add(row.getLong("smartmatch") + ":" + row.getLong("entryentity.billid") + ":" + row.getLong("entryentity.billentryid"));
        }
        found.sort(null);
        return found;
    }

    @Test
    void eachCompanyMatchesItsOwnBillsUnderEachOfItsRulesAndAPlanlessEntryMatchesNothing() {
        // In source, \\' is \' in the string, and TestStore.load turns every ' into ", giving \";
        // that is an escaped quote, so the match plan stays a JSON text inside its string field.
        String payee = "{\\'transdetailfields\\':\\'oppunit\\',\\'bizfields\\':\\'payeename\\'}";
        // The shared rule fields end in a comma so each rule can append its own entries and
        // fields.
        String rule = "'writeoffbill':'cas_paybill','enable':'1','bizdateprop':'bizdate','bizorgprop':'org','entryentity':[{'e_matchrel':'1','e_isenable':true,";
        // Two companies each have one detail and one bill. Rule 701 matches on payee and amount,
        // has a second entry with no plan, and applies to both companies; rule 702 matches on
        // payee only and applies to company 200.
        TestStore.load("{'bos_org':[{'id':100},{'id':200}],'bei_transdetail_cas':["
                + "{'id':41,'company':100,'debitamount':100,'oppunit':'Acme','receredtype':'0','writeoffstatus':'A'},"
                + "{'id':46,'company':200,'debitamount':70,'oppunit':'Omega','receredtype':'0','writeoffstatus':'A'}],"
                + "'cas_paybill':[{'id':501,'org':200,'actpayamt':75,'payeename':'Omega'},{'id':502,'org':100,'actpayamt':100,'payeename':'Acme'}],"
                + "'cas_corebill_setting':[{'corebill':'cas_paybill','biztype':'cas_writeoff','enable':'1'}],"
                + "'cas_writeoff_rule':[{'id':701," + rule + "'e_matchplan_real_TAG':'[" + payee
                + ",{\\'transdetailfields\\':\\'debitamount\\',\\'bizfields\\':\\'actpayamt\\'}]'},{'e_matchrel':'1','e_isenable':true}],"
                + "'org_entry':[{'u_org':100},{'u_org':200}]},"
                + "{'id':702," + rule + "'seq':3,'e_matchplan_real_TAG':'[" + payee + "]'}],'org_entry':[{'u_org':200}]}]}");
        assertTrue(AutoWriteOffHelper.autoWriteOff(rows(41, 46), "OP-6", null));
        // Detail 41 and bill 502 agree on payee and amount under rule 701. Detail 46 (70) and bill
        // 501 (75) differ in amount, so only rule 702, which checks the payee alone, groups them.
        // The entry id 0 marks a whole bill.
        assertEquals(Arrays.asList("701:41:0", "701:502:0", "702:46:0", "702:501:0"), results("OP-6"));

        // Fewer candidate bills than companies.
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("id", "=", 501L)});
        assertTrue(AutoWriteOffHelper.autoWriteOff(rows(41, 46), "OP-7", null));
        assertEquals(Arrays.asList("701:41:0", "701:502:0"), results("OP-7"));
    }

    @Test
    void entryWriteOffMatchesBillEntriesWhenTheRuleEntryDoesNotAskForThem() {
        // Setting 801 switches on entry write-off through the bill's "entry" collection, and bill
        // 501 gets one entry of 100, so the result names that entry's id while detail 41 keeps
        // entry 0.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(801L, "cas_corebill_setting");
        setting.set("isentrywriteoff", true);
        setting.set("bizentryprop", "entry");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(501L, "cas_paybill");
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_actamt", 100);
        SaveServiceHelper.save(new DynamicObject[]{setting, bill});
        AutoWriteOffHelper.autoWriteOff(rows(41), "OP-8", "pay");
        assertEquals(Arrays.asList("701:41:0", "701:501:" + entry.getLong("id")), results("OP-8"));
    }
}
