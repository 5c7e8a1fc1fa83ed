/*
 * Runs operations on payment bills loaded from payment.json and checks which ids pass and the
 * exact validation messages. Each message is prefixed with the bill id. One test registers
 * PushRecorder on the pay bill's updatestatpush operation to see which source bills a change
 * bill's submit reaches. Another rewrites application parameters in t_tmc_appparam to change how
 * long a bill must wait before its state may be changed to failed.
 */
package kd.tmc.bei.business.validate.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;

class PaymentChecksTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("payment.json");
    }

    /**
     * The Long varargs become the id array passed to executeOperate, together with a fresh
     * OperateOption.
     */
    private static OperationResult run(String entity, String op, Long... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Keeps the order in which the result lists its messages. The assertions rely on it, for
        // instance 303's two messages in the audit test.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void forceQueryTakesOnlyUnconfirmedPayments() {
        // 311 passes, and 312 is refused because its pay state is not "transaction unconfirmed".
        OperationResult agent = run("bei_bankagentpay", "forcequery", 311L, 312L);
        assertEquals(Collections.singletonList(311L), agent.getSuccessPkIds());
        assertEquals(Collections.singletonList("312: 只有付款状态为“交易未确认”的单据才能强制查询。"), messages(agent));

        OperationResult trans = run("bei_banktransupbill", "forcequery", 321L, 322L);
        assertEquals(Collections.singletonList(321L), trans.getSuccessPkIds());
    }

    @Test
    void payStateChangeByHandTakesAuditedUnfinishedPaymentsOnce() {
        // Each refused bill shows one reason: 302 is not audited, 305 has the wrong pay state, 306
        // has an unfinished change bill, and 309 was already changed by hand.
        OperationResult result = run("bei_bankpaybill", "updatestate", 308L, 302L, 305L, 306L, 309L);

        assertEquals(Collections.singletonList(308L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("302: 只有已审核的单据才能修改单据状态。", "305: 只有付款状态为“交易失败”或“交易未确认”的单据才能修改单据状态。",
                "306: 当前单据包含未完成的付款状态变更单，请完成流程审核后再操作。", "309: 已经手工修改过付款状态，不能再次修改。"), messages(result));
        // Agent pay bills accept a wider set of states: failed, partly successful or unconfirmed.
        assertEquals(Collections.singletonList("312: 只有“交易失败”、“部分成功”、“交易未确认”的单据才能修改付款状态。"),
                messages(run("bei_bankagentpay", "updatestate", 311L, 312L)));
    }

    /** Records the source bills a change bill's submit pushes its pay status to. */
    public static class PushRecorder extends AbstractOperationServicePlugIn {
        /**
         * A static list shared by every test. Only the change-bill submit test registers this
         * plug-in.
         */
        static final List<Object> PUSHED = new ArrayList<>();

        @Override
        public void beginOperationTransaction(OperationTransactionArgs e) {
            // Takes each bill's pk when the push operation's transaction begins, so the list shows
            // every bill the push reached.
            Arrays.stream(e.getDataEntities()).forEach(bill -> PUSHED.add(bill.getPkValue()));
        }
    }

    @Test
    void changeBillSubmitChecksItsRowsAndTheWaitBeforeAFailure() {
        // The operation's config map gets a "services" entry naming PushRecorder. The finally
        // block removes it even if submit throws, so other tests run the push without the
        // recorder.
        Map<String, Object> push = EntityMetadataCache.getDataEntityOperate("bei_bankpaybill", "updatestatpush");
        push.put("services", com.alibaba.fastjson.JSON.parseArray("['" + PushRecorder.class.getName() + "']"));
        OperationResult result;
        try {
            // 902 passes. 903 has no new pay state. 904's first row is set to success without a
            // pay date. 905's source bill BP-307 has not waited the 4 hours. 906 changes nothing
            // and is reported twice, once for the bill and once for BP-301.
            result = run("bei_paystateupdate", "submit", 902L, 903L, 904L, 905L, 906L);
        } finally {
            push.remove("services");
        }
        // Only the accepted 902 pushes to its source bill; the refused 905 and 906 leave theirs alone.
        assertEquals(Collections.singletonList(301L), PushRecorder.PUSHED);

        assertEquals(Collections.singletonList(902L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("903: “修改后付款状态”不能为空，请检查。", "904: 第1行修改记录的修改后付款状态为【交易成功】，付款日期不允许为空。",
                "905: 付款状态变更为失败的时间间隔为4小时，本单据BP-307等待时间未到，请稍候。", "906: 未检测到状态变化, 请修改后在提交。",
                "906: BP-301：未检测到状态变化, 请修改后在提交。"), messages(result));
    }

    @Test
    void customWaitIsCountedInMinutesAndNoControlSkipsIt() {
        // With bei003 set to custom, the wait comes from bei009 and is counted in minutes, so '30'
        // appears as 30分钟 in the message for 905.
        DB.execute(DBRoute.basedata, "UPDATE t_tmc_appparam SET fvalue = 'custom' WHERE fkey = 'bei003'", new SqlParameter[0]);
        DB.execute(DBRoute.basedata, "INSERT INTO t_tmc_appparam VALUES ('bei', 100, 'bei009', '30')", new SqlParameter[0]);
        assertEquals(Collections.singletonList("905: 付款状态变更为失败的时间间隔为30分钟，本单据BP-307等待时间未到，请稍候。"),
                messages(run("bei_paystateupdate", "submit", 905L)));

        // With nocontrol, the wait check is skipped and 905 raises no message.
        DB.execute(DBRoute.basedata, "UPDATE t_tmc_appparam SET fvalue = 'nocontrol' WHERE fkey = 'bei003'", new SqlParameter[0]);
        assertEquals(Collections.emptyList(), messages(run("bei_paystateupdate", "submit", 905L)));
    }

    @Test
    void auditTakesOpenPaymentsWithTheirLinkedPaymentAccounts() {
        // 303 gets both of its messages, a pay state other than "待支付" and missing linked-payment
        // details, so one failed check does not hide the other. 304 passes.
        OperationResult result = run("bei_bankpaybill", "audit", 303L, 304L);

        assertEquals(Collections.singletonList(304L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("303: 只有银企付款状态为“待支付”的单据才能审核。", "303: 联动支付场景下，联动支付相关信息不能为空。"), messages(result));
    }
}
