/*
 * Downloads electronic bank receipts for the chosen accounts over a date range. It records the
 * hand-started task and gets each account's predicted start date from AccountBankHelper. For each
 * account that needs a query, it takes a per-account mutex, builds one request record per
 * currency, calls the bank service and saves each record as success or failure. An account whose
 * lock is busy gets one failed record, and progress is reported after every account.
 */
package kd.tmc.bei.business.task.receipt;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单查询任务
 */
public class QueryReceiptTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryReceiptTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        logger.info("当前任务id" + taskId);
        QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(taskId), QueryTypeEnum.RECEIPT.getValue(), ExecuteWayEnum.HAND.getValue());

        // Expects accountid as a list of account ids and startdate and enddate as yyyy-MM-dd
        // strings, and loads the accounts from cache by those ids.
        List<Long> accountid = (List<Long>) params.get("accountid");
        Date beginDate = DateUtils.stringToDate((String) params.get("startdate"), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate((String) params.get("enddate"), "yyyy-MM-dd");
        context = JSONObject.parseObject((String) params.get("RequestContext"), RequestContext.class);
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        //精确到每个账户查询开始日期及长度
        List<AccountPredictDateResult> results = AccountBankHelper.computerByAcctBanks(BankFuncEnum.RECEIPT.getValue(), accountBanks.values(), beginDate, endDate);
        String acctBankId, errorMsg;
        boolean lock;
        int size = accountBanks.size();
        int progress = 0;
        for (AccountPredictDateResult accountResult : results) {
            DynamicObject accountBank = accountResult.getAccountBank();
            // Only accounts whose date was changed, or that are not permitted, are queried; a
            // permitted, unchanged account is skipped but still counted for progress.
            if (accountResult.isChange() || !accountResult.isPermit()) {
                //如果是更换日期直接使用更换日期当作开始日期
                Date startDate = accountResult.isChange() ? accountResult.getPredictDate() : beginDate;
                acctBankId = accountBank.getString("id");
                DynamicObjectCollection currencys = accountBank.getDynamicObjectCollection("currency");
                //获取账号锁
                lock = MutexServiceHelper.request(acctBankId, "bd_accountbanks", "op_receipt");
                logger.info("电子回单获取锁结果{}", lock);
                if (lock) {
                    logger.info("{}获取到锁开始下载电子回单", acctBankId);
                    try {
                        for (DynamicObject currency : currencys) {
                            currency = currency.getDynamicObject("fbasedataid");
                            // Each currency gets its own request record covering this account,
                            // that currency and the computed date range, tied to this task id.
                            DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(Collections.singletonList(accountBank), currency, startDate, endDate, Long.parseLong(taskId));
                            errorMsg = "";
                            try {
                                ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, startDate, endDate);
                                ElecReceiptResult elecReceiptResult = EBServiceFacadeFactory.getBankService().downReceipt(receiptQueryParam, queryRequestRecord);
                                errorMsg = elecReceiptResult.getErrMsg();
                            } catch (Exception e) {
                                logger.error("queryRecepit Exception:", e);
                                errorMsg = e.getMessage();
                            } finally {
                                // Any non-empty error text, whether from the bank result or from a
                                // caught exception, marks the record failed; an empty one marks it
                                // success.
                                if (EmptyUtil.isNoEmpty(errorMsg)) {
                                    queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
                                    // Messages over 255 characters are cut to 250 plus "...", so a
                                    // 300-character message is stored as 253 characters, while
                                    // exception_tag keeps the full text.
                                    queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                                    queryRequestRecord.set("exception_tag", errorMsg);
                                } else {
                                    queryRequestRecord.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
                                }
                            }
                            // Saved per currency, so one failed download does not stop the other
                            // currencies; an exception here leaves the currency loop, is logged by
                            // the outer catch and skips this account's remaining currencies.
                            SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
                        }
                    } catch (Exception e) {
                        logger.error("queryRecepitTask Exception:", e);
                    } finally {
                        MutexServiceHelper.release(acctBankId, "bd_accountbanks", "op_receipt");
                    }
                } else {
                    // Without the lock no download is tried, and one failed record is written
                    // using the account's first currency and the lock-busy message.
                    DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(Collections.singletonList(accountBank), (DynamicObject) currencys.get(0).get("fbasedataid"), startDate, endDate, Long.parseLong(taskId));
                    errorMsg = new BeiBizResource().getReceipt_Lock();
                    queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
                    queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                    queryRequestRecord.set("exception_tag", errorMsg);
                    SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
                }
            }
            // Counted for every result, including skipped and lock-busy accounts, with integer
            // division: the 3rd of 4 accounts reports 3 * 100 / 4 = 75.
            progress++;
            feedbackProgress(progress * 100 / size);
        }
    }
}
