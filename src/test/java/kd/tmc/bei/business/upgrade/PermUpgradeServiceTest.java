/*
 * Checks that four permission upgrade services give new permission items to roles in
 * t_perm_roleperm that already hold the old ones, and that a failing step is reported on the
 * UpgradeResult rather than thrown. load() seeds the table before each test. Every service runs
 * through upgrade(), which asserts its result. items() then reads each role's rows back in a fixed
 * order, so they can be compared with literal lists.
 */
package kd.tmc.bei.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.bei.business.TestStore;

class PermUpgradeServiceTest {
    @BeforeEach
    void load() {
        // Roles PAY, REC, TD and RPT each hold items on their own entity. OTHER holds an item on
        // bei_intelpay that the upgrades must leave as it is.
        TestStore.load("{'t_perm_roleperm': ["
                + "{'froleid': 'PAY', 'fentitytypeid': 'bei_intelpay', 'fpermitemid': '47150e89000000ac'},"
                + "{'froleid': 'PAY', 'fentitytypeid': 'bei_intelpay', 'fpermitemid': '0PV8825N0C15'},"
                + "{'froleid': 'REC', 'fentitytypeid': 'bei_intelrec', 'fpermitemid': '0XSS0TYLT0CV'},"
                + "{'froleid': 'TD', 'fentitytypeid': 'bei_transdetail_cas', 'fpermitemid': '47150e89000000ac'},"
                + "{'froleid': 'TD', 'fentitytypeid': 'bei_transdetail_cas', 'fpermitemid': '4=Y+5YTIPKMV'},"
                + "{'froleid': 'RPT', 'fentitytypeid': 'bei_report_balance_qing', 'fpermitemid': '47150e89000000ac'},"
                + "{'froleid': 'OTHER', 'fentitytypeid': 'bei_intelpay', 'fpermitemid': 'unrelated'}]}");
    }

    /**
     * Returns "entity/item" strings for one role, sorted by entity and then by item, so the
     * assertEquals calls below depend on order. For OTHER it yields ["bei_intelpay/unrelated"].
     */
    private static List<String> items(String role) {
        return DB.query(DBRoute.meta, "SELECT fentitytypeid, fpermitemid FROM t_perm_roleperm WHERE froleid = ?"
                + " ORDER BY fentitytypeid, fpermitemid", new SqlParameter[]{new SqlParameter(":r", java.sql.Types.VARCHAR, role)},
                rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        // Item ids can contain "/" themselves (as in "5/C+679I8T8Z"), so these
                        // strings are compared whole and never split back.
                        list.add(rs.getString(1) + "/" + rs.getString(2));
                    }
                    return list;
                });
    }

    /**
     * Every service must report success and must set el to "warning". The version, type and script
     * arguments are the same fixed values for each call.
     */
    private static void upgrade(IUpgradeService service) {
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "tmc", "upgrade.sql");
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
    }

    @Test
    void rolesHoldingTheOldItemsGainTheNewOnes() {
        // The four services run one after another on the same table. The lists below check their
        // combined result, not each service alone.
        upgrade(new InterPayPermissionUpgradeService());
        upgrade(new InterRecPermissionUpgradeService());
        upgrade(new TransDetailPermUpgradeService());
        upgrade(new ReportPermUpgradeService());

        // The ORDER BY puts "47150e89000000ac" before "4=Y+5YTIPKMV" because '7' sorts before '='.
        // PAY keeps its two items and gains three more.
        assertEquals(Arrays.asList("bei_intelpay/0PV8825N0C15", "bei_intelpay/47150e89000000ac", "bei_intelpay/4=Y+5YTIPKMV",
                "bei_intelpay/4=Y+BQLCHQ5K", "bei_intelpay/5/C+679I8T8Z"), items("PAY"));
        assertEquals(Arrays.asList("bei_intelrec/0XSS0TYLT0CV", "bei_intelrec/4=Y+5YTIPKMV", "bei_intelrec/4=Y+BQLCHQ5K"),
                items("REC"));
        assertEquals(Arrays.asList("bei_transdetail_cas/47150e89000000ac", "bei_transdetail_cas/4=Y+5YTIPKMV",
                "bei_transdetail_cas/4=Y+BQLCHQ5K"), items("TD"));
        // RPT gains a single item that differs from the ones added to the other roles.
        assertEquals(Arrays.asList("bei_report_balance_qing/47150e89000000ac", "bei_report_balance_qing/4730fc9f000004ae"),
                items("RPT"));
        // OTHER sits on bei_intelpay yet gains nothing, so a role only gets new items when it
        // holds one of the old items.
        assertEquals(Arrays.asList("bei_intelpay/unrelated"), items("OTHER"));
    }

    @Test
    void aFailedStepIsReportedOnTheResultInsteadOfThrown() {
        // Dropping the table makes the SQL the service runs next fail.
        DB.execute(DBRoute.meta, "DROP TABLE t_perm_roleperm", new SqlParameter[0]);

        UpgradeResult result = new TransDetailPermUpgradeService().afterExecuteSqlWithResult("1.0", "1", "tmc", "x.sql");

        assertFalse(result.isSuccess());
        // The table name is upper-cased before the check, so the error text must carry it in that
        // case.
        assertTrue(result.getErrorInfo().contains("t_perm_roleperm".toUpperCase()));
    }
}
