/*
 * Drives the work-bench service that turns bank transaction details into cash bills, together with
 * the botp helpers that save and query source-to-target links, over workbench.json reloaded before
 * each test. The execute helper hands a fresh OperationResult to the service and returns it for
 * inspection; bills and messages read back what was generated and reported. Tests cover rule-based
 * and by-hand generation, per-detail failure reporting, the 2000-detail batch limit, and the trace
 * filter that presets list-filter columns.
 */
package kd.tmc.bei.business.service.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.common.helper.BeiBotpHelper;

class WorkBenchServiceImplTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("workbench.json");
    }

    /**
     * Arguments follow the service's order: keys, source entity, result, options, target entity
     * and way. Tests pass a null target with "rule" and an explicit target with "hand".
     */
    private static OperationResult execute(String entity, String target, String way, Object... pks) {
        OperationResult result = new OperationResult();
        WorkBenchServiceFactory.getWorkBenchService().execute(pks, entity, result, OperateOption.create(), target, way);
        return result;
    }

    /**
     * Finds the bills generated from details 41, 42 and 43 by their sourcebillid, always fetching
     * id, status and remark plus the extra fields named.
     */
    private static List<DynamicObject> bills(String entity, String fields) {
        return new ArrayList<>(QueryServiceHelper.query(entity, "id,billstatus,remark," + fields,
                new QFilter[]{new QFilter("sourcebillid", "in", Arrays.asList(41L, 42L, 43L))}));
    }

    /**
     * Formats each error or validation entry as "pk: message", so a test can compare the
     * per-detail failures as one list.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void rulesGenerateFillSaveAndLinkBillsWhichCanThenBeCancelled() {
        // The boolean returned by execute is expected to be false for this call, while the two
        // receipt bills counted below still come from details 41 and 42.
        assertFalse(WorkBenchServiceFactory.getWorkBenchService().execute(new Object[]{41L, 42L}, "bei_intelrec",
                new OperationResult(), OperateOption.create(), null, "rule"));
        assertTrue(execute("bei_intelpay", null, "rule", 43L).isSuccess());

        // Two receipt bills are expected, for 41 and 42, and one payment bill, for 43. Each is
        // saved in status A with the counterparty type and remark that its matching rule fills in.
        List<DynamicObject> recBills = bills("cas_recbill", "payertype");
        assertEquals(2, recBills.size());
        for (DynamicObject bill : recBills) {
            assertEquals("A", bill.getString("billstatus"));
            assertEquals("bd_customer", bill.getString("payertype"));
            assertEquals("sales by rule", bill.getString("remark"));
        }
        DynamicObject payBill = bills("cas_paybill", "payeetype").get(0);
        assertEquals("bd_supplier", payBill.getString("payeetype"));
        // Detail 43 is expected to record how it was entered and by which rule. The first row of
        // its recedbillentry should point at the generated payment bill.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(43L, "bei_transdetail_cas");
        assertEquals("3", detail.getString("receredtype"));
        assertEquals("rule", detail.getString("receredway"));
        assertEquals("Supplier payments", detail.getString("rulename"));
        assertEquals(payBill.getLong("id"), detail.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));

        Long payBillId = payBill.getLong("id");
        // The link table is read in both directions: from detail 43 to its payment bill and back
        // again.
        assertEquals(Collections.singleton(payBillId), CasBotpHelper.getDestBillBySrcBill(43L, "bei_intelpay", "cas_paybill"));
        assertEquals(Collections.singleton(43L), CasBotpHelper.getSrcBillByDestBill(payBillId, "cas_paybill", "bei_intelpay"));

        // cancelenter then runs on the same details through the ordinary operation path.
        assertTrue(OperationServiceHelper.executeOperate("cancelenter", "bei_intelrec", new Object[]{41L, 42L}, OperateOption.create()).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("cancelenter", "bei_intelpay", new Object[]{43L}, OperateOption.create()).isSuccess());

        // Once the payment bill's link is deleted, the target lookup yields null rather than an
        // empty set. Saving links for an entity with no link table is expected to throw a
        // KDException with that message.
        CasBotpHelper.deleteRation(DBRoute.basedata, payBillId, true);
        assertNull(CasBotpHelper.getDestBillBySrcBill(43L, "bei_intelpay", "cas_paybill"));
        assertEquals("bei_transdetail_cas没有定义lk表，请在设计页面配置！", assertThrows(KDException.class,
                () -> CasBotpHelper.saveRelation(DBRoute.basedata, new ArrayList<>(), "bei_transdetail_cas")).getMessage());
    }

    @Test
    void byHandEveryDetailGoesToTheChosenTarget() {
        // With way "hand" and target "upbill", both details are expected to produce
        // fca_transupbill records, and each detail records its way as "hand".
        assertTrue(execute("bei_intelrec", "upbill", "hand", 41L, 42L).isSuccess());

        assertEquals(2, QueryServiceHelper.query("fca_transupbill", "id", new QFilter[0]).size());
        assertEquals("hand", BusinessDataServiceHelper.loadSingle(41L, "bei_transdetail_cas").getString("receredway"));
        // There is no conversion rule from bei_intelrec to cas_paybill, so push is expected to
        // throw a KDBizException.
        assertEquals("没有从bei_intelrec到cas_paybill的转换规则。", assertThrows(KDBizException.class, () -> BeiBotpHelper.push(
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(41L, "bei_intelrec")}, "cas_paybill", null)).getMessage());
    }

    @Test
    void failuresAreReportedByDetail() {
        // Detail 41 succeeds while 45, whose fund organisation has not finished initialisation,
        // fails alone. Successful ids and messages are both reported per detail.
        OperationResult uninitialised = execute("bei_intelrec", null, "rule", 41L, 45L);
        assertEquals(Collections.singletonList(41L), uninitialised.getSuccessPkIds());
        assertEquals(Collections.singletonList("45: 单据“TD-45”上的资金组织没有结束初始化。"), messages(uninitialised));

        // Detail 46 matches no rule, and only one receipt bill exists afterwards, the one from
        // detail 42.
        OperationResult unmatched = execute("bei_intelrec", null, "rule", 42L, 46L);
        assertEquals(Collections.singletonList("46: 交易明细编号：TD-46没有匹配到生单规则。"), messages(unmatched));
        assertEquals(1, bills("cas_recbill", "payertype").size());

        // An array of 2001 null keys exceeds the 2000 limit. The service is expected to throw for
        // the batch as a whole rather than report per detail.
        KDBizException tooMany = assertThrows(KDBizException.class,
                () -> execute("bei_intelrec", null, "rule", new Object[2001]));
        assertEquals("本批次交易明细生单数据量超过2000，请分批操作。", tooMany.getMessage());
    }

    @Test
    void traceFilterPresetsTheTrackedOrgAndDates() {
        FormShowParameter parameter = new FormShowParameter();
        // setTraceFilter reads the custom parameters isTrack, trackOrg, trackStartDate and
        // trackEndDate to preset the columns.
        parameter.setCustomParam("isTrack", true);
        parameter.setCustomParam("trackOrg", "Head office");
        parameter.setCustomParam("trackStartDate", "2026-12-01");
        parameter.setCustomParam("trackEndDate", "2026-12-31");
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : new String[]{"company.name", "bizdate", "accountbank.bankaccountnumber"}) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(field);
            columns.add(column);
        }

        // The company column is expected to get the org name and the date column the start and end
        // dates. The account column, with no tracking value supplied, still gets one default
        // value.
        WorkBenchHelper.setTraceFilter(parameter, columns);

        assertEquals(Collections.singletonList("Head office"), columns.get(0).getDefaultValues());
        assertEquals(Arrays.asList("2026-12-01", "2026-12-31"), columns.get(1).getDefaultValues());
        assertEquals(Collections.singletonList(""), columns.get(2).getDefaultValues());
    }
}
