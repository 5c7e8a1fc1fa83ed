/*
 * Runs workbench operations on transaction details loaded from workbench.json and checks the
 * accepted ids and the exact messages, each prefixed with the detail id. The manual-match test
 * then drives DetailManualMatchHelper with a FormView. The static lists SHOWN and MESSAGES record
 * the forms it opens and the messages it shows. Both lists are cleared before each test so that
 * counts start at zero.
 */
package kd.tmc.bei.business.validate.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.helper.DetailManualMatchHelper;

class WorkBenchChecksTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("workbench.json");
        // The lists are static and outlive each test, so leftovers would shift the indexes checked
        // later.
        FormView.SHOWN.clear();
        FormView.MESSAGES.clear();
    }

    private static OperationResult run(String entity, String op, Long... ids) {
        return run(entity, op, OperateOption.create(), ids);
    }

    /**
     * Lets a test pass its own option, for example one carrying the isDeleteWork variable.
     */
    private static OperationResult run(String entity, String op, OperateOption option, Long... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage()).collect(Collectors.toList());
    }

    /**
     * Builds a selection holding only primary keys, which is the form that DetailManualMatchHelper
     * receives from a list.
     */
    private static ListSelectedRowCollection rows(Long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : ids) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        return rows;
    }

    @Test
    void rulePostingTakesOnlyPendingDetailsOfItsDirection() {
        // 41 passes. 44 already has a claim notice, 47 is not pending posting, and 43 has a zero
        // receipt amount. The messages follow the order of the ids.
        OperationResult rec = run("bei_intelrec", "recruleenter", 41L, 44L, 47L, 43L);
        assertEquals(Collections.singletonList(41L), rec.getSuccessPkIds());
        assertEquals(Arrays.asList("44: 收款认领通知不为空。", "47: 只有“待入账”状态的数据才能进行按规则入账。",
                "43: 只有收款金额不等于0的数据，才能进行收款按规则入账。"), messages(rec));

        // 43, refused above for a zero receipt amount, passes here, while 41 fails for a zero pay
        // amount. The amount check therefore follows the operation's direction.
        OperationResult pay = run("bei_intelpay", "payruleenter", 43L, 41L);
        assertEquals(Collections.singletonList("41: 只有付款金额不等于0的数据，才能进行付款按规则入账。"), messages(pay));
    }

    @Test
    void cancelMatchTakesOnlyMatchedPostedDetails() {
        // 43 gets two messages, for not posted and for not matched, so the checks do not stop at
        // the first failure.
        OperationResult result = run("bei_intelpay", "cancelmatch", 49L, 47L, 43L);

        assertEquals(Collections.singletonList(49L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("47: 交易明细编号：TD-47未匹配记录，不能取消匹配。", "43: 交易明细编号：TD-43未入账，不能取消匹配。",
                "43: 交易明细编号：TD-43未匹配记录，不能取消匹配。"), messages(result));
    }

    @Test
    void cancelGenerationNeedsARuleOrHandPostingWhoseBillsAreStillDrafts() {
        // 49's message comes before 48's even though 48 was passed first, so the message order
        // follows the order of the checks, not the order of the ids.
        OperationResult rec = run("bei_intelrec", "cancelenter", 47L, 48L, 49L);
        assertEquals(Collections.singletonList(47L), rec.getSuccessPkIds());
        assertEquals(Arrays.asList("49: 交易明细编号：TD-49操作失败。只有通过“按规则生单”或“手工生单”或“手工合并生单”操作成功的交易明细，才能取消生单。",
                "48: 操作失败。交易明细编号：TD-48生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。"), messages(rec));

        // On bei_intelpay the wording differs, and 41 fails both the confirmed-state check and the
        // generation check.
        OperationResult passive = run("bei_intelpay", "cancelenter", 48L, 41L);
        assertEquals(Arrays.asList("48: 操作失败，交易明细“TD-48”生成的收款单不是暂存状态，不能取消生单，请先对收款单进行处理。",
                "41: 只有“已确认”状态的交易明细才能进行取消生单。",
                "41: 交易明细编号：TD-41操作失败。只有通过“按规则生单”或“手工生单”或“手工合并生单”操作成功的交易明细，才能取消生单。"), messages(passive));

        // With isDeleteWork set to false, 48 passes because the check on its non-draft receipt
        // bill is not applied.
        OperateOption keepBills = OperateOption.create();
        keepBills.setVariableValue("isDeleteWork", "false");
        assertEquals(Arrays.asList(47L, 48L), run("bei_intelrec", "cancelenter", keepBills, 47L, 48L).getSuccessPkIds());
    }

    @Test
    void deleteRefusesDetailsOfAClosedPeriod() {
        // 46 belongs to a closed accounting period and is refused. 41 is deleted.
        OperationResult result = run("bei_transdetail_cas", "delete", 41L, 46L);

        assertEquals(Collections.singletonList(41L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("46: 交易明细编号为“TD-46”的交易明细对应的会计期间“2026-11”已结账，请先进行反结账再删除该笔交易明细。"), messages(result));
    }

    @Test
    void manualMatchOpensTheMatchFormForTheDetailsThatNeedIt() {
        // 44 alone is refused, because it needs no match or is already under a claim notice.
        assertEquals(Collections.singletonList("44: 所选交易明细无需匹配业务单据或者已经通知认领。"),
                messages(run("bei_transdetail_cas", "manualmatch", 44L)));

        OperateOption option = OperateOption.create();
        // After the operation, bizBillMatchDetail receives its result and the three rows. It shows
        // one message and opens no form until that message is confirmed.
        OperationResult result = run("bei_transdetail_cas", "manualmatch", option, 41L, 42L, 44L);
        FormView view = new FormView();
        DetailManualMatchHelper.bizBillMatchDetail(view, new AfterDoOperationEventArgs(new AbstractOperate(option), result),
                rows(41L, 42L, 44L), null, "bei_transdetail_cas", "company,accountbank,currency");
        assertEquals(1, FormView.MESSAGES.size());
        assertEquals(0, FormView.SHOWN.size());

        // Confirming opens cas_manualmatch, filtered to org 100 and to the set {401} of account
        // banks.
        DetailManualMatchHelper.confirmBizBillMatchDetail(view, new MessageBoxClosedEvent(new ListView("bei_transdetail_cas")),
                "company,accountbank,currency");
        assertEquals("cas_manualmatch", FormView.SHOWN.get(0).getFormId());
        assertEquals(100L, FormView.SHOWN.get(0).getCustomParam("filter_org"));
        assertEquals(Collections.singleton(401L), FormView.SHOWN.get(0).getCustomParam("filter_accountbank"));

        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs();
        // 41 and 45 belong to different orgs, so a tip is added as the second message and the
        // operation is cancelled. Index 0 still holds the message from the earlier step.
        DetailManualMatchHelper.verifySameOrg(rows(41L, 45L), "bei_transdetail_cas", view, before);
        assertEquals(Arrays.asList("tip: 请选择同一组织数据发起匹配。"), FormView.MESSAGES.subList(1, 2));
        assertEquals(true, before.isCancel());
    }
}
