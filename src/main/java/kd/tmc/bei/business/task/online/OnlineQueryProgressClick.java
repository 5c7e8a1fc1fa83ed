/*
 * Handles a click on the online-query task's progress bar by opening the bei_onlinequeryresult
 * form as a floating window, passing the clicked task's id as the custom parameter taskid.
 */
package kd.tmc.bei.business.task.online;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.tmc.fbp.common.progress.TmcProgressClick;

/**
 * 联机查询当前任务点击进度条事件，显示任务进度，
 */
public class OnlineQueryProgressClick extends TmcProgressClick {

    @Override
    public void showExecuteProgress(TaskInfo taskInfo) {
        IFormView view = this.getMainView();
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bei_onlinequeryresult");
        sp.getOpenStyle().setShowType(ShowType.Floating);
        sp.setCustomParam("taskid", taskInfo.getId());
        view.showForm(sp);
    }
}
