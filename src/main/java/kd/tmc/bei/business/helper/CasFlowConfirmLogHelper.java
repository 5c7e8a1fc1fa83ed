/*
 * The cash flow confirm log: one cas_flowconfirmlog row per transaction detail an operation
 * touched, with the claim notice it got, who did it and when.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class CasFlowConfirmLogHelper {

    /**
     * Writes one log row per bei_transdetail_cas row the query returns, so an id with no such row
     * gets no log, and an id listed twice still matches its row only once through the "in" filter.
     */
    public static void saveNoticeLog(List<Long> transDetailIds) {
        // Sized to the ids passed in, though the query may return fewer rows.
        List<DynamicObject> logs = new ArrayList<>(transDetailIds.size());
        for (DynamicObject detail : QueryServiceHelper.query("bei_transdetail_cas", "id,claimnoticebillno",
                new QFilter[]{new QFilter("id", "in", transDetailIds)})) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
            log.set("transdetail", detail.getLong("id"));
            // Every row written here is marked as a claim notice, whatever the detail's state.
            log.set("optype", "noticeclaim");
            log.set("claimnoticebillno", detail.getString("claimnoticebillno"));
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("optime", DateUtils.getCurrentTime());
            logs.add(log);
        }
        // All rows are saved in one call, only after the loop has built them.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
