// Stand-in for the cash module's release of a batch's reservation of its bills.
package host.cas;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteOffUnCampOnService extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object arg, Object extra) {
        String batchId = JSON.parseObject(JSON.toJSONString(arg)).getString("batchId");
        List<DynamicObject> released = new ArrayList<>();
        for (DynamicObject bill : WriteOffBizService.bills(arg).keySet()) {
            if (batchId.equals(bill.getString("wfbatch"))) {
                bill.set("wfbatch", " ");
                released.add(bill);
            }
        }
        SaveServiceHelper.save(released.toArray(new DynamicObject[0]));
        return null;
    }
}
