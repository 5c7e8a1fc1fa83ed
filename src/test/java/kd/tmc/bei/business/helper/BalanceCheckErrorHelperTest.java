/*
 * Checks the balance-check helper against the check.json example data. Each test reloads that
 * data, runs the check for accounts 201 and 202 on one business day, and reads back the result
 * code and correction types recorded per account in bei_missingreord. Most tests first change the
 * store by deleting a record or balance, or by adding a balance, detail, receipt or record. The
 * expected codes then show how that input moves the result. found joins both fields into one
 * string so each assertion compares them together.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.fbp.common.util.DateUtils;

class BalanceCheckErrorHelperTest {

    @BeforeEach
    void load() {
        // Every test deletes or saves rows, so reloading before each one keeps one test's edits
        // from changing the next test's expected codes.
        TestStore.loadExample("check.json");
    }

    private static void check() {
        // The check covers exactly the two account ids for one day, and null is passed as the
        // third argument.
        BalanceCheckErrorHelper.processBankCheck(Arrays.asList(201L, 202L), DateUtils.stringToDate("2026-12-02", "yyyy-MM-dd"), null);
    }

    private static String found(long accountId) {
        DynamicObject row = QueryServiceHelper.queryOne("bei_missingreord", "checkresult,correcttype",
                new QFilter[]{new QFilter("accountbank", "=", accountId)});
        // Joins the two fields with a colon, so result 4 with types H gives "4:H". It returns null
        // when the account has no record, and the assertions assume at most one record per
        // account.
        return row == null ? null : row.getString("checkresult") + ":" + row.getString("correcttype");
    }

    private static void delete(String entity, long id) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void theCheckRecordsWhatIsMissingPerAccountAndDay() {
        // Record 302 is deleted first, so the check runs without it in the store.
        delete("bei_missingreord", 302L);
        check();
        assertEquals("4:H", found(201));
        assertEquals("3:E,F,G", found(202));
        // An empty filter array reads every record. The assertions then rely on row order: first
        // the row with the single type, then the row with three types.
        DynamicObjectCollection rows = QueryServiceHelper.query("bei_missingreord", "correcttype,checkresultdesc", new QFilter[0]);
        // checkresultdesc is filled from correcttype with one description per comma-separated
        // type, so three types give three descriptions joined by commas.
        BalanceCheckErrorHelper.setLangCheckDesc(rows);
        assertEquals("交易明细取数早于当日余额取数", rows.get(0).getString("checkresultdesc"));
        assertEquals("上日余额缺失,当日余额缺失,交易明细缺失", rows.get(1).getString("checkresultdesc"));
    }

    @Test
    void correctionTypesFollowWhichBalancesAndDetailsExist() {
        // Without balance 402, account 201's type moves from H to F, so the type depends on which
        // balances exist.
        delete("bei_bankbalance", 402L);
        check();
        assertEquals("4:F", found(201));

        delete("bei_missingreord", 302L);
        // Adds a day balance of 520, a detail whose transbalance is also 520, and a record of
        // checktype B for account 202. This moves the result from 3:E,F,G to 2:B,C,D.
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
        balance.set("company", 100L);
        balance.set("accountbank", 202L);
        balance.set("currency", 1L);
        balance.set("bizdate", DateUtils.stringToDate("2026-12-02", "yyyy-MM-dd"));
        balance.set("amount", 520);
        SaveServiceHelper.save(new DynamicObject[]{balance});
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_cas");
        detail.set("accountbank", 202L);
        detail.set("currency", 1L);
        detail.set("company", 100L);
        detail.set("bizdate", DateUtils.stringToDate("2026-12-02", "yyyy-MM-dd"));
        detail.set("creditamount", 20);
        detail.set("transbalance", 520);
        SaveServiceHelper.save(new DynamicObject[]{detail});
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("bei_missingreord");
        doc.set("accountbank", 202L);
        doc.set("currency", 1L);
        doc.set("checktype", "B");
        doc.set("bizdate", DateUtils.stringToDate("2026-12-02", "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[]{doc});
        check();
        assertEquals("2:B,C,D", found(202));
    }

    @Test
    void repairFetchesTheMissingDataFromTheBankAndTheRecheckClearsIt() {
        // Both records are loaded as full objects of the record entity type. The repair must
        // return an empty list, leave both accounts at 1:A, set record 302's trynum to 1 and leave
        // account 202 with two balances.
        DynamicObject[] docs = BusinessDataServiceHelper.load(new Object[]{301L, 302L},
                kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bei_missingreord"));
        assertEquals(0, BalanceCheckErrorHelper.repairMissingRecord(docs).size());

        assertEquals("1:A", found(201));
        assertEquals("1:A", found(202));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(302L, "bei_missingreord").getInt("trynum"));
        assertEquals(2, QueryServiceHelper.query("bei_bankbalance", "id", new QFilter[]{new QFilter("accountbank", "=", 202L)}).size());
    }

    @Test
    void theReceiptCheckComparesReceiptsWithDetails() {
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
        receipt.set("accountbank", 201L);
        receipt.set("currency", 1L);
        receipt.set("bizdate", DateUtils.stringToDate("2026-12-02", "yyyy-MM-dd"));
        receipt.set("detailid", "C9");
        SaveServiceHelper.save(new DynamicObject[]{receipt});
        // Record 301 is saved with checktype E and reloaded, so processDataEntityByType handles it
        // under that type; with the saved receipt, account 201 ends at 5:I,K.
        DynamicObject doc = BusinessDataServiceHelper.loadSingle(301L, "bei_missingreord");
        doc.set("checktype", "E");
        SaveServiceHelper.save(new DynamicObject[]{doc});

        BalanceCheckErrorHelper.processDataEntityByType(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(301L, "bei_missingreord")});
        assertEquals("5:I,K", found(201));
    }
}
