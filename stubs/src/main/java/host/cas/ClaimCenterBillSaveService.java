// Stand-in for the cash module's save of a claim-centre bill pushed from a transaction detail: numbers it, sets it
// waiting for claim with the notice recipients and rule name the notice left in the claim cache, and writes its
// number back to the detail.
package host.cas;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;

public class ClaimCenterBillSaveService extends AbstractOperationServicePlugIn {
    /** Recipient kinds of the notice config and the claim type each becomes on the bill. */
    private static final String[][] RECIPIENTS = {{"userids", "user"}, {"usergroupids", "usergroup"},
            {"orgids", "userorg"}, {"roleids", "role"}};

    @Override
    public void beginOperationTransaction(OperationTransactionArgs e) {
        IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
        for (DynamicObject bill : e.getDataEntities()) {
            String sourceId = bill.getString("sourceid");
            if (bill.getString("billno") == null || bill.getString("billno").trim().isEmpty()) {
                bill.set("billno", "CCB-" + DB.genLongId("cas_claimcenterbill"));
            }
            bill.set("claimstatus", "0");
            bill.set("mergestatus", "0");
            String ruleName = cache.get(sourceId + "rulesname");
            bill.set("rulename", ruleName);
            String notify = cache.get(sourceId);
            DynamicObjectCollection recipients = bill.getDynamicObjectCollection("entryentity1");
            if (notify != null) {
                JSONObject config = JSON.parseObject(notify);
                for (String[] kind : RECIPIENTS) {
                    List<Object> ids = config.getJSONArray(kind[0]);
                    for (Object id : ids == null ? Collections.<Object>emptyList() : ids) {
                        DynamicObject row = recipients.addNew();
                        row.set("claimtype", kind[1]);
                        row.set("claimtypeid", String.valueOf(id));
                    }
                }
            }
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceId), "bei_transdetail_cas", "id,claimnoticebillno,rulename");
            detail.set("claimnoticebillno", bill.getString("billno"));
            if (ruleName != null && !ruleName.trim().isEmpty()) {
                detail.set("rulename", ruleName);
            }
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
    }

}
