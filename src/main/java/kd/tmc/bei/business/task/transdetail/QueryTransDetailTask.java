/*
 * Downloads account transaction details from the bank for a date range, with one request record
 * per account currency. After recording the hand-started task, it computes each account's
 * predicted start date. It skips accounts that need no query and currencies outside an optional
 * filter, then pages through the bank service while pages keep returning detail ids. The collected
 * ids are checked against the reported total and passed to
 * EBDetailQueryService.deleteNoExistDetail, and each record is saved as success or failure.
 */
package kd.tmc.bei.business.task.transdetail;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 从银行下载账户交易明细的查询任务
 */
public class QueryTransDetailTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryTransDetailTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        logger.info("当前任务id" + taskId);
        QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(taskId), QueryTypeEnum.TRANSDETAIL.getValue(), ExecuteWayEnum.HAND.getValue());
        List<Long> accountid = (List<Long>) params.get("accountid");
        Date beginDate = DateUtils.stringToDate((String) params.get("startdate"), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate((String) params.get("enddate"), "yyyy-MM-dd");
        context = JSONObject.parseObject((String) params.get("RequestContext"), RequestContext.class);
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        List<AccountPredictDateResult> results = AccountBankHelper.computerByAcctBanks(BankFuncEnum.QUERY.getValue(), accountBanks.values(), beginDate, endDate);
        // currencyid is optional and arrives as strings; if it is absent or empty, every currency
        // on the account is queried, while ["7"] keeps only currency 7.
        List<Long> currencyid = params.containsKey("currencyid") ? ((List<String>) params.get("currencyid")).stream().map(Long::valueOf).collect(Collectors.toList()) : Collections.emptyList();
        for (AccountPredictDateResult accountResult : results) {
            DynamicObject accountBank = accountResult.getAccountBank();
            // Equivalent to skipping accounts that are permitted and unchanged; a changed or
            // non-permitted account is queried from its predicted date if changed, otherwise from
            // beginDate.
            if (!accountResult.isChange() && (accountResult.isPermit() || accountResult.isChange())) {
                continue;
            }
            Date startDate = accountResult.isChange() ? accountResult.getPredictDate() : beginDate;
            for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                DynamicObject thisCurrency = currency.getDynamicObject("fbasedataid");
                if (EmptyUtil.isNoEmpty(currencyid) && !(currencyid.contains(thisCurrency.getLong("id")))) {
                    logger.info("查询条件中指定了币种:" + currencyid + "，跳过币种：" + thisCurrency.getLong("id"));
                    continue;
                }
                DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(Collections.singletonList(accountBank), thisCurrency, startDate, endDate, Long.parseLong(taskId));
                String reqStatus = queryRequestRecord.getString("status");
                // A record built in any status other than not-started is neither queried nor saved
                // again.
                if (!QueryRequestStatusEnum.NOSTART.getValue().equals(reqStatus)) {
                    //非未开始不再进行操作
                    continue;
                }
                DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
                detailQueryInfo.setBankAcct(accountBank);
                detailQueryInfo.setBeginDate(startDate);
                detailQueryInfo.setEndDate(endDate);
                detailQueryInfo.setCurr(thisCurrency);
                // Sets up a synchronous, non-scheduled query that starts by downloading from the
                // bank; requestId ties the service calls to this record.
                detailQueryInfo.setAsyncTask(false);
                detailQueryInfo.setDownloadFromBank(true);
                detailQueryInfo.setSchedule(false);
                detailQueryInfo.setRequestId(queryRequestRecord.getLong("requestid"));
                String errorMsg = "";
                try {
                    List<String> detailIds = new ArrayList(10);
                    List<String> uniqueSeqIds = new ArrayList(10);
                    int totalCount = 0;
                    int progress = 0;
                    while(true) {
                        // Each pass fetches one page while the query info reports success and not
                        // the last page; a page with detail ids continues the loop, and anything
                        // else falls through to the final check and the break.
                        if (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                            TransDetailResult transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, queryRequestRecord);
                            //银行下载超时后改为不从银行下载，重新查询当前页
                            if (detailQueryInfo.isDownloadFromBank() && transDetailResult != null && transDetailResult.isTimeOut()) {
                                detailQueryInfo.setDownloadFromBank(false);
                                // Stepping the page number back makes the local re-query fetch the
                                // page just requested, and bank download is switched back on for
                                // the next page.
                                detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() - 1);
                                transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, queryRequestRecord);
                                detailQueryInfo.setDownloadFromBank(true);
                            }

                            // A null result leaves errorMsg, totalCount and progress at their
                            // previous values; since progress starts at 0, a null first page ends
                            // the loop.
                            if (transDetailResult != null) {
                                errorMsg = transDetailResult.getErrMsg();
                                totalCount = transDetailResult.getTotalCount();
                                progress = transDetailResult.getProgress();
                            }

                            if (progress == 0) {
                                logger.info("当前币别未在下载，直接跳出。");
                            } else if (transDetailResult != null && !CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
                                detailIds.addAll(transDetailResult.getDetailIds());
                                // uniqueSeqIds builds up across pages like detailIds, with the
                                // non-empty unique sequences of every page with ids.
                                uniqueSeqIds.addAll(transDetailResult.getDetails().stream()
                                        .filter(detail -> EmptyUtil.isNoEmpty(detail.getUniqueSeq()))
                                        .map(Detail::getUniqueSeq).collect(Collectors.toList()));
                                continue;
                            }
                        }

                        logger.info("循环结束：detailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}", detailQueryInfo.isSuccess(), detailQueryInfo.isLastPage());
                        if (!CollectionUtils.isEmpty(detailIds)) {
                            Set<String> checkRepeat = new HashSet(detailIds.size());
                            checkRepeat.addAll(detailIds);
                            // The bank's reported total must equal the count of distinct ids: a
                            // total of 5 with ids a, b, b, c, d gives 4 distinct, which throws.
                            if (totalCount != checkRepeat.size()) {
                                logger.info(" transDetail[detailIds] from ebg is repeated ");
                                throw new KDBizException("transDetail[detailIds] from ebg is repeated");
                            }

                            DetailQueryParam detailQueryParam = new DetailQueryParam();
                            detailQueryParam.setBeginDate(startDate);
                            detailQueryParam.setEndDate(endDate);
                            // Reached only with a non-empty, duplicate-free id list, and hands
                            // those ids and the sequences to deleteNoExistDetail for this account,
                            // currency and date range.
                            new EBDetailQueryService(detailQueryParam).deleteNoExistDetail(detailQueryInfo.getBankAcct(), detailQueryInfo.getCurr(), detailIds, uniqueSeqIds);
                        } else {
                            logger.info("detailIds is empty");
                        }
                        break;
                    }
                } catch (Exception e) {
                    logger.error("queryTransDetail Exception:", e);
                    errorMsg = e.getMessage();
                    // A KDBizException, such as the duplicate-id one, is rethrown. The finally
                    // still marks the record failed, but the save below is skipped and the
                    // remaining currencies and accounts are not processed. Other exceptions are
                    // recorded and processing continues.
                    if (e instanceof KDBizException) {
                        throw e;
                    }
                } finally {
                    if (EmptyUtil.isNoEmpty(errorMsg)) {
                        queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
                        // Above 255 characters the message becomes its first 250 plus "...", while
                        // exception_tag keeps all of it.
                        queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                        queryRequestRecord.set("exception_tag", errorMsg);
                    } else {
                        queryRequestRecord.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
                    }
                }
                // Saved once per queried currency, after its status has been set in the finally.
                SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
            }
        }
    }
}
