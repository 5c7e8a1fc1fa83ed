// Stand-in for the shared treasury framework's task progress click: shows a task's progress on the main view.
package kd.tmc.fbp.common.progress;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public abstract class TmcProgressClick {
    private final IFormView mainView = new FormView();

    public abstract void showExecuteProgress(TaskInfo taskInfo);

    public IFormView getMainView() {
        return mainView;
    }
}
