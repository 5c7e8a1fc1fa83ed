/*
 * Builds the bank-payment request data for the electronic banking service from one or more payment
 * bills that share a batch sequence id. getPayDetail turns each bill into a PayDetail and uses the
 * istranspay flag to choose between domestic and cross-border fields. Extra values are gathered in
 * a map and stored on the detail as a JSON string. getUpdateBody builds a manual status-change
 * body and needs exactly one bill. The account and currency getters read only the first bill, so
 * the list must not be empty and all bills are taken to share those values.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankpay;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.business.helper.BankPayQueryExtHelper;
import kd.tmc.bei.common.constants.BizConstant;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankPayingErrorCode;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

import org.apache.commons.lang3.StringUtils;

/**
 * 网银请求EB支付
 */
public class BankPayRequestDataSource implements IEBRequestDataSource {

    /**
     * Bills sent in one batch; the single-bill constructor wraps its bill in an immutable
     * singleton list.
     */
    private List<DynamicObject> bankPayBillList;
    /**
     * Copied onto every PayDetail and PayStatusDetail, and also returned as the batch business
     * number.
     */
    private String batchSeqId;

    /**
     * The batch id comes from the bill's own batchseqid field.
     */
    public BankPayRequestDataSource(DynamicObject bankPayBill) {
        this.batchSeqId = bankPayBill.getString("batchseqid");
        this.bankPayBillList = Collections.singletonList(bankPayBill);
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list are seen by every
     * getter here.
     */
    public BankPayRequestDataSource(String batchSeqId, List<DynamicObject> bankPayBillList) {
        this.batchSeqId = batchSeqId;
        this.bankPayBillList = bankPayBillList;
    }

    @Override
    public List<PayDetail> getPayDetail() {
        List<PayDetail> details = new ArrayList<>(10);
        for (DynamicObject bankPayBill : this.bankPayBillList) {
            PayDetail detail = new PayDetail();
            boolean istranspay = bankPayBill.getBoolean("istranspay");
            // 设置支付明细基础字段
            Map<String, String> payDetailExtFields = BankPayQueryExtHelper.getPayDetailExtFields();
            // Each key is a PayDetail field name and each value is a bill property name. Only
            // payerCity and payerProvince are mapped, and only for cross-border bills whose
            // property exists, so other keys and domestic bills are skipped.
            if (!payDetailExtFields.isEmpty()) {
                for (Map.Entry<String, String> entry : payDetailExtFields.entrySet()) {
                    String detailField = entry.getKey();
                    String extField = entry.getValue();
                    if (EmptyUtil.isNoEmpty(extField) && bankPayBill.containsProperty(extField) && istranspay) {
                        switch (detailField) {
                            case "payerCity":
                                detail.setPayerCity(bankPayBill.getString(extField));
                                break;
                            case "payerProvince":
                                detail.setPayerProvince(bankPayBill.getString(extField));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // The detail sequence id is the bill's primary key as text, for example 123 becomes
            // "123". getUpdateBody sets the same id, so a later status change matches this detail.
            detail.setDetailSeqID(bankPayBill.getPkValue().toString());
            detail.setBatchSeqID(this.batchSeqId);
            // 设置扩展字段
            Map<String, String> extDatas = new HashMap<>(16);
            // Creator and auditor user names go into extData only when the user reference is set.
            if (bankPayBill.getDynamicObject("paybillauditor") != null) {
                extDatas.put("paybillauditor", bankPayBill.getDynamicObject("paybillauditor").getString("username"));
            }
            if (bankPayBill.getDynamicObject("paybillcreator") != null) {
                extDatas.put("paybillcreator", bankPayBill.getDynamicObject("paybillcreator").getString("username"));
            }
            // Every detail is marked idempotent in extData, whatever the bill contents.
            extDatas.put("idempotency", "true");
            detail.setDetailBizNo(bankPayBill.getString("sourcebillid"));
            detail.setIncomeAccNo(bankPayBill.getString("payeeacct"));
            detail.setIncomeAccName(bankPayBill.getString("payeename"));
            // 根据pay表中是否勾选私人支付来决定支付对象类型
            boolean isPersonPay = bankPayBill.getBoolean("isprivatepay");
            // isprivatepay true gives "individual"; false gives "company".
            if (isPersonPay) {
                detail.setIncomeType("individual");
            }
            // 对公
            else {
                detail.setIncomeType("company");
            }
            // Set only when non-null, so PayDetail keeps its default otherwise.
            if (bankPayBill.getString("payeraddress") != null) {
                detail.setPayerAddress(bankPayBill.getString("payeraddress"));
            }
            detail.setIncomeBankName(bankPayBill.getString("payeebank"));
            detail.setIncomeBankAddress(bankPayBill.getString("recbankadds"));
            detail.setIncomeCnapsCode(bankPayBill.getString("recbanknumber"));
            // Rounded half-up to two decimals, for example 10.005 becomes "10.01" and 7 becomes
            // "7.00". A null amount throws NullPointerException here.
            detail.setAmount(bankPayBill.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            //计算预计处理时间，默认当天
            Date expectDealTime = bankPayBill.getDate("expectdealtime");
            // A bill with no expected time is booked for the current date, then formatted as
            // yyyyMMdd.
            expectDealTime = expectDealTime == null ? DateUtils.getCurrentDate() : expectDealTime;
            detail.setBookingTime(DateUtils.formatString(expectDealTime, "yyyyMMdd"));
            // A null usage or a blank description is sent as an empty string rather than null.
            detail.setExplanation(bankPayBill.getString("usage") == null ? "" : bankPayBill.getString("usage"));
            detail.setAbstractMsg(EmptyUtil.isEmpty(bankPayBill.getString("description")) ? "" : bankPayBill.getString("description"));
            detail.setUseCode("-1");
            detail.setIncomeProvince(bankPayBill.getString("recprovince"));
            detail.setIncomeCity(bankPayBill.getString("reccity"));
            detail.setEmail(bankPayBill.getString("recemail"));
            boolean isDiffCurrency = bankPayBill.getBoolean("isdiffcur");
            detail.setIsDiffCurrency(isDiffCurrency);
            DynamicObject netBankAcct = bankPayBill.getDynamicObject("netbankacct");
            // The agent account is set only when a net bank account is linked.
            if (netBankAcct != null) {
                detail.setAgentAccNo(netBankAcct.getString("bankaccount"));
            }
            detail.setUrgent(bankPayBill.getBoolean("isurgent"));
            // Domestic bills overwrite the bank address set above with reccity. reccountry must be
            // set on these bills, since its name is read with no null check.
            if (!istranspay) {
                detail.setIncomeBankAddress(bankPayBill.getString("reccity"));
                detail.setIncomeCountry(bankPayBill.getDynamicObject("reccountry").getLocaleString("name").getLocaleValue());
                detail.setUseCN(new BizConstant().getBisinesspay());
                detail.setIncomeBranchNo(bankPayBill.getString("institutioncode"));
                detail.setIncomeBranchName(bankPayBill.getString("institutionname"));
            }
            // 跨境支付
            else {
                //获取收款方国家编码：优先三位编码，其次二位编码，都无时取国家简码
                DynamicObject country = bankPayBill.getDynamicObject("reccountry");
                // The country reference is reloaded in full to read its code fields. The
                // three-letter code is used first, then the two-letter code, and simplespell only
                // when both are blank. Without a country, incomeCountry stays unset.
                if(null != country){
                    country = TmcDataServiceHelper.loadSingle(country.getPkValue(), country.getDataEntityType().getName());
                    String threeCountryCode = country.getString("threecountrycode");
                    String countryCode = StringUtils.isNotBlank(threeCountryCode) ? threeCountryCode : country.getString("twocountrycode");
                    if (StringUtils.isBlank(countryCode)) {
                        countryCode = country.getString("simplespell");
                    }
                    detail.setIncomeCountry(countryCode);
                }

                detail.setIncomeSwiftCode(bankPayBill.getString("incomeswiftcode"));
                detail.setIncomeAreaCode("");
                detail.setForce(false);
                detail.setUseCN(bankPayBill.getString("usecn"));
                detail.setVerifyField("");
                detail.setMergeFlag(false);
                detail.setFeeNo("");
                detail.setPayerFeeType(bankPayBill.getString("payerfeetype"));
                detail.setPayerFeeAccNo(bankPayBill.getString("payerfeeaccno"));
                DynamicObject feeCurrency = bankPayBill.getDynamicObject("payerfeecurrency");
                if (feeCurrency != null) {
                    detail.setPayerFeeCurrency(feeCurrency.getString("number"));
                }
                detail.setPaymentMethod(bankPayBill.getString("paymentmethod"));
                detail.setServiceLevel(bankPayBill.getString("servicelevel"));
                // Six decimals half-up; tolexchangerate must be present or this throws.
                detail.setExchangeRate(bankPayBill.getBigDecimal("tolexchangerate").setScale(6, BigDecimal.ROUND_HALF_UP).toString());
                // The actual amount repeats the bill amount with the same two-decimal rounding as
                // above.
                detail.setActualAmount(bankPayBill.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                detail.setIncomeBankCode(bankPayBill.getString("incomebankcode"));
                detail.setTransactionRemarks(bankPayBill.getString("transremarks"));
                // The bill's currency must be set, since its number is read directly.
                detail.setPayCurrency(bankPayBill.getDynamicObject("currency").getString("number"));
                detail.setExContract(bankPayBill.getString("excontract"));
                detail.setProxyAccNo(bankPayBill.getString("proxyaccno"));
                detail.setProxyAccName(bankPayBill.getString("proxyaccname"));
                detail.setProxyBankCountry(bankPayBill.getString("proxybankcountry"));
                detail.setProxyBankArea(bankPayBill.getString("proxybankarea"));
                detail.setProxyBankSwiftCode(bankPayBill.getString("proxyswiftcode"));
                detail.setProxyBankName(bankPayBill.getString("proxybankname"));
                detail.setProxyBankAddress(bankPayBill.getString("proxybankadds"));
                // The proxy fee type and currency copy the payer values set just above, so these
                // lines must stay after them. The fee currency stays null when payerfeecurrency is
                // absent.
                detail.setProxyFeeType(detail.getPayerFeeType());
                detail.setProxyFeeCurrency(detail.getPayerFeeCurrency());
                detail.setIncomeAddress(bankPayBill.getString("incomeradds"));
                detail.setIncomeBankLocalClearingCode(bankPayBill.getString("banklocalcode"));
                detail.setIncomeBankLocalClearingBranchCode(bankPayBill.getString("branchcode"));
                detail.setIncomeBankLocalClearingBranchsubCode("");
                // The receiver name reuses the account name from payeename, and the income bank
                // country reuses the code resolved above, which is null when no country was set.
                detail.setReceiverName(detail.getIncomeAccName());
                detail.setReceiverAddress(bankPayBill.getString("incomeradds"));
                detail.setIncomeBankCountry(detail.getIncomeCountry());
                detail.setDeliveryMethod(bankPayBill.getString("deliverymethod"));
                detail.setChequeType(bankPayBill.getString("chequetype"));
                detail.setChequeUsage(bankPayBill.getString("chequeusage"));
                detail.setSettlementMethod(bankPayBill.getString("settlementmethod"));
                detail.setMobile(bankPayBill.getString("mobile"));

                detail.setBeneFPSId(bankPayBill.getString("paymentfps"));
                detail.setBeneCountryCode(bankPayBill.getString("paymentareacode"));
                detail.setNotify(bankPayBill.getBoolean("inforpayment"));
                detail.setBeneEmail(bankPayBill.getString("informrecemail"));

                // Applicant name and phone go into extData only for cross-border bills;
                // different-currency bills also get them as detail fields below.
                extDatas.put("applyname", bankPayBill.getString("applyname"));
                extDatas.put("applyphone", bankPayBill.getString("applyphone"));

                detail.setPayProperty(bankPayBill.getString("paymentanture"));
                detail.setSocialCode(bankPayBill.getString("uniformsocialcreditcode"));
                detail.setTxCode(bankPayBill.getString("transactioncode"));
                // Transaction and contract amounts use getFormatAmount, so a null amount is sent
                // as an empty string rather than throwing.
                detail.setTxAmount(getFormatAmount(bankPayBill.getBigDecimal("transactionamount")));
                detail.setTxPostscript(bankPayBill.getString("transactionpostscrip"));
                detail.setPayAttribute(bankPayBill.getString("reportbiztype"));
                detail.setInvoiceNo(bankPayBill.getString("invoicenumber"));
                detail.setContractNo(bankPayBill.getString("contract"));
                detail.setContractAmount(getFormatAmount(bankPayBill.getBigDecimal("contractamount")));
                detail.setIsBondGoodsFlag(bankPayBill.getBoolean("isbonded"));
                // The business type code is filled from transremarks, the same property used for
                // transaction remarks.
                detail.setBusinessTypeCode(bankPayBill.getString("transremarks"));
                detail.setDeclareFlag(bankPayBill.getString("declaretype"));
                detail.setPayeeUse(bankPayBill.getString("payeeuse"));
                detail.setIncomeBankCountryCodeWords(bankPayBill.getString("auditparam"));
            }
            // Applies to domestic and cross-border bills alike. The exchange currency is set only
            // when one is linked.
            if (isDiffCurrency) {
                DynamicObject exchangeCurrency = bankPayBill.getDynamicObject("exchangecurrency");
                if (EmptyUtil.isNoEmpty(exchangeCurrency)) {
                    detail.setExchangeCurrency(exchangeCurrency.getString("number"));
                }
                detail.setApplyName(bankPayBill.getString("applyname"));
                detail.setApplyPhone(bankPayBill.getString("applyphone"));
            }
            // 下面是特征字段开始设置，字段名称由BankPayQueryExtHelper中方法返回
            Set<String> extFieldSet = BankPayQueryExtHelper.getPayExtDataExtFields();
            // Only properties that exist and hold a String value are copied. A property with the
            // same name as a key set above replaces that entry.
            if (!extFieldSet.isEmpty()) {
                for (String extField : extFieldSet) {
                    if (bankPayBill.containsProperty(extField)) {
                        if (bankPayBill.get(extField) instanceof String) {
                            extDatas.put(extField, bankPayBill.getString(extField));
                        }
                    }
                }
            }
            // The whole map is serialized with fastjson into a single string field.
            detail.setExtData(JSON.toJSONString(extDatas));
            details.add(detail);
        }
        return details;
    }

    @Override
    public PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap) {
        // Any size other than one throws, including an empty list, so this needs the single-bill
        // form.
        if (this.bankPayBillList.size() != 1) {
            throw new IllegalArgumentException("Bank bill size can not > 1");
        }
        DynamicObject bankPayBill = this.bankPayBillList.get(0);
        // The target status is looked up by the bill id. A missing entry gives null, which falls
        // into the 13 case below.
        Long id = bankPayBill.getLong("id");
        String modifyStatus = updateStatusMap.get(id);
        PayStatusBody body = new PayStatusBody();
        body.setTotalCount(1);
        List<PayStatusDetail> details = new ArrayList<>(10);
        String updateReason = new BankPayingErrorCode().EDITBESTATUS_BYHAND().getMessage();
        PayStatusDetail detail = new PayStatusDetail();
        detail.setDetailSeqID(bankPayBill.getPkValue().toString());
        detail.setBatchSeqID(this.batchSeqId);
        // 12 when the requested status equals the TS value, otherwise 13, including when no status
        // was given.
        detail.setModifyStatus(BeBillStatusEnum.TS.getValue().equals(modifyStatus) ? 12 : 13);
        // The reported status is always bank success, and the reason is the fixed manual-edit
        // message from above.
        detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
        detail.setUpdateReason(updateReason);
        // The operator is the user of the current request context.
        detail.setOperator(RequestContext.get().getUserName());
        details.add(detail);
        body.setDetails(details);
        return body;
    }

    @Override
    public String getAcctNo() {
        // Reads the first bill only. An empty list or a missing accountbank reference throws.
        return this.bankPayBillList.get(0).getDynamicObject("accountbank").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        // Currency number of the first bill; getPayDetail assumes all bills in the batch share it.
        return this.bankPayBillList.get(0).getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return this.batchSeqId;
    }

    @Override
    public String getBatchBizNo() {
        // The batch business number is the same value as the batch sequence id.
        return batchSeqId;
    }

    /**
     * Both account getters read the first bill and throw when the linked account is missing.
     */
    public String getParentAcct() {
        return this.bankPayBillList.get(0).getDynamicObject("parentacctbank").getString("bankaccountnumber");
    }

    public String getChildAcct() {
        return this.bankPayBillList.get(0).getDynamicObject("childacctbank").getString("bankaccountnumber");
    }

    /**
     * Strips trailing zeros, keeps values with more than two decimals unchanged, and pads the rest
     * to two decimals. For example 12.3450 becomes "12.345", 1.5 becomes "1.50", and 100 (scale -2
     * after stripping) becomes "100.00". Null becomes an empty string.
     */
    private String getFormatAmount (BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        amount = amount.stripTrailingZeros();
        if (amount.scale() > 2) {
            return amount.toPlainString();
        }
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
