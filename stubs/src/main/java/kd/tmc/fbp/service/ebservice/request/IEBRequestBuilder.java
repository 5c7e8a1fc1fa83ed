// Stand-in for the shared treasury framework's bank-request builder.
package kd.tmc.fbp.service.ebservice.request;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public interface IEBRequestBuilder {
    EBRequest buildRequest();
}
