// Stand-in for the cash module's write-off of a batch's bills: writes them off, then hands the bills on to the
// bank module's link service as the generated receipt or payment bills.
package host.cas;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class WriteOffProcessService extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object arg, Object extra) {
        JSONObject param = JSON.parseObject(JSON.toJSONString(arg));
        List<Long> genIds = new ArrayList<>();
        for (DynamicObject bill : WriteOffBizService.bills(arg).keySet()) {
            genIds.add(bill.getLong("id"));
        }
        WriteOffBizService.writeOff(arg, 1, param.getString("batchId"));
        String billType = param.getString("billType");
        JSONObject link = new JSONObject();
        link.put("batchId", param.getString("batchId"));
        link.put("billType", billType);
        if ("cas_recbill".equals(billType) || "cas_paybill".equals(billType)) {
            link.put("genType", billType);
            link.put("genIds", genIds);
        }
        ECGlobalSession.begin("cas_writeoff_link", null, true);
        ECGlobalSession.register("tmc", "bei", "TransDetailBillLinkService", link);
        return null;
    }
}
