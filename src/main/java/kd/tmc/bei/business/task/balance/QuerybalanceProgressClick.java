/*
 * Opens the bei_querybalance form as a floating window when a balance-query task's progress is
 * clicked, and passes the task's id as the "taskid" custom parameter so the form can show that
 * run.
 */
package kd.tmc.bei.business.task.balance;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.tmc.fbp.common.progress.TmcProgressClick;

/**
 * 账户余额查询任务进度点击事件
 */
public class QuerybalanceProgressClick extends TmcProgressClick {

    /**
     * 打开多账户余额查询任务界面
     * @param taskInfo 需要查看的任务
     */
    @Override
    public void showExecuteProgress(TaskInfo taskInfo) {
        IFormView view = getMainView();
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bei_querybalance");
        sp.getOpenStyle().setShowType(ShowType.Floating);
        sp.setCustomParam("taskid", taskInfo.getId());
        view.showForm(sp);
    }
}
