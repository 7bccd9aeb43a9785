/*
 * Process-wide registry of TaskEntry objects by task id, kept in insertion order in a
 * LinkedHashMap. addTask and removeTask are synchronized on the instance, while getTask reads
 * without locking.
 */
package app.task;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton registry of tasks keyed by their identifier.
 */
public class TaskManager {
    private static TaskManager instance;

    private Map<String, TaskEntry> tasks;

    private TaskManager() {
        initTasks();
    }

    /**
     * Creates the single instance lazily, checking again inside the class lock so two threads
     * cannot both construct it.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    private void initTasks() {
        if (tasks == null) {
            tasks = new LinkedHashMap<>();
        }
    }

    public TaskEntry getTask(String taskId) {
        return tasks.get(taskId);
    }

    /**
     * An entry whose id already exists replaces the earlier one.
     */
    public synchronized void addTask(TaskEntry entry) {
        tasks.put(entry.getTaskId(), entry);
    }

    public synchronized void removeTask(String taskId) {
        tasks.remove(taskId);
    }

    public synchronized void cancelTask(String taskId) {

    }
}
