/*
 * Adapts the shared force-query validator to bank transfer bills. It adds header and entry fields
 * to the inherited selector list and names paystate as the field that holds pay status.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.List;

import kd.tmc.bei.business.validate.forcequery.AbstractForceQueryValidator;

public class BankTransForceQueryValidator extends AbstractForceQueryValidator {

    /**
     * Appends to the list returned by super.getSelector, so the parent's own fields stay selected
     * alongside these header and entry keys.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("isbitback");
        selectors.add("sourcebillid");
        selectors.add("billstatus");
        selectors.add("payunique");
        selectors.add("isupdatestate");
        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bitbackopinion");
        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("entrys");
        selectors.add("status");
        selectors.add("transamt");
        selectors.add("subacct");
        selectors.add("sourceentryid");
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");
        selectors.add("amount");
        selectors.add("paytime");
        return selectors;
    }

    /**
     * The parent reads pay status through this key, so it must match the paystate key added to the
     * selector above.
     */
    @Override
    protected String getPayStatusField() {
        return "paystate";
    }
}
