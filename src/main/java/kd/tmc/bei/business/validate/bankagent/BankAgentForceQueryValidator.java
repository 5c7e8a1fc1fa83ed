/*
 * Adds the bank agent payment fields to the field list the base validator returns, and names
 * paystate as the pay-status field. getSelector extends the superclass list in place.
 * getPayStatusField gives the base class the field that holds the payment state.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.List;

import kd.tmc.bei.business.validate.forcequery.AbstractForceQueryValidator;

/**
 * 银企代发强制查询校验器
 */
public class BankAgentForceQueryValidator extends AbstractForceQueryValidator {

	@Override
	public List<String> getSelector() {
		// The list from super is appended to directly, so it must be mutable. Its existing entries
		// stay ahead of the ones added here.
		List<String> selectors= super.getSelector();
		// Several names are added more than once and kept as added: sourcebillid three times, and
		// isbitback, status, billstatus, entrys, bankcheckflag and isrefund twice each. Both
		// entrys.sourceentryid and the bare sourceentryid are listed.
		selectors.add("isbitback");
		selectors.add("sourcebillid");
		selectors.add("status");
		selectors.add("isrefund");
		selectors.add("payunique");
		selectors.add("sourcebillid");
		selectors.add("billstatus");
		selectors.add("entrys");
		selectors.add("entrys.sourceentryid");
		selectors.add("isupdatestate");
		selectors.add("billstatus");
		selectors.add("billno");
		selectors.add("company");
		selectors.add("bizdate");
		selectors.add("isbitback");
		selectors.add("bitbackopinion");
		selectors.add("accountbank");
		selectors.add("currency");
		selectors.add("actpayamount");
		selectors.add("actcount");
		selectors.add("actamount");
		selectors.add("paystate");
		selectors.add("sourcebillid");
		selectors.add("serialnumber");
		selectors.add("bankcheckflag");
		selectors.add("submittime");
		selectors.add("entrys");
		selectors.add("status");
		selectors.add("recamount");
		selectors.add("sourceentryid");
		selectors.add("bankreturnmsg");
		selectors.add("bankcheckflag");
		selectors.add("isrefund");
		selectors.add("incomeradds");
		selectors.add("incomeswiftcode");
		selectors.add("incomebankcode");
		selectors.add("istranspay");
		selectors.add("usecn");
		selectors.add("excontract");
		selectors.add("payerfeeaccno");
		selectors.add("paymentmethod");
		selectors.add("servicelevel");
		selectors.add("transremarks");
		selectors.add("proxyaccno");
		selectors.add("proxyaccname");
		selectors.add("proxybankcountry");
		selectors.add("proxybankarea");
		selectors.add("proxyswiftcode");
		selectors.add("proxybankname");
		selectors.add("proxybankadds");
		selectors.add("deliverymethod");
		selectors.add("chequetype");
		selectors.add("chequeusage");
		selectors.add("payerfeetype");
		selectors.add("payerfeecurrency");
		selectors.add("tolexchangerate");
		selectors.add("isagencypersonpay");
		selectors.add("amount");
		selectors.add("payamt");
		selectors.add("paytime");
		return selectors;
	}

	/**
	 * paystate is also added in getSelector above, so the field named here is among the requested
	 * ones.
	 */
	@Override
	protected String getPayStatusField() {
		return "paystate";
	}

}
