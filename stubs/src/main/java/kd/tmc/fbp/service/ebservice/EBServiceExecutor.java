// Stand-in for the shared treasury framework's bank-service driver: builds the request, sends it to the gateway, calls back.
package kd.tmc.fbp.service.ebservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.BankGateway;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;

public class EBServiceExecutor {
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);

    /**
     * A reply with code "0" goes to handleResultBody (its body as JSON), any other reply or a failed send to
     * handleEBException; a failure while the reply is handled goes to rollback.
     */
    public static <T> T execute(IEBService<T> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        service.beforeRequest();
        String request = JSON.toJSONString(service.getRequestBuilder().buildRequest());
        BankLogInfo log = service.getBankLogInfo();
        logger.info("bank request for {} {}: {}", log.getEntityName(), log.getBillNo(), request);
        String reply;
        try {
            reply = BankGateway.send(request);
        } catch (Exception e) {
            service.handleEBException(null, e.getMessage(), e);
            return service.getEBResult();
        }
        JSONObject envelope = JSON.parseObject(reply);
        if (!"0".equals(envelope.getString("code"))) {
            service.handleEBException(reply, envelope.getString("message"), null);
            return service.getEBResult();
        }
        try {
            service.handleResultBody(envelope.getString("body"));
        } catch (Exception e) {
            service.rollback(e.getMessage(), e);
        }
        return service.getEBResult();
    }
}
