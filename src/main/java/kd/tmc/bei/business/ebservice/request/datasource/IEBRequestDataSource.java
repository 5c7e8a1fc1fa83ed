/*
 * Source of a bank payment request: the payment details of a batch, the manual status-change body,
 * and the payer account, currency and batch numbers the request carries.
 */
package kd.tmc.bei.business.ebservice.request.datasource;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

public interface IEBRequestDataSource {

    List<PayDetail> getPayDetail();

    PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap);

    String getAcctNo();

    String getCurrency();

    String getBatchSeqId();

    String getBatchBizNo();
}
