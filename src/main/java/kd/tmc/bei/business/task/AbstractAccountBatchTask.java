/*
 * Runs one operation over every record of an entity whose bank-account field points at an account
 * picked by a filter, working in fixed-size batches. execute first queries the matching account
 * ids from bd_accountbanks, then the entity rows whose getAccountKey field holds one of those ids,
 * optionally narrowed by getEntityQfilter. Each batch is locked by id under the operation key plus
 * "_mutex". The operation then runs on the granted ids, the collected lock errors are added to its
 * result and logged, and the finally block releases the same ids. Subclasses must supply
 * getEntityNumber and getOperationKey, and may override both filters, the account field and the
 * batch size.
 */
package kd.tmc.bei.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 节点数据批量处理操作
 */
public abstract class AbstractAccountBatchTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AbstractAccountBatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // Only ids are fetched here, and an empty result ends the task before the entity is
        // queried.
        DynamicObjectCollection accountbanks = QueryServiceHelper.query(
                "bd_accountbanks", "id", new QFilter[]{getAccountQfilter(paramMap)});
        if (accountbanks.size() == 0) {
            return;
        }
        // Collecting into a set drops duplicate account ids before they go into the in filter.
        Set<Object> accountPks = accountbanks.stream().map(item -> item.get("id")).collect(Collectors.toSet());
        List<QFilter> entityFilters = new ArrayList<>(4);
        // Entity rows are tied to accounts through the field named by getAccountKey, which
        // defaults to accountbank. The optional entity filter is added only when it is not null.
        entityFilters.add(new QFilter(this.getAccountKey(), "in", accountPks));
        QFilter enFilter = getEntityQfilter(paramMap);
        if (Objects.nonNull(enFilter)) {
            entityFilters.add(enFilter);
        }
        DynamicObjectCollection data = QueryServiceHelper.query(
                this.getEntityNumber(), "id", entityFilters.toArray(new QFilter[]{}));
        if (data.size() == 0) {
            return;
        }
        logger.info("同步状态参数1:{},2:{},3:{}", data.size(), this.getOperationKey(), this.getEntityNumber());
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<DynamicObject> dataList = new ArrayList<>(data);
        // Guava's partition splits the list into consecutive views of getProcessBatch rows, with a
        // shorter last view: 450 rows at the default 200 give batches of 200, 200 and 50.
        List<List<DynamicObject>> dataParts = Lists.partition(dataList, this.getProcessBatch());
        for (List<DynamicObject> dataPartList : dataParts) {
            DynamicObject[] dataPart = dataPartList.toArray(new DynamicObject[]{});
            errors.clear();
            List<String> idList = Arrays.stream(dataPart).map(row -> row.get("id"))
                    .map(String::valueOf).collect(Collectors.toList());
            // Lock names are built from the operation key, so the same ids are locked separately
            // under each operation.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, this.getEntityNumber(), this.getOperationKey() + "_mutex");
            // Only the ids in requestIds reach the operation and are released later; whatever this
            // call reports for the other ids goes into errors.
            List<String> requestIds = MutexServiceHelper.getRequestResultList(dataPart, errors, request);
            try {
                OperationResult result;
                // When no id was granted, an empty result is still built so the errors reach the
                // log.
                if (requestIds.size() > 0) {
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper.execOperateWithoutThrow(this.getOperationKey(), this.getEntityNumber(), longIds, OperateOption.create());
                } else {
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                this.buildLog(result);
            } finally {
                // Release runs even when the operation throws, and it uses the same entity and
                // lock key as the request. It is skipped when nothing was granted.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, this.getEntityNumber(), this.getOperationKey() + "_mutex");
                }
            }
        }
    }

    private void buildLog(OperationResult result) {
        logger.info("操作名称:{},成功条数:{},校验信息:{},总信息:{},总信息:{}", this.getOperationKey(), result.getSuccessPkIds().size(),
                result.getValidateResult().getMessage(), result.getMessage(), result.getSponsor());
    }

    /* 构造账户的过滤器，默认生成支持银企互联的账号的过滤器 */
    protected QFilter getAccountQfilter(Map<String, Object> param) {
        // The default ignores the parameter map; subclasses can override this to narrow the
        // accounts from paramMap.
        return AccountBankHelper.getAccountStatusFilter(null);
    }

    /* 构造节点数据的过滤器，注：节点数据必须有一个字段存放银行账户id */
    protected QFilter getEntityQfilter(Map<String, Object> param) {
        return null;
    }

    /* 单据 */
    protected abstract String getEntityNumber();

    /* 操作key */
    protected abstract String getOperationKey();

    /* 节点数据中存放银行账户id的字段 */
    public String getAccountKey() {
        return "accountbank";
    }

    /* 每批次处理数据.默认200 */
    protected int getProcessBatch() {
        // The size must be positive, because Lists.partition rejects a size below one.
        return 200;
    }
}
