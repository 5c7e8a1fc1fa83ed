// Stand-in for the account module's scheduled operations on bank accounts (am_acctbank_schedule): records each
// call (operation, ids, variables), which the host runner prints; the receipt download also matches the accounts'
// downloaded receipts with their transaction details: it refuses accounts without the receipt function and fails
// when it finds nothing to match.
package host.am;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AcctBankScheduleService extends AbstractOperationServicePlugIn {
    /** The calls since the start: operation, ids and variables. */
    public static final List<Map<String, Object>> CALLS = new ArrayList<>();

    @Override
    public void beginOperationTransaction(OperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        Arrays.stream(e.getDataEntities()).forEach(account -> ids.add(account.getPkValue()));
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("operation", e.getOperationKey());
        call.put("ids", ids);
        call.put("variables", new LinkedHashMap<>(getOption().getVariables()));
        CALLS.add(call);
        if ("downreceipt".equals(e.getOperationKey())) {
            for (DynamicObject account : e.getDataEntities()) {
                if (!String.valueOf(account.getString("bebankfunc")).contains("receipt")) {
                    throw new KDBizException("account " + account.getString("bankaccountnumber") + " has no receipt function");
                }
            }
            if (matchReceipts(ids) == 0) {
                throw new KDBizException("未发现需要匹配的回单。");
            }
        }
    }

    /** Marks the accounts' details that a downloaded receipt names as matched with it; returns how many. */
    private static int matchReceipts(List<Object> accountIds) {
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject receipt : QueryServiceHelper.query("bei_elecreceipt", "receiptno,detailid,accountbank",
                new QFilter[]{new QFilter("accountbank", "in", accountIds)})) {
            for (DynamicObject detail : BusinessDataServiceHelper.load("bei_transdetail_cas", "id,receiptno,ismatchereceipt",
                    new QFilter[]{new QFilter("detailid", "=", receipt.getString("detailid")),
                            new QFilter("accountbank", "=", receipt.get("accountbank")), new QFilter("ismatchereceipt", "=", "0")})) {
                detail.set("receiptno", receipt.getString("receiptno"));
                detail.set("ismatchereceipt", true);
                matched.add(detail);
            }
        }
        SaveServiceHelper.save(matched.toArray(new DynamicObject[0]));
        return matched.size();
    }
}
