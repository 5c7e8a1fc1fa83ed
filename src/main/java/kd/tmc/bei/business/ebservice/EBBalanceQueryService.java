/*
 * Queries the balances of the parameter's accounts over its date range through the bank facade,
 * one currency of an account at a time (the parameter's, else every currency of the account).
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;

/**
 * Keeps only the parameter it was built with; queryBatchBalance reads the accounts, the optional
 * currency and the date range from it on every call.
 */
public class EBBalanceQueryService {

    private BalanceQueryParam balanceQueryParam;

    public EBBalanceQueryService(BalanceQueryParam balanceQueryParam) {
        this.balanceQueryParam = balanceQueryParam;
    }

    /**
     * Returns one BalanceResult per account and currency pair, in the order of the parameter's
     * account ids and then of the account's currency entries. An account with no currency entries
     * adds nothing when the parameter has no currency.
     */
    public List<BalanceResult> queryBatchBalance() {
        List<BalanceResult> results = new ArrayList<>(8);
        for (Long acctId : balanceQueryParam.getAcctIds()) {
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks");
            DynamicObject bank = bankAcct.getDynamicObject("bank");
            // When the parameter names a currency, every account is queried for that one currency
            // alone.
            for (DynamicObject currency : EBDetailQueryService.currencies(bankAcct, balanceQueryParam.getCurrency())) {
                // Each call gets its own BalanceQueryInfo, so the account, currency and codes set
                // below belong to this single call.
                BalanceQueryInfo balanceQueryInfo = new BalanceQueryInfo(balanceQueryParam);
                balanceQueryInfo.setBankAccts(Collections.singletonList(bankAcct.getString("bankaccountnumber")));
                // A missing bank still adds an empty swift code, so the list holds one entry per
                // account number.
                balanceQueryInfo.setSwiftCode(Collections.singletonList(bank == null ? "" : bank.getString("swift_code")));
                balanceQueryInfo.setBankAcct(bankAcct);
                balanceQueryInfo.setCurrency(currency);
                balanceQueryInfo.setBankVersion(bankAcct.getString("bankinterface"));
                balanceQueryInfo.setOrgId(bankAcct.getLong("openorg"));
                // Results are added whether or not the call failed; a failed call leaves its
                // message on the result.
                results.add(EBServiceFacadeFactory.getBankService().queryBatchBalance(balanceQueryInfo));
            }
        }
        return results;
    }
}
