/*
 * Welfare tasks run this after login. It reads canReceive as it is then, claims through the task
 * manager when true, and otherwise opens the welfare page.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.plugin.PluginRely;

@SuppressWarnings("all")
public class WelfareClaimRunnable implements Runnable {
    private final WelfareTaskRunnable welfareTask;

    public WelfareClaimRunnable(WelfareTaskRunnable welfareTask) {
        this.welfareTask = welfareTask;
    }

    @Override
    public void run() {
        // Checked when this runs, after login, rather than when the button was bound.
        if (welfareTask.action.canReceive) {
            ShelfNewUserView.getTaskManager(welfareTask.view).receiveWelfare(welfareTask.section, welfareTask.info, welfareTask.action);
        } else {
            ShelfNewUserView.openUrlFor(welfareTask.view, PluginRely.URL_BASE_PHP + "/zyam/app/app.php?ca=Perks.Index&Act=welfare");
        }
    }
}
