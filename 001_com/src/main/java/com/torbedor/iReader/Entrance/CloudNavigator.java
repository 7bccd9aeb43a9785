/*
 * Routes the user to the cloud page or the cloud note list, asking for login first when the
 * account has no session. Without a session, showLoginDialog registers a footer listener and then
 * shows a dialog; the action code passed in decides which screen opens after the user chooses
 * login. The cloud path goes through LoginLauncher, marks the first-login preference, records
 * feature task 3 and opens the page through PageRouter by name. The note list path starts its
 * activity for a result.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class CloudNavigator {

    /**
     * Action codes handed to showLoginDialog and compared inside its listener to pick the screen
     * after login; the two values must stay different or one branch can never run.
     */
    public static int cloudAction = 1;
    public static int noteListAction = 2;

    public CloudNavigator() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static void openCloudFragment(final Activity activity) {
        if (activity == null)
            return;

        if (!Account.getInstance().hasSession()) {
            showLoginDialog(activity, cloudAction);
            return;
        }

        // Feature task 3 is recorded before the fragment opens; the cast on the next line requires
        // the activity to be an ActivityBase.
        TaskMgr.getInstance().addFeatureTask(3);
        CloudFragment cloudFragment = new CloudFragment();
        ((ActivityBase) activity).getCoverFragmentManager().startFragment(cloudFragment);
    }

    private static void showLoginDialog(final Activity activity, final int action) {
        // For activities that are not ActivityBase no dialog is shown, so the call ends without
        // opening anything.
        if (!(activity instanceof ActivityBase))
            return;

        ActivityBase activityBase = (ActivityBase) activity;
        activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onEvent(int event, Object msg) {
                // Only event 11 leads on to a screen: event 1 returns at once and any other value
                // falls through without acting.
                if (event == 1)
                    return;

                boolean isLogin = event == 11;
                if (isLogin) {
                    // With cloudAction the user still passes through LoginLauncher before the page
                    // opens; with noteListAction the list activity opens directly.
                    if (action == cloudAction)
                        continueCloudAfterLogin(activity);
                    else if (action == noteListAction)
                        openNoteListActivity(activity);
                }
            }
        });

        String headTitle = activity.getString(R.string.login_tip);
        String message = activity.getString(R.string.cloud_bind_phone_msg);
        // The listener is set before showDialog so it is in place when the user picks an option;
        // the dialog's options come from R.array.alert_cloud_login.
        activityBase.getAlertDialogController().showDialog(activity, message, headTitle, R.array.alert_cloud_login);
    }

    public static void openCloudNoteList(final Activity activity) {
        if (activity == null)
            return;

        if (!Account.getInstance().hasSession()) {
            showLoginDialog(activity, noteListAction);
            return;
        }
        openNoteListActivity(activity);
    }

    private static void continueCloudAfterLogin(final Activity activity) {
        //登录后再操作
        LoginLauncher.launchLoginThen(activity, new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                // Runs only once LoginLauncher calls back, then opens the page by name through
                // PageRouter rather than starting the fragment directly as openCloudFragment does.
                SPHelper.getInstance().setBoolean("first_login", true);
                TaskMgr.getInstance().addFeatureTask(3);
                PageRouter.startPage(activity, PageRouter.pageUrl("CloudFragment"), null);
            }
        });
    }

    private static void openNoteListActivity(Activity activity) {
        Intent intent = new Intent(activity, ActivityMyCloudNoteList.class);
        // The result comes back to the caller's result handler under request code 36864.
        activity.startActivityForResult(intent, 36864);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

}
