/*
 * Welfare tasks use this as their click action. It hands WelfareClaimRunnable to the view's
 * login-gated runner and reports the click straight away. The package-visible fields exist so
 * WelfareClaimRunnable can read them.
 */
package com.torbedor.iReader.sign;

import shelftask.ShelfTaskData.TaskSection;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskAction;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskInfo;

@SuppressWarnings("all")
public class WelfareTaskRunnable implements Runnable {
    final ShelfNewUserView view;

    final TaskAction action;

    final TaskSection section;

    final TaskInfo info;


    public WelfareTaskRunnable(ShelfNewUserView view, TaskAction action, TaskSection section, TaskInfo info) {
        this.view = view;
        this.action = action;
        this.section = section;
        this.info = info;
    }

    @Override
    public void run() {
        // The report is outside the login step, so it is sent even if login is abandoned.
        ShelfNewUserView.doAfterLogin(view, new WelfareClaimRunnable(this));
//      上报
        view.reportClick(info);
    }
}
