/*
 * Browse-type tasks (detail browsing, add-to-shelf, plain browse) use this fallback when the
 * reward cannot be claimed and the task is unfinished. It turns the shared progress button into an
 * enabled button showing the action's text.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.plugin.PluginRely;

import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskAction;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskInfo;

@SuppressWarnings("all")
public class BrowseTaskRunnable implements Runnable {
    private final ShelfNewUserView view;
    private final TaskAction action;
    private final TaskInfo info;

    public BrowseTaskRunnable(ShelfNewUserView view, TaskAction action, TaskInfo info) {
        this.view = view;
        this.action = action;
        this.info = info;
    }

    @Override
    public void run() {
        ShelfNewUserView.getProgressBar(view).setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
        ShelfNewUserView.getProgressBar(view).setButtonText(action.buttonText);
        // Replaces the click action that bindTaskButton may have set. The new action only sends a
        // logged-out user to login, and a logged-in user's click does nothing.
        ShelfNewUserView.bindClickAction(view, new Runnable() {
            @Override
            public void run() {
//              未登录跳转登录
                if (!PluginRely.isLoginSuccess()) {
                    ShelfNewUserView.loginFor(view);
                }
            }
        });
    }
}
