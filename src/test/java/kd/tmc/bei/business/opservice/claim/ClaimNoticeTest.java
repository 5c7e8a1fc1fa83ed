/*
 * Runs the noticeclaim and cancelnoticeclaim operations on bei_intelrec records from claim.json.
 * It checks which ids succeed, the error text for the rest, the bills written, and the messages
 * captured in MessageService.SENT. SENT is cleared before each test so index 0 is that test's
 * first message.
 */
package kd.tmc.bei.business.opservice.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.msg.MessageService;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;

class ClaimNoticeTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("claim.json");
        MessageService.SENT.clear();
    }

    private static OperationResult run(String op, Long... ids) {
        return OperationServiceHelper.executeOperate(op, "bei_intelrec", ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Each error or validation entry becomes "pk: message", so one list compares both which
        // record failed and why, in reported order.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage()).collect(Collectors.toList());
    }

    private static String noticeOf(long detailId) {
        // The notice number is read from the transaction detail with the same numeric id as the
        // record.
        return BusinessDataServiceHelper.loadSingle(detailId, "bei_transdetail_cas").getString("claimnoticebillno");
    }

    @Test
    void noticeCreatesClaimCentreBillsAndTellsTheEnabledUsersOfTheMatchedRule() {
        // Only 31 and 32 succeed: 33 is already confirmed, 34 was already notified, and 36 matched
        // no rule.
        OperationResult result = run("noticeclaim", 31L, 32L, 33L, 34L, 36L);

        assertEquals(Arrays.asList(31L, 32L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("33: 已确认的数据不能通知认领。", "34: 已被通知认领数据不能重复通知认领。",
                "36: TD-36：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。"), messages(result));
        String notice = noticeOf(31);
        assertEquals("TD-31", QueryServiceHelper.queryOne("cas_claimcenterbill", "tradedetailno",
                new QFilter[]{new QFilter("billno", "=", notice)}).getString("tradedetailno"));
        // Exactly one flow confirm log is expected for the new notice number.
        assertEquals(1, QueryServiceHelper.query("cas_flowconfirmlog", "id", new QFilter[]{new QFilter("claimnoticebillno", "=", notice)}).size());
        // Both successes produce a single message, sent only to user 11, whose title counts 2
        // items and whose content names the notice and amount.
        assertEquals(1, MessageService.SENT.size());
        assertEquals(Collections.singleton(11L), MessageService.SENT.get(0).get("userIds"));
        assertEquals("2笔款项需要认领，请尽快处理。", MessageService.SENT.get(0).get("title"));
        assertTrue(String.valueOf(MessageService.SENT.get(0).get("content")).contains("认领通知单：" + notice + "，收款金额：¥100.00"));
    }

    @Test
    void cancelRemovesAWaitingNoticeUnlessAClaimBillExists() {
        // Only 34 is cancelled. 31 is not in the waiting state, and 35 still has a claim bill, so
        // its number stays CCB-2 while CCB-1 is deleted and 34's number is blanked.
        OperationResult result = run("cancelnoticeclaim", 34L, 35L, 31L);

        assertEquals(Arrays.asList("31: 交易明细编号TD-31取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。",
                "35: 只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领。交易明细（编号：TD-35）取消通知认领失败。"), messages(result));
        assertNull(QueryServiceHelper.queryOne("cas_claimcenterbill", "id", new QFilter[]{new QFilter("billno", "=", "CCB-1")}));
        assertEquals("", noticeOf(34).trim());
        assertEquals("CCB-2", noticeOf(35));
        assertEquals("1笔收款（金额：¥50.00）已取消通知认领。", MessageService.SENT.get(0).get("title"));
        assertEquals(Collections.singleton(11L), MessageService.SENT.get(0).get("userIds"));
    }
}
