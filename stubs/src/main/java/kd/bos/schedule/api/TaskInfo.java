// Stand-in for the platform's schedule task record.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
