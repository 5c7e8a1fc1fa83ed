/*
 * Downloads the electronic receipts of one account and currency over a date range through the
 * bank facade.
 */
package kd.tmc.bei.business.ebservice;

import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;

public class EBReceiptQueryService {

    private ReceiptQueryParam receiptQueryParam;

    public EBReceiptQueryService(ReceiptQueryParam receiptQueryParam) {
        this.receiptQueryParam = receiptQueryParam;
    }

    public ElecReceiptResult downReceipt() {
        return EBServiceFacadeFactory.getBankService().downReceipt(receiptQueryParam);
    }
}
