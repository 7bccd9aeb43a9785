/*
 * Graduation tasks use this as their click action. It hands a callback to the view's login-gated
 * runner, which does nothing without an Activity. The callback opens the task URL, and an empty
 * URL is skipped.
 */
package com.torbedor.iReader.sign;

import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskAction;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskInfo;

@SuppressWarnings("all")
public class GraduationTaskRunnable implements Runnable {
    private final ShelfNewUserView view;
    private final TaskInfo info;
    private final TaskAction action;

    public GraduationTaskRunnable(ShelfNewUserView view, TaskInfo info, TaskAction action) {
        this.view = view;
        this.info = info;
        this.action = action;
    }

    @Override
    public void run() {
        // The URL is read from info when the callback runs, not when this runnable is built.
        ShelfNewUserView.doAfterLogin(view, new Runnable() {
            @Override
            public void run() {
                ShelfNewUserView.openUrlFor(view, info.url);
            }
        });
    }
}
