/*
 * Builds the syncAccount request that registers bank accounts with the bank service, or removes
 * them when isDelete is set. buildRequest assembles a header identifying the tenant and
 * account-set pair, then a body whose operation code and account list come from the held accounts.
 * Account building first fetches enabled proxy-inquiry rows for all qualifying accounts in one
 * query. It then maps each account to an Account, loading its bank's financial-institution record
 * and, for non-delete requests, country, region, institution, e-CNY and proxy details. Nothing is
 * cached, so every buildRequest call queries current data again.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.Account;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.ProxyInfo;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountBody;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountRequest;

public class BankAcctSyncRequestBuilder implements IEBRequestBuilder {

    private static Log logger = LogFactory.getLog(BankAcctSyncRequestBuilder.class);

    /**
     * 银行账号
     */
    private DynamicObject bankAcct;

    /**
     * Holds the accounts that go into the request. The single-account constructor adds its account
     * here, while the list constructor replaces this list with the caller's.
     */
    private List<DynamicObject> bankAccts = new ArrayList<>();

    /**
     * 是否删除
     */
    private boolean isDelete;

    public BankAcctSyncRequestBuilder(DynamicObject bankAcct, boolean isDelete) {
        this.bankAcct = bankAcct;
        this.isDelete = isDelete;
        this.bankAccts.add(bankAcct);
    }

    public BankAcctSyncRequestBuilder(List<DynamicObject> bankAccts, boolean isDelete) {
        // Keeps the caller's list reference, so changes made to that list before buildRequest show
        // up in the request.
        this.bankAccts = bankAccts;
        this.isDelete = isDelete;
    }

    @Override
    public EBRequest buildRequest() {
        SyncAccountRequest request = new SyncAccountRequest();
        request.setHeader(buildHeader());
        request.setBody(buildBody());
        return request;
    }

    private EBHeader buildHeader() {
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("金蝶下一代云ERP", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        header.setCurrency("CNY"); // 默认 CNY
        // Concatenates tenant id and account id as strings, then Base64-encodes the bytes in the
        // platform default charset.
        String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode); // 账套和租户组合
        // Request time is in epoch milliseconds, taken when the header is built.
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("syncAccount");
        header.setSubBizType("default");
        header.setOperationName("syncAccount");
        return header;
    }

    private SyncAccountBody buildBody() {
        SyncAccountBody body = new SyncAccountBody();
        // Operation code 2 marks a deletion and 1 marks every other request; the accounts are
        // listed in both cases.
        if (isDelete) {
            body.setOperationCode(2);
        } else {
            body.setOperationCode(1);
        }
        List<Account> accounts = new ArrayList<>();
        accounts.addAll(buildAccount(bankAccts, isDelete));
        // totalCount always equals the number of input accounts, because buildAccount emits
        // exactly one Account per input and neither skips nor merges.
        body.setTotalCount(accounts.size());
        body.setAccounts(accounts);
        return body;
    }

    private List<Account> buildAccount(List<DynamicObject> infos, boolean isDelete) {
        List<Account> lsAcct = new ArrayList<>(infos.size());
        // 获取代理账号
        Set<Long> accountIds = infos.stream()
                .filter(this::checkProxyAccount) // 只考虑支持设置银企直连的银行账号，且bebankfunc中包含代理查账账户proxyinquiry
                .map(s -> s.getLong("id")).collect(Collectors.toSet());
        // Uses one query for all qualifying accounts instead of one per account, and counts only
        // rows whose enable flag is 1.
        QFilter qFilter = new QFilter("bankacct", "in", accountIds);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection proxyInquiryAccounts = QueryServiceHelper.query("am_proxyinquiryaccount",
                "bankacct.id,currency.number,proxyinquiryaccount,payaccount,swift_code", new QFilter[] { qFilter });
        // Groups proxy rows by owning bank account id, so each account can later pick up all of
        // its currency-specific proxy entries.
        Map<Long, List<DynamicObject>> proxyInquiryGroup = proxyInquiryAccounts.stream()
                .collect(Collectors.groupingBy(s -> s.getLong("bankacct.id"), Collectors.toList()));

        for (DynamicObject info : infos) {
            Account acct = new Account();
            acct.setAccNo(info.getString("bankaccountnumber"));
            acct.setAccName(info.getString("acctname"));
            // Every account, including one being deleted, must have defaultcurrency and bank set,
            // or these lookups throw NullPointerException.
            acct.setCurrency(info.getDynamicObject("defaultcurrency").getString("number"));
            // Reloads the bank as a full bd_finorginfo record, because swift_code, country,
            // province, city and union_number are all read from it.
            DynamicObject bank = TmcDataServiceHelper.loadSingle(info.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
            acct.setSwiftCode(bank.getString("swift_code"));
            // hasReceipt is decided by a plain substring test on bebankfunc. hasNote below is
            // stricter: it splits on commas and needs an exact ecd element.
            String bankFunc = info.getString("bebankfunc");
            //银企功能包含回单时才能下载电子回单
            if (StringUtils.isNotEmpty(bankFunc) && bankFunc.contains(BankFuncEnum.RECEIPT.getValue())) {
                acct.setHasReceipt(Boolean.TRUE);
            } else {
                acct.setHasReceipt(Boolean.FALSE);
            }
            try {
                // Delete requests skip this whole block. They send only number, name, currency,
                // swift code, receipt and note flags, account type and login id.
                if (!isDelete) {
                    acct.setBankName(info.getDynamicObject("bank").getString("name"));
                    DynamicObject country = bank.getDynamicObject("country");
                    if (country != null) {
                        // Reloads the country with only id, number and threecountrycode. The
                        // three-letter code is preferred, number is the fallback, and a bank
                        // without a country defaults to CHN.
                        country = BusinessDataServiceHelper.loadSingle(country.getLong("id"), "bd_country", "id,number,threecountrycode");
                        if (StringUtils.isNotEmpty(country.getString("threecountrycode"))) {
                            acct.setCountry(country.getString("threecountrycode"));
                        } else {
                            acct.setCountry(country.getString("number"));
                        }
                    } else {
                        acct.setCountry("CHN");
                    }

                    // Normalizes province names. A name already ending in 省, 市 or 区 (an autonomous or
                    // special administrative region) is kept; 北京, 上海,
                    // 天津 and 重庆 get 市; any other name gets 省. So 广东 becomes 广东省 and 上海 becomes
                    // 上海市, with every comparison using the localized resource text.
                    DynamicObject province = bank.getDynamicObject("province");
                    String provincestr = "";
                    if (province != null) {
                        provincestr = province.getString("name");
                        // 省名缺少“省”、“市”或“区”后缀时补齐，直辖市补“市”
                        if (provincestr.endsWith(ResManager.loadKDString("省", "AcctSyncServiceStragety_0", "tmc-bei-business", new Object[0])) ||
                                provincestr.endsWith(ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0])) ||
                                provincestr.endsWith(ResManager.loadKDString("区", "AcctSyncServiceStragety_6", "tmc-bei-business", new Object[0]))) {
                            //不处理
                        } else if (
                                provincestr.equals(ResManager.loadKDString("北京", "AcctSyncServiceStragety_2", "tmc-bei-business", new Object[0])) ||
                                        provincestr.equals(ResManager.loadKDString("上海", "AcctSyncServiceStragety_3", "tmc-bei-business", new Object[0])) ||
                                        provincestr.equals(ResManager.loadKDString("天津", "AcctSyncServiceStragety_4", "tmc-bei-business", new Object[0])) ||
                                        provincestr.equals(ResManager.loadKDString("重庆", "AcctSyncServiceStragety_5", "tmc-bei-business", new Object[0]))) {
                            provincestr = provincestr + ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0]);
                        } else {
                            provincestr = provincestr + ResManager.loadKDString("省", "AcctSyncServiceStragety_0", "tmc-bei-business", new Object[0]);
                        }
                        acct.setProvince(provincestr);
                    }
                    DynamicObject city = bank.getDynamicObject("city");
                    String citystr = "";
                    if (city != null) {
                        citystr = city.getString("name");
                        // A city name not ending in 市 gets 市 appended for the city field, but
                        // citystr itself keeps the unsuffixed name.
                        if (!citystr.endsWith(ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0]))) {
                            acct.setCity(citystr + ResManager.loadKDString("市", "AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0]));
                        } else {
                            acct.setCity(citystr);
                        }
                    }
                    acct.setCnaps(bank.getString("union_number"));
                    // The address joins the normalized province with the unsuffixed city name, and
                    // a part is empty when the bank lacks it. For example, 广东 and 深圳 give 广东省深圳.
                    acct.setBankAddress(provincestr + citystr);
                    acct.setHasEcny(info.getBoolean("iselecpayment"));
                    acct.setAccEcnyLevel(info.getString("elecpaymentlevel"));
                    acct.setAccEcnyType(info.getString("elecpaymenttype"));

                    // Both institution lookups query bd_finorginfo again by bank id, through
                    // bank_cate, and return null when no row matches.
                    acct.setBranchNo(getInstitutionCodeByBankId(bank.getLong("id")));
                    acct.setBranchName(getInstitutionNameByBankId(bank.getLong("id")));
                    List<ProxyInfo> proxyInfos = new ArrayList<>(10);
                    long accountId = info.getLong("id");
                    // Accounts rejected by checkProxyAccount, or with no enabled proxy rows, get
                    // no proxy list set at all rather than an empty one.
                    List<DynamicObject> proxyInquiryInfos = proxyInquiryGroup.get(accountId);
                    if (EmptyUtil.isNoEmpty(proxyInquiryInfos)) {
                        for (DynamicObject proxyInquiry : proxyInquiryInfos) {
                            ProxyInfo proxyInfo = new ProxyInfo();
                            proxyInfo.setCurrency(proxyInquiry.getString("currency.number"));
                            proxyInfo.setInquiryaccount(proxyInquiry.getString("proxyinquiryaccount"));
                            proxyInfo.setPayaccount(proxyInquiry.getString("payaccount"));
                            proxyInfo.setSwiftCode(proxyInquiry.getString("swift_code"));
                            proxyInfos.add(proxyInfo);
                        }
                        acct.setProxy(proxyInfos);
                    }

                    acct.setEnAccName(info.getString("englishname"));
                }
            } catch (Exception e) {
                logger.error("BankAcctSyncRequestBuilder buildAccount exception:" + e);
                throw e;
            }
            acct.setAccType(info.getString("additionalproperty"));
            String beBankFunc = info.getString("bebankfunc");
            // Because bebankfunc is split on commas, ecd must be a whole element. For example,
            // a,ecd sets hasNote, but ecdx does not.
            boolean isContainsEcd = StringUtils.isNotEmpty(beBankFunc) && Arrays.asList(beBankFunc.split(",")).contains("ecd");
            acct.setHasNote(isContainsEcd);

            if(isDelete){
                // For deletion, the login id comes from the stored bd_accountbanks record rather
                // than the passed object, so the value saved in the database is sent.
                DynamicObject bdBankAcct = TmcDataServiceHelper.loadSingle(info.getPkValue(), "bd_accountbanks", "id, bankinterface");
                acct.setBankLoginId(bdBankAcct.getString("bankinterface"));
            }else{
                acct.setBankLoginId(info.getString("bankinterface"));
            }
            lsAcct.add(acct);
        }
        return lsAcct;
    }

    /**
     * 根据银行id获取机构号
     */
    private String getInstitutionCodeByBankId(Long bankId) {
        if (EmptyUtil.isNoEmpty(bankId)) {
            QFilter filter = new QFilter("id", "=", bankId);
            DynamicObjectCollection query = QueryServiceHelper.query("bd_finorginfo", "bank_cate.institutioncode", filter.toArray());
            if (EmptyUtil.isNoEmpty(query)) {
                // When several rows come back, only the first row's institution code is used.
                return query.get(0).getString("bank_cate.institutioncode");
            }
        }
        return null;
    }

    /**
     * 根据银行id 获取机构名称
     */
    private String getInstitutionNameByBankId(Long bankId) {
        if (EmptyUtil.isNoEmpty(bankId)) {
            QFilter filter = new QFilter("id", "=", bankId);
            DynamicObjectCollection query = QueryServiceHelper.query("bd_finorginfo", "bank_cate.institutionname", filter.toArray());
            if (EmptyUtil.isNoEmpty(query)) {
                // When several rows come back, only the first row's institution name is used.
                return query.get(0).getString("bank_cate.institutionname");
            }
        }
        return null;
    }

    /**
     * 只考虑支持设置银企直连，且已保存到bebankfunc的代理账户
     */
    private boolean checkProxyAccount(DynamicObject bankAccount) {
        // Returns true only for a non-null account with issetbankinterface set and a bebankfunc
        // that contains proxyinquiry as a substring.
        if (bankAccount != null) {
            boolean isSetBankInterface = bankAccount.getBoolean("issetbankinterface");
            if (isSetBankInterface) {
                String beBankFunc = bankAccount.getString("bebankfunc");
                return beBankFunc != null && beBankFunc.contains("proxyinquiry");
            }
        }
        return false;
    }

}
