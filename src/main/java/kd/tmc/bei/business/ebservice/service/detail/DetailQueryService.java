/*
 * Handles one page of a bank transaction-detail download. getRequestBuilder supplies the outgoing
 * request, and handleResultBody parses the JSON reply. It pairs each bank Detail with a stored
 * bei_transdetail_cas record by detail id or unique sequence, then fills new and existing records
 * and saves the two groups separately with the banksave operation. It also publishes the saved
 * sets, ids and progress on the shared TransDetailResult. The failure callbacks write to the same
 * result and clear the success flag on detailQueryInfo, so one instance serves exactly one query's
 * lifecycle.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.extpoint.transdetail.IFillTransDetail;
import kd.tmc.bei.business.ebservice.request.DownTransDetailBuilder;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailResponseBody;

/**
 * Callback implementation for the bank-enterprise service framework, producing a
 * TransDetailResult; the framework drives validate, beforeRequest, the request builder, then
 * either handleResultBody or one of the failure handlers.
 */
public class DetailQueryService implements IEBService<TransDetailResult> {

    private static final Log logger = LogFactory.getLog(DetailQueryService.class);

    /**
     * Result returned by getEBResult; created empty in the constructor and filled by whichever
     * callback runs, so it holds either an error message or the parsed page.
     */
    private TransDetailResult transDetailResult;

    /**
     * Query parameters for this download; the callbacks also write back into it the success flag
     * and whether the response was the last page.
     */
    private DetailQueryInfo detailQueryInfo;



    /**
     * Starts with a fresh empty result so that getEBResult never returns null, even if no callback
     * has run yet.
     */
    public DetailQueryService(DetailQueryInfo detailQueryInfo) {
        this.transDetailResult = new TransDetailResult();
        this.detailQueryInfo = detailQueryInfo;
    }



    /**
     * Performs no checks and always reports the query as valid, so every request proceeds to be
     * sent.
     */
    @Override
    public boolean validate(){
        return true;
    }

    /**
     * No preparation is needed before the request, so this hook is intentionally empty.
     */
    @Override
    public void beforeRequest() {
    }

    /**
     * Marks the query unsuccessful and keeps only the message on the result; the exception itself
     * is not stored or logged here.
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        detailQueryInfo.setSuccess(false);
        transDetailResult.setErrMsg(errMsg);
    }

    /**
     * Same outcome as rollback, with one addition: a socket timeout is flagged separately so the
     * result can tell a timeout apart from other bank errors.
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        detailQueryInfo.setSuccess(false);
        transDetailResult.setErrMsg(errMsg);

        if(e instanceof SocketTimeoutException){
            transDetailResult.setTimeOut(true);
        }
    }

    /**
     * Core of the download: converts one bank response page into saved transaction-detail records
     * and fills transDetailResult with match sets, ids, details and progress.
     */
    @Override
    public void handleResultBody(String result) {
        logger.info("handleResultBody is start that");
        // An empty Feature array means fastjson parses with its default features only.
        DetailResponseBody detailResponseBody = JSON.parseObject(result, new TypeReference<DetailResponseBody>() {}, new Feature[0]);
        // The last-page flag and total count are recorded before the detail list is checked, so
        // they are set even when the page carries no details.
        detailQueryInfo.setLastPage(detailResponseBody.isLastPage());
        transDetailResult.setTotalCount(detailResponseBody.getTotalCount());

        List<Detail> details = detailResponseBody.getDetails();
        // A null or empty list skips all persistence and goes to the progress-only branch at the
        // end.
        if (details != null && details.size() > 0) {
            logger.info("DetailQueryServiceStragety Details from bank size is:" + details.size()
                +",will deal these data");
            Set<DynamicObject> newDetailSet = new HashSet<>(8);
            Set<DynamicObject> updatedetailSet = new HashSet<>(8);
            Map<String, Map<String, Object>> detailInfoMap = new HashMap<>(16);
            // The account and currency are looked up from the first detail only, so every detail
            // in a page is given that same account, bank, company and currency; if no account or
            // currency is found, 0 is stored in the id fields.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                    "id,bankaccountnumber,company,bank,bank.logo,createorg,openorg,acctname",
                    new QFilter[] { new QFilter("bankaccountnumber", "=", details.get(0).getAccNo()) });
            DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id,number",
                    new QFilter[]{new QFilter("number", "=", details.get(0).getCurrency())});

            int size = details.size();
            List<String> detailIds = new ArrayList<>(size);
            List<String> uniqueSeqIds = new ArrayList<>(size);

            // Every bank id is collected, but a unique sequence is collected only when present, so
            // the second local lookup runs only for details that carry one.
            for (Detail value : details) {
                String detailId = value.getId();
                String uniqueSeq = value.getUniqueSeq();

                detailIds.add(detailId);

                if (EmptyUtil.isNoEmpty(uniqueSeq)) {
                    uniqueSeqIds.add(uniqueSeq);
                }
            }

            Map<String, String> detailBankCheckFlagMap = new HashMap<>(8);

            // Loads every stored record whose detailid or uniqueseq matches this page, so the loop
            // below can tell updates from inserts without querying per row.
            DynamicObject[] locDetails = getLocTransDetail(detailIds, uniqueSeqIds);

            Set<String> matchBizDetailIds = new HashSet<>(locDetails.length);
            Set<String> matchRuleDetailIds = new HashSet<>(locDetails.length);

            DynamicObject company = TmcAccountHelper.getCreateOrgDOByBankAcct(bankAcct);
            // With no company for the account, 0 is used both as the coding-rule org for bill
            // numbers and as the company field of new records.
            long companyId = !EmptyUtil.isEmpty(company) ? company.getLong("id") : 0L;
            // Running position within the page, feeding the low part of sortno.
            long count = 0;
            // Becomes true as soon as any record reports a changed value in fillChgValueMap, and
            // then stays true for the rest of the page.
            boolean valueChanged = false;
            for (int index = 0; index < details.size(); index++) {
                boolean isNeedMatchBiz = false;
                boolean isNeedMatchRule = false;
                boolean isUpdate = false;
                Detail detail = details.get(index);

                if (index == 0) {
                    logger.info("detail from bank is:" + detail.toString());
                }

                // Returns the matching stored record, or a new unsaved one with writeoffstatus set
                // to INIT when neither id nor unique sequence matches.
                DynamicObject info = checkAndInitDetail(locDetails, detail.getId(), detail.getUniqueSeq());

                //是否无业务单据
                boolean isNoneBusiness=true;
                // A number is generated only when the record has none, which in practice means new
                // records; the creator is stamped at the same moment. If the coding rule yields
                // nothing, the exception aborts the whole page before anything is saved.
                String billno=info.getString("billno");
                if(StringUtils.isEmpty(billno)){
                    billno = CodeRuleHelper.generateNumber("bei_transdetail_cas",
                            TmcDataServiceHelper.newDynamicObject("bei_transdetail_cas"), String.valueOf(companyId), null);
                    if(StringUtils.isEmpty(billno)){
                        throw new KDBizException(ResManager.loadKDString("交易明细编号不存在，不允许更新数据，请启用合适的交易明细编码规则。","TransDetailImportNewOp_14","tmc-bei-business", new Object[0]));
                    }
                    info.set("billno",billno);
                    info.set("creator", RequestContext.get().getCurrUserId());
                }
                // New versus existing is decided by an empty accountbank, not by whether a stored
                // record was found; a new record gets fixed defaults such as pending receipt type,
                // bank data source and zero confirmed amount.
                if (ObjectUtils.isEmpty(info.get("accountbank"))) { // 新增
                    info.set("accountbank", bankAcct == null ? 0 : bankAcct.getLong("id"));
                    info.set("bank",
                            bankAcct != null && bankAcct.getDynamicObject("bank") != null ? bankAcct.getDynamicObject("bank").getLong("id") : 0L);
                    info.set( "company", companyId);
                    info.set( "currency", currency == null ? 0 : currency.getLong("id"));
                    info.set("isdataimport", "0");
                    info.set("isdowntobankstate", "0");

                    info.set("isreced", "0");
                    info.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    info.set("datasource", DataSourceEnum.FROMBANK.getValue());
                    info.set("confirmamount", Constants.ZERO);
                    newDetailSet.add(info);
                }else{
                    // Existing records stay open to key-field overwrites only when
                    // TransDetailHelper finds no linked business document.
                    isUpdate = true;
                    //检查是否无业务单据
                    isNoneBusiness = TransDetailHelper.noneBusiness(info);
                }
                //下载时保存无业务单据，和新增相同逻辑
                boolean newOrNoneBusiness = !isUpdate || isNoneBusiness;

                // For a freshly created record, detailid is still unset here, since it is only
                // assigned further down.
                String detailId = info.getString("detailid");
                Map<String, Object> chgValueMap = new HashMap<>(16);
                // Runs before bankDetailNo, transbalance and the other fields are overwritten
                // below, so the comparison is against the previously stored values.
                valueChanged = fillChgValueMap(detail, info, chgValueMap, valueChanged);
                detailInfoMap.put(detailId, chgValueMap);
                info.set( "bankDetailNo", detail.getBankDetailNo());
                // For existing records a changed amount only flags re-matching, and the stored
                // amount is overwritten only for new or business-free records. compareTo ignores
                // scale, so a stored 100.00 and a bank value "100.0" count as equal and trigger
                // nothing.
                if (StringUtils.isNotEmpty(detail.getCreditAmount())) {
                    BigDecimal creditAmount = new BigDecimal(detail.getCreditAmount());
                    if(isUpdate){
                        if(info.getBigDecimal("creditamount").compareTo(creditAmount) != 0 ){
                            isNeedMatchBiz = true;
                            isNeedMatchRule = true;
                        }
                    }
                    // unconfirmamount follows the amount; if a bank row has both credit and debit,
                    // the debit block runs later and its value wins.
                    if(newOrNoneBusiness){
                        info.set( "creditamount", creditAmount);
                        info.set("unconfirmamount", creditAmount);
                    }
                }
                if (StringUtils.isNotEmpty(detail.getDebitAmount())) {
                    BigDecimal debitAmount = new BigDecimal(detail.getDebitAmount());
                    if(isUpdate){
                        if(info.getBigDecimal("debitamount").compareTo(debitAmount) != 0){
                            isNeedMatchBiz = true;
                            isNeedMatchRule = true;
                        }
                    }
                    if(newOrNoneBusiness){
                        info.set( "debitamount", debitAmount);
                        info.set("unconfirmamount", debitAmount);
                    }
                }
                if (StringUtils.isNotEmpty(detail.getBalance())) {
                    BigDecimal balance = new BigDecimal(detail.getBalance());
                    info.set( "transbalance", balance);
                }
                // Trimmed and capped at 255 characters, so over-long bank text is cut instead of
                // failing on save.
                String explanation = detail.getExplanation();
                if (explanation != null) {
                    explanation = explanation.trim();
                    explanation = explanation.substring(0, Math.min(explanation.length(), 255));
                }
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat timeformat1 = new SimpleDateFormat("yyyyMMdd");
                // Current time and date are the defaults, kept whenever the bank sends neither
                // date field.
                Timestamp biztime = DateUtils.getCurrentTime();
                Date bizdate = DateUtils.getCurrentDate();
                Date storedBizdate = info.getDate("bizdate");
                String transDate=detail.getTransDate();
                String detailDateTime = detail.getDetailDateTime();
                try {
                    if(StringUtils.isNotEmpty(transDate)) {
                        Date time;
                        // An 8-character value is parsed as year-month-day and any other length as
                        // year-month-day-hour-minute-second; the date is then truncated to
                        // midnight so bizdate never carries a time.
                        if (transDate.length() == 8) {
                            time = timeformat1.parse(transDate);
                        } else {
                            time = timeformat.parse(transDate);
                        }
                        // 避免业务日期带有时分秒问题，截取年月日
                        bizdate = DateUtils.truncateDate(time);
                        biztime = new Timestamp(bizdate.getTime());
                    }
                    // detailDateTime, when present, replaces biztime with the more precise moment,
                    // but it drives bizdate only when transDate is empty.
                    if (StringUtils.isNotEmpty(detailDateTime)) {
                            if (detailDateTime.length() == 8) {
                                Date time = timeformat1.parse(detailDateTime);
                                biztime = new Timestamp(time.getTime());
                                if (EmptyUtil.isEmpty(transDate)) {
                                    bizdate = DateUtils.truncateDate(time);
                                }
                            } else {
                                Date time = timeformat.parse(detailDateTime);
                                biztime = new Timestamp(time.getTime());
                                if (EmptyUtil.isEmpty(transDate)) {
                                    bizdate = DateUtils.truncateDate(time);
                                }
                            }
                    }
                    // 交易时间
                    info.set("transDate", bizdate);
                    info.set( "biztime", biztime);
                    if(newOrNoneBusiness){
                        info.set( "bizdate", bizdate);
                    }
                } catch (ParseException e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    throw new KDBizException(e.getMessage());
                }
                if (!StringUtils.isEmpty(detail.getTransferCharge())) {
                    info.set( "transferCharge", new BigDecimal(detail.getTransferCharge()));
                }


                // Compares the stored bizdate, description and counterparty fields with the
                // incoming values before they may be overwritten below; any difference forces rule
                // re-matching but not business re-matching.
                if (isUpdate && (!DateUtils.isSameDay(storedBizdate, bizdate)|| !info.getString("description").equals(explanation)
                        || !info.getString("oppbanknumber").equals(detail.getOppAccNo())
                        || !info.getString("oppunit").equals(detail.getOppAccName())
                        || !info.getString("oppbank").equals(detail.getOppBankName()))) {
                    isNeedMatchRule = true;
                }

                //无业务交易明细，更新，新增时更新关键字段
                if(newOrNoneBusiness) {
                    info.set("description", explanation);
                    info.set("oppbanknumber", detail.getOppAccNo());
                    info.set("oppunit", detail.getOppAccName());
                    info.set("oppbank", detail.getOppBankName());
                }
                // The fields below are refreshed on every download, whether or not business is
                // linked.
                info.set("frmcod", detail.getFrmCod());
                info.set( "modifytime", DateUtils.getCurrentTime());
                info.set( "lastmodifytime", DateUtils.getCurrentTime());
                info.set( "flowserialno", detail.getFlowSerialNo());
                info.set( "sortid", detail.getSortID());
                info.set( "requestserialno", detail.getRequestSerialNo());
                info.set( "responseserailno", detail.getResponseSerailNo());
                info.set( "kdretflag", detail.getKDRetFlag());
                info.set( "agentaccno", detail.getAgentAccNo());
                info.set( "agentaccname", detail.getAgentAccName());
                info.set( "agentaccbankname", detail.getAgentAccBankName());
                info.set( "bustype", detail.getBusType());
                info.set( "batchno", detail.getBatchNo());
                info.set( "vouhno", detail.getVouhNo());
                info.set( "extdata", detail.getExtData());
                info.set( "extraaccno", detail.getExtraAccNo());
                //根据交易标识，设置入账标识
                if ("autotransup".equalsIgnoreCase(detail.getTransType())) {
                    info.set("istransup", "1");
                } else if ("autotransdown".equalsIgnoreCase(detail.getTransType())) {
                    info.set("istransdown", "1");
                } else if ("bankcharge".equalsIgnoreCase(detail.getTransType())) {
                    info.set("isbankwithholding", "1");
                } else if ("refund".equalsIgnoreCase(detail.getTransType())) {
                    info.set("refundsource", "0");
                }
                // Identity fields are written only on insert; a missing unique sequence falls back
                // to the bank id, so the uniqueseq lookup can still find the record later.
                if(!isUpdate) {
                    info.set("detailid", detail.getId());
                    info.set("uniqueSeq", EmptyUtil.isEmpty(detail.getUniqueSeq())? detail.getId() : detail.getUniqueSeq());
                }
                // Recorded for every detail, even when empty, so the map has one entry per bank id
                // and is shipped in the operate option below.
                String bankCheckFlagStr = detail.getPayBankDetailSeqID();

                detailBankCheckFlagMap.put(detail.getId(), bankCheckFlagStr);

                // 如果接口有返回银行验证唯一编码，就直接赋值到detail的对应字段上
                if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                    info.set( "bankcheckflag", bankCheckFlagStr);
                }

                //新增业务类型
                info.set("biztype","1");

                //回单标识是否更新
                if(!info.getBoolean("ismatchereceipt")&&detail.getReceiptNo()!=null){
                    info.set("receiptno",detail.getReceiptNo());
                }

                //银企联单据编号
                info.set("bizrefno",detail.getBizRefNo());

                //序号，处理下载最新的数据到最前面
                info.set("sortno", DateUtils.getCurrentTime().getTime() * 100000 + count++ % 100000);

                if(isNeedMatchBiz){
                    matchBizDetailIds.add(detail.getId());
                }
                if(isNeedMatchRule){
                    matchRuleDetailIds.add(detail.getId());
                }

                info.set( "opprelacct", TransDetailHelper.getOppRelAcct(info.getString("oppbanknumber")));
                // An error is flagged only for records tied to business whose amounts or key
                // fields differ, since those changes were deliberately not applied.
                if (isUpdate) {
                    boolean updateErrorFlag =  !isNoneBusiness && (isNeedMatchBiz||isNeedMatchRule);
                    //无业务交易明细，更新同义反复信息
                    if (info.getBoolean("synonym") && updateErrorFlag) {
                        info.set( "errortype", "U");
                        info.set( "errormsg", ResManager.loadKDString("最近一次下载交易明细，银行返回结果对该笔明细有更新，该笔交易明细已关联业务，关键字段信息不更新。", "EBDetailQueryService_1", "tmc-bei-business", new Object[0]));
                    }else {
                        info.set( "synonym", TransDetailHelper.updateSynonym(info, bankAcct, company));
                    }
                    if (updateErrorFlag) {
                        info.set( "errortype", "U");
                        info.set( "errormsg", ResManager.loadKDString("最近一次下载交易明细，银行返回结果对该笔明细有更新，该笔交易明细已关联业务，关键字段信息不更新。", "EBDetailQueryService_1", "tmc-bei-business", new Object[0]));
                    }else{
                        // Clearing errortype and errormsg removes any warning left by an earlier
                        // download once the record is consistent again.
                        info.set( "errortype", "");
                        info.set( "errormsg", " ");
                    }
                    updatedetailSet.add(info);
                }else{
                    info.set( "synonym", TransDetailHelper.updateSynonym(info, bankAcct, company));
                }
                // 发布SDK的扩展点，填充补充信息到交易明细
                dealExtData(info, detail.getExtData());
            }

            // The update and insert branches each hand on their own option, so that when both run
            // the insert branch does not overwrite the update option's operationType.
            OperateOption operateOption = OperateOption.create();
            OperateOption newOperateOption = OperateOption.create();
            Map<String,Object> matchMap = new HashMap<>(4);

            // The per-detail bank check flags travel to later consumers as a JSON string variable
            // on the option.
            if (!CollectionUtils.isEmpty(detailBankCheckFlagMap)) {
                String detailBankCheckFlagMapJsonStr = SerializationUtils.toJsonString(detailBankCheckFlagMap);
                operateOption.setVariableValue("detailBankCheckFlagMap", detailBankCheckFlagMapJsonStr);
                newOperateOption.setVariableValue("detailBankCheckFlagMap", detailBankCheckFlagMapJsonStr);
                logger.info("detailBankCheckFlagMapJsonStr：{}",detailBankCheckFlagMapJsonStr);
            }



            logger.info("抽离匹配操作后，updatedetailSet 的大小是：{}",updatedetailSet.size());
            // Updates are saved immediately with banksave and a fresh option; the configured
            // option, with the match id sets, is handed on through matchMap with the saved
            // records.
            if (!updatedetailSet.isEmpty()) {
                Set<String> detailBillNoSet = updatedetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
                logger.info("add updateSet data：{}", detailBillNoSet);
                operateOption.setVariableValue("operationType","update");
                operateOption.setVariableValue("fromDownload", "true");
                operateOption.setVariableValue("matchBizDetailIds", SerializationUtils.toJsonString(matchBizDetailIds));
                operateOption.setVariableValue("matchRuleDetailIds", SerializationUtils.toJsonString(matchRuleDetailIds));
                List<String> idList = updatedetailSet.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
                logger.info("下载交易明细的updatedetailSet的idList为：{}",idList);
                //若更新的updetailSet有数据，立刻执行
                if (idList.size() > 0) {
                    TmcOperateServiceHelper.execOperate("banksave", "bei_transdetail_cas",
                            updatedetailSet.toArray(new DynamicObject[0]), OperateOption.create());
                    logger.info("下载交易明细的updatedetailSet的成功插入数据库的集合为：{}",updatedetailSet);
                }
                matchMap.put("updatedetailSet", updatedetailSet);
                matchMap.put("updateOperateOption", operateOption);
                logger.info("抽离匹配操作后，传入的updateOperateOption：{}",operateOption);
            }
            logger.info("抽离匹配操作后，newDetailSet 的大小是：{}",newDetailSet.size());
            // New records get bank check flags first, so every inserted record carries either the
            // bank's sequence id or a generated code.
            if (!newDetailSet.isEmpty()) {

                Set<String> detailBillNoSet = newDetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
                logger.info("add new create set：{}", detailBillNoSet);
                newOperateOption.setVariableValue("operationType","insert");
                newOperateOption.setVariableValue("fromDownload", "true");
                setBankCheckFlag(newDetailSet,detailBankCheckFlagMap);

                TmcOperateServiceHelper.execOperate("banksave", "bei_transdetail_cas",
                        newDetailSet.toArray(new DynamicObject[0]), OperateOption.create());

                matchMap.put("newDetailSet", newDetailSet);
                matchMap.put("newOperateOption", newOperateOption);
                logger.info("抽离匹配操作后，传入的newDetailSet：{}",newDetailSet);
                logger.info("抽离匹配操作后，传入的newOperateOption：{}",newOperateOption);
            }
            logger.info("抽离匹配操作后，transDetailResult 中插入的匹配集合：{}",matchMap);
            // Only when some record reported a change is the cas service called, with
            // detailInfoMap keyed by stored detail id and holding the changed values.
            if (valueChanged) {
                DispatchServiceHelper.invokeBizService("fi", "cas",
                    "BankStatementUpdateService", "updateBankStatement", new Object[]{detailInfoMap});
            }
            // The match map and the raw bank details are exposed so a caller can run matching on
            // what this page saved.
            transDetailResult.setMatchMap(matchMap);
            transDetailResult.setDetailIds(detailIds);
            transDetailResult.setDetails(details);
            transDetailResult.setProgress(detailResponseBody.getProgress());
        } else {
            logger.info("DetailQueryServiceStragety Details from bank  is null or 0");
            // When the page is empty, progress is copied only if the bank reports zero; any other
            // value leaves the result's progress unchanged.
            int progress = detailResponseBody.getProgress();
            if (progress == 0) {
                transDetailResult.setProgress(0);
            }
        }
    }

    /**
     * For each new record, uses the bank's sequence id when present and marks iskdretflag;
     * otherwise keeps an existing flag or generates one, so no new record is saved without a
     * bankcheckflag.
     */
    private void setBankCheckFlag(Set<DynamicObject> newDetailSet, Map<String, String> detailBankCheckFlagMap){
        //设置银企通道流水号
        for (DynamicObject newTransDetail : newDetailSet) {
            String detailId = newTransDetail.getString("detailid");
            String bankCheckFlagStr = detailBankCheckFlagMap.get(detailId);
            if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                newTransDetail.set("iskdretflag", "1");
                newTransDetail.set("bankcheckflag", bankCheckFlagStr);
            } else {
                String bankCheckFlag = newTransDetail.getString("bankcheckflag");
                if (StringUtils.isEmpty(bankCheckFlag)) {
                    String genCode = GenBankcheckCode.genCode();
                    newTransDetail.set("bankcheckflag", genCode);
                }
            }
        }
    }

    /**
     * 发布SDK的扩展点，填充补充信息到交易明细
     * @param transDetailInfo   交易明细
     * @param extData   补充信息
     */
    private void dealExtData(DynamicObject transDetailInfo, String extData){
        String fullName = "kd.sdk.tmc.bei.extpoint.transdetail.IFillTransDetail";
        PluginProxy<IFillTransDetail> pluginProxy = PluginProxy.create(IFillTransDetail.class,fullName);
        pluginProxy.callReplace(p->{
            p.fillExtData(transDetailInfo, extData);
            return new Object();
        });
    }

    /**
     * 从本地获取银行对账单信息
     */
    private DynamicObject[] getLocTransDetail(List<String> detailIds, List<String> uniqueSeqIds){
        logger.info("getLocTransDetail is start!");
        List<Long> transDetailIds = new ArrayList<>(detailIds.size() + uniqueSeqIds.size());
        QFilter detailIdQfilter = new QFilter("detailid", "in", detailIds);
        //先根据detailId来查询明细的Id集合
        DynamicObjectCollection transDetails_detailId = QueryServiceHelper.query("bei_transdetail_cas",
                "id",
                new QFilter[] { detailIdQfilter });

        //将根据detailId找到的明细的Id放入transDetailIds集合中
        transDetails_detailId.stream().forEach(o -> transDetailIds.add(o.getLong("id")));


        //再根据UniqueSeq来查询明细的Id集合
        if (uniqueSeqIds.size() > 0){
            logger.info("uniqueSeqIds is not null!");
            QFilter uniqueSeqQfilter = new QFilter("uniqueseq", "in", uniqueSeqIds);
            DynamicObjectCollection transDetails_uniqueSeq = QueryServiceHelper.query("bei_transdetail_cas",
                    "id",
                    new QFilter[] { uniqueSeqQfilter });
            //将根据UniqueSeq找到的明细的Id放入transDetailIds集合中
            transDetails_uniqueSeq.stream().forEach(o -> transDetailIds.add(o.getLong("id")));
        }

        return TmcDataServiceHelper.load(transDetailIds.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
    }


    /**
     * 遍历银行明细，判断本地是否存在
     */
    private DynamicObject checkAndInitDetail(DynamicObject[] details, String detailId, String uniqueSeq) {
        for (DynamicObject detail: details) {
            boolean sameId = detailId.equals(detail.getString("detailid"));
            boolean sameuniqueseq = EmptyUtil.isNoEmpty(uniqueSeq) && uniqueSeq.equals(detail.getString("uniqueseq"));
            if(sameId || sameuniqueseq){
                return detail;
            }
        }
        //不存在
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("bei_transdetail_cas");

        if(EmptyUtil.isNoEmpty(dynamicObject)){
            dynamicObject.set("writeoffstatus", WriteOffStatusEnum.INIT.getValue());
        }

        return dynamicObject;
    }



    /**
     * Acts only on records flagged isdowntobankstate that already have a detailid. It compares
     * incoming balance, bank detail number, check flag and business reference with the stored
     * values and puts each difference into chgValueMap under the names the cas service expects.
     * The returned flag is the incoming one OR any change found, so it accumulates across the
     * page.
     */
    private boolean fillChgValueMap(Detail detail, DynamicObject info, Map<String, Object> chgValueMap, Boolean isChanged) {
        boolean downToBankState = info.getBoolean("isdowntobankstate");
        String detailId = info.getString("detailid");
        if (downToBankState && StringUtils.isNotEmpty(detailId)) {
            // 处理匹配成功的交易明细，更新银行中的余额

            if (StringUtils.isNotEmpty(detail.getBalance())) {
                BigDecimal balance = new BigDecimal(detail.getBalance());
                BigDecimal dbBalance = info.getBigDecimal("transbalance");
                // A stored null balance always counts as changed, so the first known balance is
                // reported.
                if (dbBalance == null || balance.compareTo(dbBalance) != 0) {
                    chgValueMap.put("balanceamt", balance);
                    isChanged = true;
                }
            }
            String bankDetailNo = detail.getBankDetailNo();
            if (StringUtils.isNotEmpty(bankDetailNo)) {
                String dbBankDetailNo = info.getString("bankDetailNo");
                if (!bankDetailNo.equals(dbBankDetailNo)) {
                    chgValueMap.put("bankdetailno", bankDetailNo);
                    isChanged = true;
                }
            }
            String bankCheckFlagStr = detail.getPayBankDetailSeqID();
            if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                String dbBankCheckFlag = info.getString("bankcheckflag");
                if (!bankCheckFlagStr.equals(dbBankCheckFlag)) {
                    chgValueMap.put("bankcheckflag", bankCheckFlagStr);
                    isChanged = true;
                }
            }
            String bizRefNo = detail.getBizRefNo();
            if (StringUtils.isNotEmpty(bizRefNo)) {
                String dbBizRefNo = info.getString("bizrefno");
                if (!bizRefNo.equals(dbBizRefNo)) {
                    chgValueMap.put("tradenumber", bizRefNo);
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }
    /**
     * Builds the outgoing download request from the same query info whose flags the callbacks
     * update.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        //发送银行请求报文体
        return new DownTransDetailBuilder(detailQueryInfo);
    }


    /**
     * Entity that stores downloaded details, the same one handleResultBody queries and saves into.
     */
    public String getEntityName() {
        return "bei_transdetail_cas";
    }

    /**
     * The log is tagged with the first available identifier: the query's bill number, else the
     * single account's number, else the JSON of the account list. The org falls back to the
     * request context when missing or zero, and the request id falls back to 0.
     */
    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_transdetail");
        String billNo = StringUtils.isNotEmpty(detailQueryInfo.getBillNo()) ? detailQueryInfo.getBillNo()
                : (detailQueryInfo.getBankAcct() != null ? detailQueryInfo.getBankAcct().getString("bankaccountnumber")
                        : JSON.toJSONString(detailQueryInfo.getBankAccts()));
        Long orgId = detailQueryInfo.getOrgId() != null && detailQueryInfo.getOrgId().compareTo(0L) != 0 ? detailQueryInfo.getOrgId()
                : RequestContext.get().getOrgId();
        bankLogInfo.setOrgid(orgId);
        bankLogInfo.setBillNo(billNo);
        bankLogInfo.setRequestId(EmptyUtil.isNoEmpty(detailQueryInfo.getRequestId()) ? detailQueryInfo.getRequestId() : 0L);
        return bankLogInfo;
    }

    /**
     * Returns the result filled by whichever callback ran; before any callback it is the empty
     * object from the constructor.
     */
    @Override
    public TransDetailResult getEBResult() {
        return transDetailResult;
    }


    /**
     * Bank category is resolved from the single account on the query info, not from the account
     * list.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(detailQueryInfo.getBankAcct());
    }
}
