/*
 * Runs one hand-started online query as a parent task. It records two child task ids, then runs a
 * balance query and a transaction-detail query one after the other on the same thread, both
 * reading the same parameter map.
 */
package kd.tmc.bei.business.task.online;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.task.balance.QueryBalanceTask;
import kd.tmc.bei.business.task.transdetail.QueryTransDetailTask;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;

/**
 * 联机查询任务，依次执行余额查询和交易明细查询
 */
public class OnlineQueryTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(OnlineQueryTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("联机查询当前任务id" + taskId);
        //一个联机查询任务包括查询流水跟查余额两个任务
        long balancetaskId = DB.genLongId("t_bei_querytask");
        long detailtaskId = DB.genLongId("t_bei_querytask");
        // Both child ids come from the t_bei_querytask sequence and are stored comma-joined on the
        // parent record, so ids 101 and 102 give "101,102".
        String sontaskId = balancetaskId + "," + detailtaskId;
        QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(taskId), QueryTypeEnum.ONLINE.getValue(), ExecuteWayEnum.HAND.getValue(),sontaskId);
        QueryBalanceTask queryBalanceTask = new QueryBalanceTask();
        queryBalanceTask.setTaskId(String.valueOf(balancetaskId));
        queryBalanceTask.execute(requestContext, map);

        // Runs only after the balance task returns, because an exception from the balance task
        // stops this one from starting.
        QueryTransDetailTask queryTransDetailTask = new QueryTransDetailTask();
        queryTransDetailTask.setTaskId(String.valueOf(detailtaskId));
        queryTransDetailTask.execute(requestContext, map);

    }
}
