// Stand-in for the cash module's delete of a claim-centre bill: clears the bill's number on its transaction detail
// and drops the bill's push link.
package host.cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.OperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ClaimCenterBillDeleteService extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(OperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(Long.valueOf(bill.getString("sourceid")),
                    "bei_transdetail_cas", "id,claimnoticebillno");
            detail.set("claimnoticebillno", " ");
            SaveServiceHelper.save(new DynamicObject[]{detail});
            DB.execute(DBRoute.basedata, "DELETE FROM T_BOTP_BillTracker WHERE FTBILLID = ?",
                    new SqlParameter[]{new SqlParameter("FTBILLID", -5, bill.getPkValue())});
        }
    }
}
