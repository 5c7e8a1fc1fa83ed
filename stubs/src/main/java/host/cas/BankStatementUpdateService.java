// Stand-in for the cash module's bank-statement service: applies the changed bank fields to its statement rows by detail id.
package host.cas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BankStatementUpdateService {
    public void updateBankStatement(Map<String, Map<String, Object>> changes) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> change : changes.entrySet()) {
            if (change.getKey() == null || change.getValue().isEmpty()) {
                continue;
            }
            for (DynamicObject row : BusinessDataServiceHelper.load("cas_bankstatement",
                    "id,detailid,balanceamt,bankdetailno,bankcheckflag,tradenumber",
                    new QFilter[]{new QFilter("detailid", "=", change.getKey())})) {
                change.getValue().forEach(row::set);
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
