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
        purgeDate.setAccessible(true);
        purgeDate.set(null, DateUtils.getCurrentDate());
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("cas_autowriteoffresult");
        old.set("number", "OP-0");
        old.set("createtime", DateUtils.getLastDay(DateUtils.getCurrentDate(), 1));
        SaveServiceHelper.save(new DynamicObject[]{old});

        assertTrue(AutoWriteOffHelper.autoWriteOff(rows(41, 42, 43, 44, 45), "OP-1", "pay"));
        ThreadPools.drain();

        Map<Integer, List<String>> bySeq = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_autowriteoffresult", "number,entryseq,entryentity.record,entryentity.billid",
                new QFilter[0], "entryseq")) {
            assertEquals("OP-1", row.getString("number"));
            bySeq.computeIfAbsent(row.getInt("entryseq"), k -> new ArrayList<>())
                    .add(row.getString("entryentity.record").substring(0, 3) + row.getLong("entryentity.billid"));
        }
        assertEquals(Arrays.asList("bei41", "cas501"), bySeq.get(1));
        assertEquals(Arrays.asList("bei42", "cas502", "cas503"), bySeq.get(2));
        assertEquals(Arrays.asList("bei43", "bei44", "cas504"), bySeq.get(3));
        assertNull(QueryServiceHelper.queryOne("cas_autowriteoffresult", "id", new QFilter[]{new QFilter("number", "=", "OP-0")}));
    }

    @Test
    void refusesMoreThanTenThousandRowsAndDecodesOldAmounts() {
        long[] ids = new long[10001];
        Arrays.fill(ids, 41L);
        assertEquals("选择记录不能超过一万条。", assertThrows(KDBizException.class,
                () -> AutoWriteOffHelper.autoWriteOff(rows(ids), "OP-2", "pay")).getMessage());
        assertEquals(false, AutoWriteOffHelper.autoWriteOff(rows(), "OP-3", "pay"));

        assertEquals(new BigDecimal("100.5"), AutoWriteOffCalMultiHelper.decodeAmountOld("MTAwLjU="));
        assertEquals(BigDecimal.ZERO, AutoWriteOffCalMultiHelper.decodeAmountOld(" "));
    }

    @Test
    void aSourceWithSeveralAgreeingBillsMatchesOnlyWhenTheRuleAllowsSeveral() {
        DynamicObject twin = BusinessDataServiceHelper.loadSingle(501L, "cas_paybill");
        twin.set("id", 506L);
        twin.set("billno", "PAY-506");
        SaveServiceHelper.save(new DynamicObject[]{twin});
        AutoWriteOffHelper.autoWriteOff(rows(41), "OP-4", "pay");
        assertNull(QueryServiceHelper.queryOne("cas_autowriteoffresult", "id", new QFilter[]{new QFilter("entryseq", "=", 1)}));

        DynamicObject rule = BusinessDataServiceHelper.loadSingle(701L, "cas_writeoff_rule");
        rule.getDynamicObjectCollection("entryentity").get(0).set("e_multiplematch", true);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        AutoWriteOffHelper.autoWriteOff(rows(41), "OP-5", "pay");
        assertEquals(2, QueryServiceHelper.query("cas_autowriteoffresult", "entryentity.billid",
                new QFilter[]{new QFilter("entryseq", "=", 1)}).size());
    }
}
