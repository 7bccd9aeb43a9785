package app.task;

/**
 * Associates a task with a logical identifier used by {@link TaskManager}.
 */
public class TaskEntry {
    String taskId;
    DownloadTask2 task;

    public TaskEntry(String taskId, DownloadTask2 task) {
        this.taskId = taskId;
        this.task = task;
    }

    public DownloadTask2 getTask() {
        return task;
    }

    public String getTaskId() {
        return taskId;
    }
}
