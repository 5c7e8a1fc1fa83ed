/*
 * Records of the query tasks: one bei_querytask row per task run (its query type, how it was
 * started, the ids of its child tasks), and one bei_queryrequestrecord per bank request of a task
 * (the accounts, currency and dates asked for, the request id, the state and the error).
 */
package kd.tmc.bei.business.helper;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class QueryRequestRecordHelper {

    public static void saveQueryTaskInfo(long taskId, String queryType, String executeWay) {
        saveQueryTaskInfo(taskId, queryType, executeWay, null);
    }

    public static void saveQueryTaskInfo(long taskId, String queryType, String executeWay, String sonTaskIds) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bei_querytask");
        task.set("id", taskId);
        task.set("querytype", queryType);
        task.set("executeway", executeWay);
        task.set("sontaskids", sonTaskIds);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", DateUtils.getCurrentTime());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * The task's record of the same accounts, currency and dates when there is one, so a request
     * already made is not made again; else a new record, not started, with a new request id.
     */
    public static DynamicObject buildQueryRequestRecord(List<DynamicObject> accounts, DynamicObject currency,
                                                        Date startDate, Date endDate, long taskId) {
        Set<Object> accountIds = accounts.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        QFilter filter = new QFilter("taskid", "=", taskId);
        filter.and("currency", "=", currency.getPkValue());
        filter.and("startdate", "=", startDate);
        filter.and("enddate", "=", endDate);
        for (DynamicObject record : BusinessDataServiceHelper.load("bei_queryrequestrecord",
                "taskid,requestid,accountbank,currency,startdate,enddate,status,exception,exception_tag", new QFilter[]{filter})) {
            Set<Object> recordAccountIds = record.getDynamicObjectCollection("accountbank").stream()
                    .map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            if (recordAccountIds.equals(accountIds)) {
                return record;
            }
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bei_queryrequestrecord");
        record.set("taskid", taskId);
        record.set("requestid", DB.genGlobalLongId());
        accounts.forEach(account -> record.getDynamicObjectCollection("accountbank").addNew().set("fbasedataid", account));
        record.set("currency", currency);
        record.set("startdate", startDate);
        record.set("enddate", endDate);
        record.set("status", QueryRequestStatusEnum.NOSTART.getValue());
        return record;
    }
}
