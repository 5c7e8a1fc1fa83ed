// Stand-in for the shared treasury framework's bank-service callback, driven by EBServiceExecutor.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<T> {
    boolean validate();

    void beforeRequest();

    void rollback(String errMsg, Exception e);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void handleResultBody(String result);

    IEBRequestBuilder getRequestBuilder();

    BankLogInfo getBankLogInfo();

    T getEBResult();
}
