/*
 * A process-wide singleton keeps named groups of Runnables. addTask appends to a group's list and
 * creates the list on first use. runGroup, init, loadGroup and record all just call runTasks.
 * runTasks takes the group's whole list out of the map, so each queued task runs at most once.
 */
package com.torbedor.iReader.app.ui;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 按组排队的延后任务: addTask 入队, 到了时机 (如书架取得焦点, 首次用到某 SDK) 时按组运行一次
 */
public class ActivityHelper {

    private static final ActivityHelper sInstance = new ActivityHelper();

    private final HashMap<String, List<Runnable>> mGroups = new HashMap<>();

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public synchronized void addTask(String group, Runnable task) {
        List<Runnable> tasks = mGroups.get(group);
        if (tasks == null) {
            tasks = new ArrayList<>();
            mGroups.put(group, tasks);
        }
        tasks.add(task);
    }

    /** 运行并移除组内排队的任务 */
    public void runTasks(String group) {
        List<Runnable> tasks;
        // The list is removed under the lock but run outside it, so a task that calls addTask for
        // the same group lands in a fresh list. That task waits for the next run instead of
        // changing the list being iterated.
        synchronized (this) {
            tasks = mGroups.remove(group);
        }
        if (tasks == null) return;
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public void runGroup(String group) {
        runTasks(group);
    }

    public void init(String group) {
        runTasks(group);
    }

    public void loadGroup(String group) {
        runTasks(group);
    }

    public void record(String group) {
        runTasks(group);
    }
}
