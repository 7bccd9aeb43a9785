/*
 * Keeps one pending offer (description, URL, title) in shared preferences through saveDialogInfo,
 * and showDialog turns it into an alert once the main page asks. The description alone marks an
 * offer as pending. A separate flag, set by markNotificationShown and read by isNotificationShown,
 * records whether the user has opened an offer; nothing in this class ties it to the dialog.
 */
package message.center;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.dync.PageRouter;

/**
 * The offer that follows a broken-off payment (push type 4). Until the user has opened such an
 * offer in the message centre, a pushed offer is kept here and shown once as a dialog on the main
 * page; after that, offers come as plain notifications.
 */
public class BreakPayDialog {

    private static final String KEY_NOTIFICATION_SHOWN = "break_pay_notification_shown";
    private static final String KEY_DESC = "break_pay_desc";
    private static final String KEY_URL = "break_pay_url";
    private static final String KEY_TITLE = "break_pay_title";
    /** The page the kept offer shows on: the main tabs. */
    private static final String SHOWABLE_PAGE = "MainTabFragment";

    public static boolean isNotificationShown() {
        return SPHelper.getInstance().getBoolean(KEY_NOTIFICATION_SHOWN, false);
    }

    public static void markNotificationShown() {
        SPHelper.getInstance().setBoolean(KEY_NOTIFICATION_SHOWN, true);
    }

    /**
     * A new offer overwrites the one kept before, so only the latest can show.
     */
    public static void saveDialogInfo(String desc, String url, String popTitle) {
        SPHelper.getInstance().setString(KEY_DESC, desc);
        SPHelper.getInstance().setString(KEY_URL, url);
        SPHelper.getInstance().setString(KEY_TITLE, popTitle);
    }

    /**
     * True on the main page while an offer is kept.
     */
    public static boolean isShowablePage(String location) {
        // An offer saved with an empty description never shows, whatever its URL.
        return SHOWABLE_PAGE.equals(location) && !TextUtils.isEmpty(SPHelper.getInstance().getString(KEY_DESC, ""));
    }

    /**
     * Shows the kept offer once: it is dropped as it shows. "OK" opens the offer's page.
     */
    public static void showDialog(String location) {
        final Activity activity = APP.getCurrActivity();
        // A finishing activity can't host a dialog, so the offer stays kept for a later call.
        if (activity == null || activity.isFinishing() || !isShowablePage(location)) {
            return;
        }
        String desc = SPHelper.getInstance().getString(KEY_DESC, "");
        // Final because the OK listener reads it after this method returns.
        final String url = SPHelper.getInstance().getString(KEY_URL, "");
        String title = SPHelper.getInstance().getString(KEY_TITLE, "");
        // The keys are removed before the dialog is built, so Cancel, a back press or a second
        // call can't show the same offer again.
        SPHelper.getInstance().remove(KEY_DESC, KEY_URL, KEY_TITLE);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(desc)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no URL, OK only closes the dialog.
                        if (!TextUtils.isEmpty(url)) {
                            PageRouter.startPage(activity, url, null);
                        }
                    }
                })
                .show();
    }
}
