/*
 * Login tasks use this fallback when the reward cannot be claimed and the task is unfinished. It
 * shows an enabled button with the action's text.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskAction;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskInfo;

@SuppressWarnings("all")
public class LoginTaskRunnable implements Runnable {
    private final ShelfNewUserView view;
    private final TaskAction action;
    private final TaskInfo info;

    public LoginTaskRunnable(ShelfNewUserView view, TaskAction action, TaskInfo info) {
        this.view = view;
        this.action = action;
        this.info = info;
    }

    @Override
    public void run() {
        ShelfNewUserView.getProgressBar(view).setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
        ShelfNewUserView.getProgressBar(view).setButtonText(action.buttonText);
        // This click action, set through the view, replaces any earlier one and still passes the
        // view's quick-click guard.
        ShelfNewUserView.bindClickAction(view, new Runnable() {
            @Override
            public void run() {
//              未登录跳转登录
                if (!PluginRely.isLoginSuccess()) {
                    ShelfNewUserView.loginFor(view);
                } else {
                    // With the user already logged in there is nothing to do, so the click only
                    // shows a toast saying so.
                    APP.showToast("已登录");
                }
            }
        });
    }
}
