/*
 * Base class for scheduled bank tasks that run one operation either directly on account schedule
 * records or on records linked to bank accounts. execute builds the account filter from
 * getAccountQFilter, narrows it by the bankaccountnumber parameter, and reads the day, month,
 * cycle and download options from paramMap. When isTaskByAccount is true, it loads
 * am_acctbank_schedule ids with that filter plus getQfilter and runs the operation once, passing
 * the options as variables. Otherwise it loads the matching bd_accountbanks ids, finds the
 * getEntityNumber rows whose getAccountKey field holds one of them, locks those rows under the
 * operation key plus "_mutex" and runs the operation on the granted ids.
 */
package kd.tmc.bei.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * bei的调度任务
 */
public abstract class BeiAccountTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BeiAccountTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("执行调度任务类");
        // The filter is built before any parameter is read, so a subclass building it from
        // paramMap sees the raw map, and the account-number restriction is added afterward.
        QFilter filter = getAccountQFilter(paramMap);
        String schedule_cycle = null;
        Object beforeday = null;
        Object beforeMonth = null;
        String downloadDay = "";
        Object downloadFromBank = false;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                // A comma-separated value such as "001,002" becomes two values for the in filter;
                // split does not trim spaces.
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber", "in", number));
            }
            Object day = paramMap.get("day");
            if (EmptyUtil.isNoEmpty(day)) {
                beforeday = day;
            }
            Object schedulecycle = paramMap.get("schedule_cycle");
            // Any object is turned into its string form. When the cycle is absent, it stays null
            // and is still set as a null variable below.
            schedule_cycle = schedulecycle == null ? null : schedulecycle.toString();
            logger.info("参数 bankaccountnumber:{},schedule_cycle:{}",bankaccountnumber,schedule_cycle);
            Object month = paramMap.get("month");
            if (EmptyUtil.isNoEmpty(month)) {
                beforeMonth = month;
            }
            // A missing or empty download_day leaves downloadDay empty, so no download_day
            // variable is set later.
            String dDay = paramMap.get("download_day") == null ? "" : paramMap.get("download_day").toString();
            if (StringUtils.isNotEmpty(dDay)) {
                downloadDay = dDay;
            }
            // downloadFromBank keeps whatever type the caller supplied and becomes a string only
            // when passed on; when absent it stays Boolean false.
            if (paramMap.get("downloadFromBank") != null) {
                downloadFromBank = paramMap.get("downloadFromBank");
            }
        }

        if (isTaskByAccount()) {
            // This branch always loads and operates on am_acctbank_schedule, whatever
            // getEntityNumber returns, and it does not use getAccountKey.
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("am_acctbank_schedule",
                    "id", new QFilter[]{filter.and(getQfilter())});
            if (accountBanks.length == 0) {
                return;
            }
            OperateOption operateOption = OperateOption.create();

            // schedule_cycle is set even when null, while day and download_day are set only when
            // present.
            operateOption.setVariableValue("schedule_cycle", schedule_cycle);
            if (beforeday != null) {
                operateOption.setVariableValue("day", beforeday.toString());
            }
            // The month variable goes only to downelecstatement and defaults to "1".
            // downloadFromBank goes only to downhistorydetail, as "false" when not supplied.
            if ("downelecstatement".equals(getOperationKey())) {
                operateOption.setVariableValue("month", beforeMonth != null ? beforeMonth.toString() : "1");
            } else if ("downhistorydetail".equals(getOperationKey())) {
                operateOption.setVariableValue("downloadFromBank", downloadFromBank.toString());
            }
            if (StringUtils.isNotEmpty(downloadDay)) {
                operateOption.setVariableValue("download_day", downloadDay);
            }
            operateOption.setVariableValue("scheduling_plan_flag", null);
            logger.info("银行账户调度参数1:{},2:{},downloadDay:{}", schedule_cycle, getOperationKey(), downloadDay);
            logger.info("银行账户调度参数3" + Arrays.asList(kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks)));
            OperationResult result = null;
            try {
                // All schedule ids go into one call together with the options; unlike the other
                // branch, there is no batching and no mutex.
                result = TmcOperateServiceHelper.execOperate(getOperationKey(), "am_acctbank_schedule",
                        kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks), operateOption);
                this.buildLog(result);
            } catch (Exception e) {
                // 对于下载的 未发现需要匹配的回单 这种结果可以忽略，不做error处理
                String noUnmatchedReceipt = new BeiBizResource().getNoUnmatChreceipt();
                // The error is ignored only when its trimmed message is the start of the resource
                // text for "no unmatched receipt". A null or blank message or any other text is
                // logged and rethrown, so the task fails.
                if(EmptyUtil.isBlank(e.getMessage()) || !(noUnmatchedReceipt.startsWith(e.getMessage().trim()))){
                    logger.error("执行调度任务类的错误信息：",e);
                    throw e;
                }
            }

        } else {
            //非银行维度
            DynamicObject[] accountbanks = BusinessDataServiceHelper.load(
                    "bd_accountbanks", "id", new QFilter[]{filter});
            if (accountbanks.length == 0) {
                return;
            }
            // Account primary keys feed the in filter on the field named by getAccountKey.
            List<Object> accountPks = new ArrayList<>(accountbanks.length);
            for (DynamicObject accountbank : accountbanks) {
                accountPks.add(accountbank.getPkValue());
            }
            QFilter entityFilter = new QFilter(this.getAccountKey(), "in", accountPks).and(getQfilter());
            DynamicObject[] data = BusinessDataServiceHelper.load(
                    getEntityNumber(), "id", new QFilter[]{entityFilter});
            if (data.length == 0) {
                return;
            }
            logger.info("同步状态参数1:{},2:{},3:{}", data.length, getOperationKey(), getEntityNumber());
            List<OperateErrorInfo> errors = new ArrayList<>();
            // All rows are locked in one request, with no batch size, under the key
            // getOperationKey plus "_mutex".
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue)
                    .map(String::valueOf).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
            // Only the granted ids reach the operation and are released in finally. errors holds
            // what this call reports for the others, and it is merged into the result so that even
            // a fully refused request gets logged.
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            try {
                OperationResult result;
                if (requestIds.size() > 0) {
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper.execOperate(getOperationKey(), getEntityNumber(), longIds, OperateOption.create());
                } else {
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                this.buildLog(result);
            } finally {
                // Release runs even when the operation throws, and it uses the same entity and
                // lock key as the request.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
                }
            }
        }
    }

    /* 节点数据中存放银行账户id的字段 */
    public String getAccountKey() {
        return "accountbank";
    }

    /**
     * True runs the operation on am_acctbank_schedule records directly; false goes through
     * bd_accountbanks and the entity named by getEntityNumber.
     */
    protected abstract boolean isTaskByAccount();

    private void buildLog(OperationResult result) {
        logger.info("操作名称:{},成功条数:{},校验信息:{},总信息:{},总信息:{}", getOperationKey(), result.getSuccessPkIds().size(),
                result.getValidateResult().getMessage(), result.getMessage(), result.getSponsor());
    }

    /* 构造账户的过滤器，默认生成支持银企互联的账号的过滤器 */
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        // Used when a subclass does not derive a start date from its parameters; the map is
        // ignored here.
        return AccountBankHelper.getAccountStatusFilter(null);
    }

    /* 节点数据的附加过滤器，可为 null */
    protected abstract QFilter getQfilter();

    protected abstract String getOperationKey();

    protected abstract String getEntityNumber();
}
