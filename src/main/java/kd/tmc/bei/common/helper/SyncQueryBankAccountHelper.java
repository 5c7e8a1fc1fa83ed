/*
 * Proxy-inquiry SWIFT codes of bank accounts: the enabled am_proxyinquiryaccount rows of the
 * accounts, keyed by account id and currency id ("acctId_currencyId").
 */
package kd.tmc.bei.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SyncQueryBankAccountHelper {

    /**
     * One query covers all the given accounts; an account with no enabled row has no key in the
     * result.
     */
    public static Map<String, String> getProxyAccountSwiftCode(Collection<DynamicObject> accounts) {
        QFilter filter = new QFilter("bankacct", "in", accounts.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        filter.and("enable", "=", "1");
        // Sized by the number of accounts, though one account can yield a key for each of its
        // currencies.
        Map<String, String> swiftCodes = new HashMap<>(accounts.size());
        for (DynamicObject proxy : QueryServiceHelper.query("am_proxyinquiryaccount", "bankacct.id,currency.id,swift_code",
                new QFilter[]{filter})) {
            // E.g. account 100 with currency 1 gives the key "100_1"; two rows with the same pair
            // leave the value of whichever row comes later.
            swiftCodes.put(proxy.getLong("bankacct.id") + "_" + proxy.getLong("currency.id"), proxy.getString("swift_code"));
        }
        return swiftCodes;
    }
}
