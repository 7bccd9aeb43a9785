/*
 * VIP tasks use this as their click action. It passes opening the task URL to the view's
 * login-gated runner. It then reports the click right away, whether or not login completes.
 */
package com.torbedor.iReader.sign;

import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskInfo;

@SuppressWarnings("all")
public class VipTaskRunnable implements Runnable {
    private final ShelfNewUserView view;
    private final TaskInfo info;

    public VipTaskRunnable(ShelfNewUserView view, TaskInfo info) {
        this.view = view;
        this.info = info;
    }

    @Override
    public void run() {
        ShelfNewUserView.doAfterLogin(view, new Runnable() {
            @Override
            public void run() {
                ShelfNewUserView.openUrlFor(view, info.url);
            }
        });
//      上报
        view.reportClick(info);
    }
}
