/*
 * Checks the bodies that the account sync builder and the bank pay data source build from the bank
 * example rows, without sending anything to a bank. Each test reloads the store, then loads
 * accounts or payment bills by id and inspects the built objects field by field.
 */
package kd.tmc.bei.business.ebservice.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.TestStore;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.Account;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountBody;

class BankRequestBuildersTest {

    @BeforeEach
    void load() {
        TestStore.loadExample("bank.json");
    }

    @Test
    void accountSyncNormalisesTheBankPlaceAndSendsProxiesOnlyForProxyAccounts() {
        DynamicObject withProxy = BusinessDataServiceHelper.loadSingle(201L, "bd_accountbanks");
        DynamicObject plain = BusinessDataServiceHelper.loadSingle(202L, "bd_accountbanks");
        SyncAccountBody body = (SyncAccountBody) new BankAcctSyncRequestBuilder(Arrays.asList(withProxy, plain), false)
                .buildRequest().getBody();

        // A build with false for a list of accounts uses operation code 1.
        assertEquals(1, body.getOperationCode());
        Account first = body.getAccounts().get(0);
        // The first account's place is split into province and city, its address and country code
        // are filled, and its proxy list carries PX-1; the plain account has no proxy and neither
        // receipt nor note flag.
        assertEquals("广东省", first.getProvince());
        assertEquals("深圳市", first.getCity());
        assertEquals("广东省深圳", first.getBankAddress());
        assertEquals("CHN", first.getCountry());
        assertEquals("PX-1", first.getProxy().get(0).getInquiryaccount());
        assertTrue(first.getHasReceipt() && first.isHasNote());
        Account second = body.getAccounts().get(1);
        assertNull(second.getProxy());
        assertFalse(second.getHasReceipt() || second.isHasNote());

        // Built with true, the account body carries only its login, here LOGIN-A, and leaves the
        // place empty, even after a field of the account has changed.
        plain.set("bankinterface", "CHANGED");
        Account deleted = ((SyncAccountBody) new BankAcctSyncRequestBuilder(plain, true).buildRequest().getBody()).getAccounts().get(0);
        assertEquals("LOGIN-A", deleted.getBankLoginId());
        assertNull(deleted.getProvince());
    }

    @Test
    void payDetailsCarryTheBillAndAStatusChangeTakesExactlyOneBill() {
        DynamicObject rent = BusinessDataServiceHelper.loadSingle(301L, "bei_bankpaybill");
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(302L, "bei_bankpaybill");
        // Details follow the bill order, with the bill id as sequence id and the amount written
        // with two decimals, 300 as "300.00".
        List<PayDetail> details = new BankPayRequestDataSource("BATCH-1", Arrays.asList(rent, goods)).getPayDetail();

        assertEquals("301", details.get(0).getDetailSeqID());
        assertEquals("300.00", details.get(0).getAmount());
        assertEquals("company", details.get(0).getIncomeType());
        assertEquals("深圳", details.get(0).getIncomeBankAddress());
        assertEquals("China", details.get(0).getIncomeCountry());
        // The creator goes into the extra data JSON of the first bill only.
        assertTrue(details.get(0).getExtData().contains("\"paybillcreator\":\"demo\""));
        assertFalse(details.get(1).getExtData().contains("paybillcreator"));

        // An update body needs a source made from exactly one bill: a batch of two throws. For one
        // bill, a state given in the map gives modify status 12, and an empty map gives 13.
        assertThrows(IllegalArgumentException.class, () -> new BankPayRequestDataSource("BATCH-1", Arrays.asList(rent, goods))
                .getUpdateBody(Collections.singletonMap(301L, "TS")));
        assertEquals(12, new BankPayRequestDataSource(rent).getUpdateBody(Collections.singletonMap(301L, "TS"))
                .getDetails().get(0).getModifyStatus());
        assertEquals(13, new BankPayRequestDataSource(rent).getUpdateBody(Collections.emptyMap()).getDetails().get(0).getModifyStatus());
    }
}
