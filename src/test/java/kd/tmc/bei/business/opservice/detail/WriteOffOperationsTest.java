/*
 * Runs the write-off operations on bei_transdetail_cas against writeoff.json and checks each
 * detail's errors and the fields left afterwards. The operations covered are confirm and cancel
 * confirm, cancel write-off and cancel claim write-off, and manual write-off together with the
 * form it opens. run turns each error into "pk: message" in reported order. Successes are checked
 * by reloading the details.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.helper.DetailManualWriteOffHelper;

class WriteOffOperationsTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("writeoff.json");
    }

    private static List<String> run(String op, Long... ids) {
        OperationResult result = OperationServiceHelper.executeOperate(op, "bei_transdetail_cas", ids, OperateOption.create());
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject detail(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_transdetail_cas");
    }

    @Test
    void confirmingPostsAWrittenOffBatchToItsBillsAndCancellingTakesItBack() {
        assertEquals(Arrays.asList("21: 请选择已核销的交易明细操作。"), run("confirmwriteoff", 25L, 26L, 21L));
        // Confirming detail 25 sets type 3 and way handwriteoff, adds an entry for bill 503 and
        // sets a confirm amount of 60.
        DynamicObject confirmed = detail(25);
        assertEquals("3", confirmed.getString("receredtype"));
        assertEquals("handwriteoff", confirmed.getString("receredway"));
        assertEquals(503L, confirmed.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
        assertEquals(60, confirmed.getBigDecimal("confirmamount").intValue());

        // Detail 21 fails three separate rules and gets one message for each. Detail 25 returns to
        // type 0 with no entries, and 26 also ends at 0.
        assertEquals(Arrays.asList("21: 请选择已确认的交易明细操作。", "21: 请选择流水核销的交易明细操作。", "21: 请选择已核销的交易明细操作。"),
                run("cancelconfirmwriteoff", 25L, 21L));
        DynamicObject cancelled = detail(25);
        assertEquals("0", cancelled.getString("receredtype"));
        assertEquals(0, cancelled.getDynamicObjectCollection("recedbillentry").size());
        assertEquals("0", detail(26).getString("receredtype"));
    }

    @Test
    void aReceiptBatchAndAPaymentBatchAreConfirmedAndCancelledTogether() {
        // Replaces the data with two batches linked through bei_transbill_wflk by batchid. WB-0
        // ties detail 25 to receipt bill 503, and WB-P ties detail 28 to payment bill 504.
        TestStore.load("{'bei_transdetail_cas': ["
                + "{'id': 25, 'billno': 'TD-5', 'currency': 1, 'creditamount': 60, 'receredtype': '0', 'writeoffstatus': 'C', 'writeoffbatch': 'WB-0'},"
                + "{'id': 28, 'billno': 'TD-8', 'currency': 1, 'debitamount': 70, 'receredtype': '0', 'writeoffstatus': 'C', 'writeoffbatch': 'WB-P'}],"
                + "'cas_recbill': [{'id': 503, 'billno': 'REC-3', 'currency': 1, 'actrecamt': 60}],"
                + "'cas_paybill': [{'id': 504, 'billno': 'PAY-4', 'currency': 1, 'actpayamt': 70}],"
                + "'bei_transbill_wflk': [{'id': 901, 'batchid': 'WB-0', 'billtype': 'bei_transdetail_cas', 'confirmtype': 'handwriteoff', 'entryentity': [{'billid': 25}]},"
                + "{'id': 902, 'batchid': 'WB-0', 'billtype': 'cas_recbill', 'recpayentry': [{'recpayid': 503}]},"
                + "{'id': 903, 'batchid': 'WB-P', 'billtype': 'bei_transdetail_cas', 'confirmtype': 'handwriteoff', 'entryentity': [{'billid': 28}]},"
                + "{'id': 904, 'batchid': 'WB-P', 'billtype': 'cas_paybill', 'recpayentry': [{'recpayid': 504}]}]}");
        // Both batches are confirmed in one call with no errors, then cancelled together the same
        // way.
        assertEquals(0, run("confirmwriteoff", 28L, 25L).size());
        assertEquals("3", detail(25).getString("receredtype"));
        assertEquals(0, run("cancelconfirmwriteoff", 28L, 25L).size());
        assertEquals("0", detail(25).getString("receredtype"));
    }

    @Test
    void cancellingAWriteOffOrAClaimWriteOffNeedsItsKindOfBatch() {
        // 27 and 21 are refused for different reasons. 25 returns to status A while 27 keeps C,
        // and running 21 alone gives the same error again.
        assertEquals(Arrays.asList("27: 请选择核销匹配的流水操作。", "21: 请选择核销状态为“已核销”的流水操作。"), run("cancelwriteoff", 25L, 27L, 21L));
        assertEquals("A", detail(25).getString("writeoffstatus"));
        assertEquals("C", detail(27).getString("writeoffstatus"));
        assertEquals(Arrays.asList("21: 请选择核销状态为“已核销”的流水操作。"), run("cancelwriteoff", 21L));

        // cancelclaimwriteoff accepts 27, returns it to status A and resets claim bill 602's
        // wfamount to 0.
        assertEquals(Arrays.asList("26: 请选择核销状态为“已核销”的流水操作。"), run("cancelclaimwriteoff", 27L, 26L));
        assertEquals("A", detail(27).getString("writeoffstatus"));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(602L, "cas_claimbill").getBigDecimal("wfamount").intValue());
    }

    @Test
    void manualWriteOffTakesOneOrganisationAndDirectionOfUnwrittenDetailsAndOpensTheWriteOffCentre() {
        // Each of the three selected details is refused with its own reason, while 21 and 22
        // together pass.
        assertEquals(Arrays.asList("21: 请选择同一组织数据发起核销。", "23: 请选择同一收支方向的数据发起核销。", "25: 交易明细的核销状态为“未核销”才能手工核销。"),
                run("manualwriteoff", 21L, 23L, 25L));
        assertEquals(0, run("manualwriteoff", 21L, 22L).size());

        // The form helper reads the selected rows of a BillList with its form id set, so the list
        // is built by hand with rows 21 and 22.
        BillList list = new BillList();
        list.setBillFormId("bei_transdetail_cas");
        for (long id : new long[]{21, 22}) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            list.getSelectedRows().add(row);
        }
        FormView view = new FormView();
        // SHOWN is shared across views and cleared first, so index 0 is the form opened by this
        // call.
        FormView.SHOWN.clear();
        DetailManualWriteOffHelper.showDetailWriteOffForm(view, list);
        assertEquals("cas_manualwriteoff", FormView.SHOWN.get(0).getFormId());
        // The selected ids reach cas_manualwriteoff in the billids custom parameter, in selection
        // order.
        assertEquals(Arrays.asList(21L, 22L), FormView.SHOWN.get(0).getCustomParams().get("billids"));
    }
}
