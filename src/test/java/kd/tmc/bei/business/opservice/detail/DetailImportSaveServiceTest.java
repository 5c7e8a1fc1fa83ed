/*
 * Runs the importsave operation on three transaction details from payment.json. It checks the
 * fields filled on each detail, the fields left unchanged on a detail that already had them, and
 * the day balances produced per account.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;

class DetailImportSaveServiceTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("payment.json");
    }

    private static DynamicObject detail(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_transdetail_cas");
    }

    private static DynamicObject balance(long account) {
        // With a filter, loadSingle returns one balance, so the test assumes each account has
        // exactly one.
        return BusinessDataServiceHelper.loadSingle("bei_bankbalance", "id,amount,lstbalance,datasource",
                new QFilter[]{new QFilter("accountbank", "=", account)});
    }

    @Test
    void importSaveFillsTheDetailsAndBalancesTheirDays() {
        assertTrue(OperationServiceHelper.executeOperate("importsave", "bei_transdetail_cas", new Object[]{81L, 82L, 83L},
                OperateOption.create()).isSuccess());

        DynamicObject in = detail(81L);
        DynamicObject fee = detail(82L);
        // Sort numbers follow the import order, so the second detail gets a larger one than the
        // first.
        assertTrue(in.getLong("sortno") > 0 && fee.getLong("sortno") > in.getLong("sortno"));
        // A generated check flag is 32 characters long.
        assertEquals(32, in.getString("bankcheckflag").length());
        assertEquals(0, new BigDecimal("100").compareTo(in.getBigDecimal("unconfirmamount")));
        assertEquals(0, new BigDecimal("30").compareTo(fee.getBigDecimal("unconfirmamount")));
        assertTrue(in.getBoolean("synonym"));
        assertFalse(fee.getBoolean("synonym"));
        assertEquals(202L, in.getDynamicObject("opprelacct").getLong("id"));
        LocalDateTime nineInTheMorning = LocalDateTime.of(2026, 12, 10, 9, 0);
        // The expected time is 9:00 in the system zone, re-expressed as Asia/Tokyo wall-clock
        // time. So the saved biztime holds the Tokyo local time read in the system zone.
        assertEquals(nineInTheMorning.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("Asia/Tokyo")).toLocalDateTime(),
                LocalDateTime.ofInstant(in.getDate("biztime").toInstant(), ZoneId.systemDefault()));

        // Detail 83 already had sortno 7 and flag CHK-83, and the import keeps both.
        DynamicObject kept = detail(83L);
        assertEquals(7L, kept.getLong("sortno"));
        assertEquals("CHK-83", kept.getString("bankcheckflag"));

        DynamicObject generated = balance(201L);
        // The generated balance for account 201 runs from a last balance of 1000 to 1070, a net
        // change of 70.
        assertEquals(0, new BigDecimal("1070").compareTo(generated.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("1000").compareTo(generated.getBigDecimal("lstbalance")));
        assertEquals(0, new BigDecimal("555").compareTo(balance(202L).getBigDecimal("amount")));
    }
}
