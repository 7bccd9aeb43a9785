/*
 * Starts the reading screen for a book item or a file path, either through the cartoon opener or
 * through Activity_BookBrowser_TXT. Most entry points use APP.getCurrActivity() as the launching
 * context and return at once when it is null. openBookBrowserFull is the exception: with
 * openEndAction set it can fall back to the application context. Positions and flags travel as
 * Intent extras under keys declared on Activity_BookBrowser_TXT, or under the literal "FilePath"
 * in the lighter helpers, so the receiving activity must read them back by exactly those keys.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SplashJumper;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;

/**
 * 启动Reader
 *
 */
public class BookBrowserLauncher {

    /**
     * 根据BookItem打开
     */
    public static final void openBookItem(BookItem item, int duration) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (item == null) {
            return;
        }

        // The only test that picks the cartoon opener over the text reader is
        // CartoonUtils.isDownloadedState on mDownTotalSize. In the cartoon case duration is passed
        // on as the open position, with the fixed arguments 1 and 0.
        if (CartoonUtils.isDownloadedState(item.mDownTotalSize)) {
            CartoonUtils.openCartoonForResult(item.mBookID, duration, 1, 0);
        } else {
            // Started for result with request code 0, so the calling activity's onActivityResult
            // sees code 0 from this path.
            Intent intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, item.mFile);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_POSITION, duration);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_CHAPTER_INDEX, duration);
            APP.getCurrActivity().startActivityForResult(intent, 0);
        }
    }

    /**
     * 打开阅读界面
     *
     * @param bookItem      BookItem
     * @param openEndAction 作为 "startShelef" 传给阅读界面
     */
    public static void openBookItemWithShelf(BookItem bookItem, boolean openEndAction) {
        if (APP.getCurrActivity() == null || bookItem == null) {
            return;
        }

        if (CartoonUtils.isDownloadedState(bookItem.mDownTotalSize)) {
            // parseOpenPosition splits mReadPosition into a two-element array; its first and
            // second entries become the two position arguments of openCartoonWithFlags.
            int[] position = CartoonUtils.parseOpenPosition(bookItem.mReadPosition);
            CartoonUtils.openCartoonWithFlags(bookItem.mBookID, position[0], position[1], false, openEndAction);
        } else {
            Intent intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, bookItem.mFile);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_POSITION, bookItem.mReadPosition);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_CHAPTER_INDEX, bookItem.mReadPosition);
            // "startShelef" is a literal key, not a constant on the activity, so the reader has to
            // look it up with this exact spelling.
            intent.putExtra("startShelef", openEndAction);
            APP.getCurrActivity().startActivityForResult(intent, 0);
        }
        // Runs after either branch, so both the cartoon launch and the text launch get the 0/0
        // transition.
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }

    public static final void openBookItemForceLoad(BookItem item, int duration) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (item == null) {
            return;
        }

        if (CartoonUtils.isDownloadedState(item.mDownTotalSize)) {
            CartoonUtils.openCartoonForResult(item.mBookID, duration, 1, 0);
        } else {
            // This static flag on the activity class is set before the Intent is sent and stays
            // set after this call. Only the text branch sets it. Unlike openBookItem, no
            // KEY_CHAPTER_INDEX extra is added.
            Activity_BookBrowser_TXT.openFromBookItem = true;
            Intent intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, item.mFile);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_POSITION, duration);
            APP.getCurrActivity().startActivityForResult(intent, 0);
        }
    }

    /**
     * Delegates with pageIndex 0 and openEndAction false, so the call returns immediately when
     * there is no current activity.
     */
    public static final void openBookBrowser(String filePath, int progress, boolean openFromSourceId, boolean fromBook, boolean isJumpToBook) {
        openBookBrowserFull(filePath, 0, progress, openFromSourceId, fromBook, isJumpToBook, false);
    }

    public static final void openBookBrowserFull(String filePath, int pageIndex, int progress, boolean openFromSourceId, boolean fromBook, boolean isJumpToBook, boolean openEndAction) {
        // The null-activity guard applies only when openEndAction is false. With true, the launch
        // continues through the application context.
        if (!openEndAction) {
            if (APP.getCurrActivity() == null) {
                return;
            }
        }
        Intent intent;
        if (APP.getCurrActivity() == null) {
            intent = new Intent(APP.getAppContext(), Activity_BookBrowser_TXT.class);
        } else {
            intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
        }
        intent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, filePath);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_POSITION, progress);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_PAGE_INDEX, pageIndex);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_FLAG_SECOND, fromBook);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_FLAG_FIRST, openFromSourceId);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_FLAG_THIRD, isJumpToBook);

        intent.putExtra("startShelef", openEndAction);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
        // context. Both branches use plain startActivity, so no result comes back from this path.
        if (APP.getCurrActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            APP.getAppContext().startActivity(intent);
        } else {
            APP.getCurrActivity().startActivity(intent);
        }
        // The push-left animation is skipped when SplashJumper.getState() returns 1, and also when
        // there is no activity to apply it to.
        if (SplashJumper.getState() != 1 && APP.getCurrActivity() != null) {
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                    R.anim.anim_none);
        }
        // The lock screen is posted through the current handler so it starts after the reader
        // launch. It needs three things to be true: APP.appIsLock, mEnableAppLock and
        // APP.isWeixinOpen. The runnable checks the current activity again when it runs.
        if (APP.appIsLock) {
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && APP.isWeixinOpen) {
                APP.getCurrHandler().post(new Runnable() {
                    public void run() {
                        if (APP.getCurrActivity() != null) {
                            Intent i = new Intent(APP.getCurrActivity(), AppLockActivity.class);
                            APP.startActivity(i);
                            Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * This helper and the ones below use the literal "FilePath" key and the given activity
     * directly, with no null checks and no position extras.
     */
    public static final void openBookForResult(Activity currentActivity, String filePath, int requestCode) {
        Intent intent = new Intent(currentActivity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", filePath);
        currentActivity.startActivityForResult(intent, requestCode);
    }


    public static final void openBookForResultWithClass(Activity activity, String filePath, int requestCode, Class<? extends Activity> cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("FilePath", filePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 在Activity中开启阅读
     *
     * @param activity
     * @param filePath
     */
    public static final void openBookInActivity(Activity activity, String filePath) {
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", filePath);
        activity.startActivity(intent);
    }

    /**
     * Unlike the others, this starts through APP.startActivity and uses APP.getCurrActivity() only
     * as the Intent context.
     */
    public static final void openBookWithClass(String filePath, Class<? extends Activity> cls) {
        Intent intent = new Intent(APP.getCurrActivity(), cls);
        intent.putExtra("FilePath", filePath);
        APP.startActivity(intent);
    }

}
