/*
 * Exercises the account helper's static methods over the bank example rows: online detail and
 * receipt downloads blocked by an account's predicted opening date, which accounts a company may
 * use, country checks, the account status filter around a close date, the per-day account data
 * set, and filter presets when the account manager opens the transaction list. Tests change
 * accounts by loading, setting and saving them, then read the results back through query helpers.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.fbp.common.util.DateUtils;

class AccountBankHelperTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("bank.json");
    }

    private static DynamicObject account(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_accountbanks");
    }

    private static java.util.Date day(String date) {
        return DateUtils.stringToDate(date, "yyyy-MM-dd");
    }

    @Test
    void onlineDownloadsAreBlockedOrShortenedByThePredictedOpeningDate() {
        // Two accounts over a three-day range: only account 202 is refused, with one error naming
        // its number and its opening date and keyed by its id, and D3 from account 201 is saved
        // while D1 is not.
        List<OperateErrorInfo> errors = AccountBankHelper.downTransDetailsSync(Arrays.asList(account(201), account(202)),
                day("2026-12-01"), day("2026-12-03"), false, true);

        assertEquals(1, errors.size());
        assertEquals("当前6222-0002银行账户设置的查询预计开通日期(2026-12-20)大于结束日期，不允许联机查询交易明细。", errors.get(0).getMessage());
        assertEquals(202L, errors.get(0).getPkValue());
        assertNull(QueryServiceHelper.queryOne("bei_transdetail_cas", "id", new QFilter[]{new QFilter("detailid", "=", "D1")}));
        assertEquals("SEQ-3", QueryServiceHelper.queryOne("bei_transdetail_cas", "bankcheckflag",
                new QFilter[]{new QFilter("detailid", "=", "D3")}).getString("bankcheckflag"));

        // A receipt download that goes through returns null, and one receipt is saved.
        assertNull(AccountBankHelper.downReceipt(account(201), account(201).getDynamicObject("defaultcurrency"), day("2026-12-01"), day("2026-12-03")));
        assertEquals(1, QueryServiceHelper.query("bei_elecreceipt", "id", new QFilter[0]).size());
        DynamicObject blocked = account(201);
        // Moving the second entry's predicted opening date past the range's end makes the same
        // receipt download return a refusal instead.
        blocked.getDynamicObjectCollection("entry").get(1).set("e_predictopendate", day("2026-12-05"));
        SaveServiceHelper.save(new DynamicObject[]{blocked});
        assertEquals("当前6222-0001银行账户设置的查询预计开通日期(2026-12-05)大于结束日期，不允许联机查询电子回单。",
                AccountBankHelper.downReceipt(account(201), account(201).getDynamicObject("defaultcurrency"), day("2026-12-01"), day("2026-12-03")).getMessage());
    }

    @Test
    void accountChecksFollowStatusOrganisationAndOpeningDates() {
        // Maps each company id to the account ids to check, including 999 and a company, 300, that
        // has account 201 listed.
        Map<Long, java.util.Set<Long>> check = new HashMap<>();
        check.put(100L, new HashSet<>(Arrays.asList(201L, 202L, 999L)));
        check.put(300L, Collections.singleton(201L));
        Map<Long, Map<Long, Boolean>> usable = AccountBankHelper.batchCanUseAccountMap(check);
        // Accounts 201 and 202 are usable by company 100, while 999 is not, and 201 is not usable
        // by company 300.
        assertTrue(usable.get(100L).get(201L) && usable.get(100L).get(202L));
        assertFalse(usable.get(100L).get(999L) || usable.get(300L).get(201L));

        // A missing country name and code with the code HKG still count as China, while France's
        // name and codes do not.
        assertTrue(AccountBankHelper.isChina(null, null, "HKG"));
        assertFalse(AccountBankHelper.isChina("France", "250", "FRA"));

        DynamicObject closed = account(202);
        closed.set("acctstatus", "closed");
        closed.set("closedate", day("2026-12-02"));
        SaveServiceHelper.save(new DynamicObject[]{closed});
        // With account 202 closed on a given day, the status filter for that day still counts two
        // accounts and for the next day only one, so an account passes up to and including its
        // close date.
        assertEquals(2, QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{AccountBankHelper.getAccountStatusFilter(day("2026-12-02"))}).size());
        assertEquals(1, QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{AccountBankHelper.getAccountStatusFilter(day("2026-12-03"))}).size());

        DataSet days = AccountBankHelper.getAcctBankDsWithDate(Arrays.asList(201L, 202L), day("2026-12-01"), day("2026-12-03"));
        List<String> rows = new java.util.ArrayList<>();
        days.forEachRemaining(r -> rows.add(r.getLong("curid") + "@" + DateUtils.formatString(r.getDate("curdate"), "dd")));
        // Only account 201 yields rows, one per day for the range's second and third days.
        assertEquals(Arrays.asList("201@02", "201@03"), rows);
    }

    @Test
    void aTransferFromTheAccountManagerPresetsTheListFiltersOnce() {
        // Sets up the list parameters the account manager passes: a flag, a company id and an
        // account id.
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("bei_transdetail");
        list.getCustomParams().put("fromAccountTrade", "1");
        list.getCustomParams().put("company", "100");
        list.getCustomParams().put("accountbank", "202");
        List<FilterColumn> columns = Arrays.asList(column("company.name"), column("accountbank.bankaccountnumber"));
        IPageCache pageCache = new FormView().getPageCache();
        AccountBankHelper.filterContainerInitForAccountManagerTransfer(list, columns, pageCache);

        // The company column is preset to 100, and the account column to 202 with both accounts
        // offered as choices.
        assertEquals(Collections.singletonList("100"), ((CommonFilterColumn) columns.get(0)).getDefaultValues());
        CommonFilterColumn account = (CommonFilterColumn) columns.get(1);
        assertEquals(Collections.singletonList("202"), account.getDefaultValues());
        assertEquals(Arrays.asList("201", "202"), account.getComboItems().stream().map(i -> i.getValue()).sorted().collect(Collectors.toList()));
        // The flag moves from the list's custom params into the page cache.
        assertEquals("1", pageCache.get("fromAccountTrade"));
        assertFalse(list.getCustomParams().containsKey("fromAccountTrade"));
    }

    /**
     * Builds a bare column holding only its field name, as the helper finds columns by field name.
     */
    private static CommonFilterColumn column(String field) {
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName(field);
        return column;
    }
}
