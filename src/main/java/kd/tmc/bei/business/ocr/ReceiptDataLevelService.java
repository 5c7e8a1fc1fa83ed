/*
 * Assigns bill numbers to electronic receipt records whose billno is a single space, using the
 * coding rule for bei_elecreceipt, and reports the outcome as a JSON-serialized RpcResult. Any
 * failure is caught and returned in the result rather than thrown.
 */
package kd.tmc.bei.business.ocr;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * 电子回单数据分级服务
 */
public class ReceiptDataLevelService {

    public String setBillno() {
        RpcResult rpcResult = new RpcResult();
        try {
            DynamicObject[] objs = BusinessDataServiceHelper.load("bei_elecreceipt",
                    "billno", new QFilter("billno", "=", " ").toArray());
            for (DynamicObject obj : objs) {
                // Each record gets its own generated number, and all are saved together
                // afterwards, so a failure here leaves every record unsaved.
                String billno = CodeRuleHelper.generateNumber("bei_elecreceipt", obj, null, null);
                obj.set("billno", billno);
            }
            SaveServiceHelper.save(objs);
        } catch (Exception e) {
            // 获取异常堆栈信息
            String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(exception);
        }
        return JSON.toJSONString(rpcResult);
    }


}
