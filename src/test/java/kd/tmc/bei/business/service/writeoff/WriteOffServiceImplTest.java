/*
 * Tests the write-off service from WriteOffServiceFactory, together with the per-detail write-off,
 * claim-link and claim-cancel services, over writeoff.json reloaded before each test. A batch is a
 * list of WriteOffParam sharing one batch id, mixing bei_transdetail_cas details with the cash
 * bills they settle. Writing it off stores rows in bei_transbill_wflk per bill type, which links
 * reads back as sorted "type:status" strings. Status letters are compared as stored: A on free
 * details, B on reserved ones, C once written off, D on cancelled links. The claim test follows
 * the order verify, reserve, link, then cancel.
 */
package kd.tmc.bei.business.service.writeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.service.writeoff.impl.TransDetailBillLinkService;
import kd.tmc.bei.business.service.writeoff.impl.TransDetailCancelClaimService;
import kd.tmc.bei.business.service.writeoff.impl.TransDetailWriteOffService;
import kd.tmc.bei.common.param.WriteOffParam;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

class WriteOffServiceImplTest {
    /**
     * JUnit creates a new test instance for each test by default, so the service is fetched afresh
     * every time.
     */
    private final IWriteOffService service = WriteOffServiceFactory.getWriteOffService();

    @BeforeEach
    void load() {
        TestStore.loadExample("writeoff.json");
    }

    /**
     * Every param carries currency 1 and a zero second id. Only type, id, amount and batch vary
     * between tests.
     */
    private static WriteOffParam param(String batch, String type, long id, String amount) {
        WriteOffParam param = new WriteOffParam(type, id, 0L, new BigDecimal(amount));
        param.setBatchId(batch);
        param.setCurrencyId(1L);
        return param;
    }

    private static String detail(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_transdetail_cas").getString("writeoffstatus");
    }

    /**
     * Reads the written-off amount wfamount, truncated to an int for comparison.
     */
    private static int written(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getBigDecimal("wfamount").intValue();
    }

    private static List<String> links(String batch) {
        return QueryServiceHelper.query("bei_transbill_wflk", "billtype,wirteoffstatus", new QFilter[]{new QFilter("batchid", "=", batch)})
                .stream().map(r -> r.getString("billtype") + ":" + r.getString("wirteoffstatus")).sorted().collect(Collectors.toList());
    }

    /**
     * Batch WB-1 pairs details 21 (100) and 22 (50), 150 in all, with bills 501 and 502 (30). The
     * caller chooses the amount for 501: 120 + 30 matches the details' 150, while 130 exceeds the
     * 120 that REC-1 has left.
     */
    private List<WriteOffParam> batch(String recAmount) {
        return Arrays.asList(param("WB-1", "bei_transdetail_cas", 21, "100"), param("WB-1", "bei_transdetail_cas", 22, "50"),
                param("WB-1", "cas_recbill", 501, recAmount), param("WB-1", "cas_recbill", 502, "30"));
    }

    @Test
    void aBatchIsWrittenOffThroughTheCashModuleAndCancelledBack() {
        // Writing off through "cas_writeoff" is expected to create one link row per bill type in
        // status C, mark the details C, and record 120 as written off on bill 501.
        assertTrue(service.writeOffBill("cas_writeoff", "handwriteoff", batch("120")).getSuccess());
        assertEquals(Arrays.asList("bei_transdetail_cas:C", "cas_recbill:C"), links("WB-1"));
        assertEquals("C", detail(21));
        assertEquals(120, written("cas_recbill", 501));
        // Receipt-bill link rows keep their bill ids in recpayentry, so both 501 and 502 are
        // expected there.
        assertEquals(Arrays.asList(501L, 502L), QueryServiceHelper.query("bei_transbill_wflk", "recpayentry.recpayid",
                new QFilter[]{new QFilter("batchid", "=", "WB-1"), new QFilter("billtype", "=", "cas_recbill")})
                .stream().map(r -> r.getLong("recpayentry.recpayid")).sorted().collect(Collectors.toList()));

        // Cancelling by batch id is expected to flip the links to D, return the details to A and
        // set the bill's written amount back to 0.
        assertTrue(service.cancelWriteOffBill("cas_writeoff", Collections.singletonList("WB-1")).getSuccess());
        assertEquals(Arrays.asList("bei_transdetail_cas:D", "cas_recbill:D"), links("WB-1"));
        assertEquals("A", detail(22));
        assertEquals(0, written("cas_recbill", 501));
    }

    @Test
    void refusedBatchesChangeNothingAndSayWhy() {
        // A refused batch reports its reason in the data map under its batch id, and the message
        // sums up the success and failure counts.
        GenericServiceResult<Map<String, Object>> tooMuch = service.writeOffBill("cas_writeoff", "handwriteoff", batch("130"));
        assertEquals("bill REC-1 has 120 left to write off", tooMuch.getData().get("WB-1"));
        assertEquals("成功数量：0，失败数量：1。错误信息：“【bill REC-1 has 120 left to write off】”。", tooMuch.getMessage());
        // Detail 21 stays A, so nothing from the refused batch was saved.
        assertEquals("A", detail(21));

        // WB-2 uses cas_paybill, which has no core bill type configured. WB-3 uses detail 25,
        // which another test reads as C, so its check fails.
        List<WriteOffParam> unset = Arrays.asList(param("WB-2", "bei_transdetail_cas", 21, "100"), param("WB-2", "cas_paybill", 501, "100"));
        assertEquals("批次“WB-2”关联核心单据类型配置不存在。", service.writeOffBill("cas_writeoff", "handwriteoff", unset).getData().get("WB-2"));
        List<WriteOffParam> done = Arrays.asList(param("WB-3", "bei_transdetail_cas", 25, "60"), param("WB-3", "cas_recbill", 502, "30"));
        assertEquals("流水核销校验不通过。", service.writeOffBill("cas_writeoff", "handwriteoff", done).getData().get("WB-3"));
        // Cancelling an unknown batch is reported under that batch id. None of the refused batches
        // may leave link rows.
        assertEquals("找不到批次号。", service.cancelWriteOffBill("cas_writeoff", Collections.singletonList("WB-404")).getData().get("WB-404"));
        assertTrue(links("WB-2").isEmpty() && links("WB-3").isEmpty());
    }

    @Test
    void aClaimIsCheckedReservedLinkedAndCancelled() throws Exception {
        // Claim CB-1 pairs detail 24 with claim bill 601 at 80. Reserving it moves the detail to
        // B, and cancel verification is refused while the claim is only reserved.
        List<WriteOffParam> claim = Arrays.asList(param("CB-1", "bei_transdetail_cas", 24, "80"), param("CB-1", "cas_claimbill", 601, "80"));
        assertTrue(service.claimVerify(claim).getSuccess());
        assertTrue(service.claimTransCampOn(claim).getSuccess());
        assertEquals("B", detail(24));
        assertEquals("核销状态不正确。", service.claimCancelVerify("CB-1").getMessage());

        // The link step takes the batch and the claim bill type plus the generated bill type and
        // ids. Afterwards both link rows and the detail are C.
        DtxWriteOffParam link = new DtxWriteOffParam("CB-1", "cas_claimbill", null, null);
        link.setGenType("cas_recbill");
        link.setGenIds(Collections.singletonList(502L));
        new TransDetailBillLinkService().execute(link, null);
        assertEquals(Arrays.asList("bei_transdetail_cas:C", "cas_claimbill:C"), links("CB-1"));
        assertEquals("C", detail(24));

        // CB-0 is a claim already written off in the data. Cancelling it clears claim bill 602 to
        // 0 and frees its detail 27.
        assertTrue(service.claimCancelVerify("CB-0").getSuccess());
        assertTrue(service.transClaimCancel("CB-0").getSuccess());
        assertEquals(0, written("cas_claimbill", 602));
        assertEquals("A", detail(27));
        // Cancelling CB-1 through the claim-cancel service sets both links to D and frees detail
        // 24 again.
        new TransDetailCancelClaimService().execute(link, null);
        assertEquals(Arrays.asList("bei_transdetail_cas:D", "cas_claimbill:D"), links("CB-1"));
        assertEquals("A", detail(24));
    }

    @Test
    void aClaimCancelThatFailsOnItsDetailsLeavesTheClaimBillWrittenOff() {
        // Deleting detail 27 makes the detail side of the cancel fail. The claim bill keeps its 80
        // written off and the links stay C, so the bill side is not cancelled on its own.
        DeleteServiceHelper.delete("bei_transdetail_cas", new QFilter("id", "=", 27L).toArray());
        assertFalse(service.transClaimCancel("CB-0").getSuccess());
        assertEquals(80, written("cas_claimbill", 602));
        assertEquals(Arrays.asList("bei_transdetail_cas:C", "cas_claimbill:C"), links("CB-0"));
    }

    @Test
    void theLinkServiceNeedsItsBatchAndBillType() {
        // A blank batch id is rejected, and a bill type with no configuration gives a message
        // naming billType.
        assertThrows(KDException.class, () -> new TransDetailBillLinkService().execute(new DtxWriteOffParam(" ", "cas_recbill", null, null), null));
        KDException unknown = assertThrows(KDException.class,
                () -> new TransDetailBillLinkService().execute(new DtxWriteOffParam("WB-0", "cas_paybill", null, null), null));
        assertTrue(unknown.getMessage().contains("billType未找到。"));
    }

    @Test
    void detailsAreReservedOnlyWhenFreeAndReleasedBack() {
        TransDetailWriteOffService details = TransDetailWriteOffService.getInstance();
        // Holding the writeoffbill_mutex lock on detail 21 makes reservation fail with a lock
        // error. Releasing it lets the following calls take the lock.
        MutexServiceHelper.request("21", "bei_transdetail_cas", "writeoffbill_mutex");
        assertEquals("流水核销预占获取锁失败。", details.transCampOn("WB-9", Arrays.asList(21L, 22L)).getMessage());
        MutexServiceHelper.release("21", "bei_transdetail_cas", "writeoffbill_mutex");
        // Reserving 22 together with 25, which is not free, fails as a whole, so 22 stays A.
        assertEquals("交易明细预占检查不通过。", details.transCampOn("WB-9", Arrays.asList(22L, 25L)).getMessage());
        assertEquals("A", detail(22));
        // Reserving 21 again in the same batch WB-9 is expected to succeed. Release works for 21
        // and 22 but fails for 25, which stays C.
        assertTrue(details.transCampOn("WB-9", Arrays.asList(21L, 22L)).getSuccess());
        assertTrue(details.transCampOn("WB-9", Arrays.asList(21L)).getSuccess());
        assertTrue(details.transUnCampOn("WB-9", Arrays.asList(21L, 22L)).getSuccess());
        assertEquals("A", detail(21));
        assertFalse(details.transUnCampOn("WB-9", Arrays.asList(25L)).getSuccess());
        assertEquals("C", detail(25));
        // Id 99 has no detail, so verification reports incomplete data and cancel write-off fails.
        // Cancel verification of the free detail 21 is refused.
        assertEquals("流水核销数据不完整。", details.verifyTrans(Arrays.asList(21L, 99L), false).getMessage());
        assertEquals("流水核销校验不通过。", details.cancelVerifyTrans(Arrays.asList(21L)).getMessage());
        assertFalse(details.transCancelWriteOff(Arrays.asList(99L)).getSuccess());
    }
}
