package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import app.readorder.OrderDispatcher;
import app.report.openbook.OpenBookUploader;
import mine.MineUrls;
import observer.Observable2;
import observer.Observer2;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    private int currentTheme;

    public LayoutCore layoutCore;

    private boolean isFirstLayout = true;

    private boolean mNeedRefresh;
    public BaseBook book;
    public String bookPath2;

    public BookRecCard chapterRecord;

    public BookView bookView;
    private boolean isColorPanelOpen = false;

    private boolean isDownloading;

    private ChapterLinkHandler linkHandler;
    private ReadDuration taskManager;
    private ReadMenu_Bar readMenuBar;
    private boolean isSearchActive = false;

    private int mPendingChapter = -1;
    private int[] pageMargins = { 0, 0, 0, 0 };

    private boolean isBookOpened;
    private boolean isReadStarted;

    public ConfigChanger configChanger;

    private WindowBase fontWindow;
    private AbsWindow autoScrollWindow;
    private WindowCustomBackgroundTheme customBackgroundWindow;
    private AbsWindow leftWindow;
    private AbsWindow mWindow;

    private AbsWindow absWindow;
    private AbsWindow absWindow2;
    private boolean singleButtonMode;
    private TtsController ttsController;


    private BookHighLight highLight;
    private Rect clipRect;

    private long highlightKeyId;
    public MotionEvent lastMotionEvent = null;
    private boolean isBookOpening;
    private int mDownX = -1;
    private boolean ideaWindowBottomMode = false;
    private Time mTime = new Time();
    private boolean isPaused;
    private boolean mFlagO;
    private String drmErrorRemark;
    private boolean deleteDialogShowing = false;
    private Activity_BookBrowser_TXT txtActivity;
    private boolean mNeedRestoreView;
    public boolean mFlagB;
    public static boolean sFlagC;
    public static boolean sFlagA;
    boolean flagN = false;

    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean success, ArrayList<Integer> mChapterIds) {
            // The fragment is held weakly so a late callback after the fragment or its layout core
            // is gone returns quietly.
            if(fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null){
                return;
            }
            // The config is reapplied only when the chapter now shown is among the loaded ids.
            // Other chapters are ignored.
            if (mChapterIds.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    class CallbackKeys{

        final static String CALLBACK_KEY = "callback";

        final static String DATA_KEY = "data";

        final static String BEFORE_CLOSE_KEY = "before_close";

        final static String LOCATION_KEY = "location";

    }

    class CancelListener2 implements APP.ProgressCancelListener {
        /**
         * Cancelling the open progress records fail code 2 and closes the host activity, which
         * must still be attached.
         */
        @Override
        public void onCancel(Object tag) {
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

    private void showDrmErrorDialog(final DrmResultInfo drmInfo) {
        APP.hideProgressDialog();

        // For auto-order books no dialog is shown. A chapter fee request is sent, and the observer
        // decides what happens next. The early return skips all dialog setup below.
        if (isSpecialBookType() && FeeManager.isAutoOrderBook(drmInfo.bookId)) {
            Observer2 mObserver = new Observer2() {
                @Override
                public void update(Observable2 observable, boolean status, Object data) {
                    APP.hideProgressDialog();
                    if (status) {
                        // If the book is not opening, it is already on screen, so only the status
                        // is refreshed. If it is opening without a book item, the remark is
                        // recorded, the download is reported as failed and the fee page is
                        // reloaded. Otherwise the chapter is loaded again through DRM.
                        if (!isBookOpening) {
                            refreshScreenStatus();
                        } else if (book == null || book.getBookItem() == null) {
                            drmErrorRemark = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            onChapterDownloadFinished(drmInfo.bookId, drmInfo.chapterId, false);
                            reloadChapterFeeHtml(drmInfo.chapterId);
                        } else {
                            loadChapterWithDrm(book.getBookItem().mBookID, drmInfo.chapterId, true);
                        }
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }

            };

            OpenBookUploader.getInstance().appendLog("chapFee," + "handleDrmErrorNeedBuy,isAutoOrder," + "bookId=" + drmInfo.bookId + ",chapter=" + drmInfo.chapterId);
            OrderDispatcher.getInstance().requestChapFee(drmInfo.bookId, drmInfo.chapterId, mObserver, false);
            return;
        }

        String msg = "";
        // A null or empty server message falls back to the generic DRM failure text.
        if (StringUtil.isEmptyNull(drmInfo.msg)) {
            msg = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        } else {
            msg = drmInfo.msg;
        }

        ActivityBase activity = (ActivityBase) getActivity();

        AlertDialogController alert = activity.getAlertDialogController();
        alert.setListenerResult( new IDefaultFooterListener() {
            @Override
            public void onEvent(int msgWhat, Object obj) {
                // Event 13 depends on mStatus. For statuses other than 1, 3 and 4 it restarts
                // reading in place. Statuses 1, 3 and 4 fall to the VIP branch below.
                if (msgWhat == 13 && 1 != drmInfo.mStatus && 4 != drmInfo.mStatus && 3 != drmInfo.mStatus) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookIdString());
                    map.put("page_name", getBookName2());
                    map.put("cli_res_type", "read");
                    map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                    map.put("cli_res_name", "drm\u5f39\u7a97");
                    BEvent.clickEvent(map, true, null);

                    if (isSpecialBookType()) {
                        // A null position leaves the stored last-read position unchanged before
                        // the screen is refreshed.
                        String position = core.createPosition(0, 0, false);
                        if (position != null) {
                            book.setLastReadPosition(position);
                        }
                        refreshScreenStatus();
                    } else if (book.getBookType() == 5) {
                        txtActivity.reopenBook(book.getBookItem().mBookID, bookPath2);
                    }

                } else if (msgWhat == 13) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookIdString());
                    map.put("page_name", getBookName2());
                    map.put("cli_res_type", "buy_vip");
                    map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                    map.put("cli_res_name", "drm\u5f39\u7a97");
                    BEvent.clickEvent(map, true, null);


                    // The pending chapter is saved before leaving for the web page so that
                    // resumeDrm can reload it on return.
                    mNeedRestoreView = true;
                    if (isSpecialBookType()) {
                        mPendingChapter = drmInfo.chapterId;
                    }

                    // Status 4 opens the SVIP page. Every other status reaching here opens the VIP
                    // page, each with its own pk parameter.
                    String url = drmInfo.mStatus == 4
                            ? Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.SVIP_URL), "pk=svip&pca=reading")
                            : Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.VIP_URL), "pk=CLI_my_vip&pca=reading");

                    OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);

                } else if (msgWhat == 11 && !singleButtonMode) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", getBookIdString());
                    map.put("page_name", getBookName2());
                    map.put("cli_res_type", "buy");
                    map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                    map.put("cli_res_name", "drm\u5f39\u7a97");
                    BEvent.clickEvent(map, true, null);

                    // When Device.getNetType() returns -1, fail code 10 is recorded and purchase
                    // stops. The fragment finishes unless a special-type book is still opening.
                    if (Device.getNetType() == -1) {
                        setOpenFailCode(10);
                        if (!isSpecialBookType() || !isBookOpening) {
                            finish();
                        }
                        return;
                    }
                    isSearchActive = true;
                    if (isSpecialBookType()) {
                        mPendingChapter = drmInfo.chapterId;
                        // Cancelling the order progress closes the reader only once the book has
                        // finished opening.
                        APP.showProgressDialog(APP.getString(R.string.loading_order), new OrderDispatcher.CancelListener() {
                            @Override
                            public void onCancel(Object tag) {
                                super.onCancel(tag);
                                if (!isBookOpening) {
                                    finish();
                                }
                            }
                        }, null);

                        OpenBookUploader.getInstance().appendLog("chapFee," + "handleDrmErrorNeedBuy,showDialog," + "bookId=" + drmInfo.bookId + ",chapter=" + drmInfo.chapterId);
                        OrderDispatcher.getInstance().requestChapFee(drmInfo.bookId, drmInfo.chapterId, null, false);
                    } else {
                        // isColorPanelOpen is set even when there is no book item and the branch
                        // returns early.
                        isColorPanelOpen = true;
                        if (book == null || book.getBookItem() == null) {
                            return;
                        }
                        String url = "iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
                        linkHandler.handleUrl(getActivity(), book, url);
                    }

                } else {
                    if (msgWhat == 11 && singleButtonMode) {
                        Map<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookIdString());
                        map.put("page_name", getBookName2());
                        map.put("cli_res_type", "know");
                        map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                        map.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(map, true, null);
                    } else {
                        Map<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookIdString());
                        map.put("page_name", getBookName2());
                        map.put("cli_res_type", "cancel");
                        map.put("cli_res_id", String.valueOf(drmInfo.msgType));
                        map.put("cli_res_name", "drm\u5f39\u7a97");
                        BEvent.clickEvent(map, true, null);
                    }

                    // This is cancel or the single-button acknowledge. The fragment finishes
                    // unless a special-type book is still opening, TTS is stopped with the fee
                    // reason, and the chapter UI is refreshed when the menu is visible.
                    if (!isSpecialBookType() || !isBookOpening) {
                        finish();
                    }
                    if (null != ttsController) {
                        ttsController.stop(BID.TTSStopBy.fee, true);
                    }
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                }

            }
        });

        String btnLeft = getString(R.string.btn_cancel);
        String btnMiddle = getString(R.string.drm_error_dialog_positive);
        String btnRight = "";
        // singleButtonMode is reset on every call and set only for mStatus 3. The footer listener
        // reads the field when the button is clicked, not when it is built, so event 11 is logged
        // as "know" and closes instead of starting a purchase.
        singleButtonMode = false;
        if (1 == drmInfo.mStatus) {
            btnRight = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmInfo.mStatus) {
            btnRight = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmInfo.mStatus) {
            btnLeft = "";
            btnMiddle = getString(R.string.drm_error_dialog_single_btn);
            singleButtonMode = true;
            btnRight = "";
        } else {
            // Only reached for statuses other than 1, 3 and 4. The right button appears only when
            // the book is not opening and is not a magazine, and this requires book and its item
            // to be non-null.
            if (!isBookOpening) {
                if (book.getBookItem().isMagazine()) {
                    btnRight = "";
                } else {
                    btnRight = getString(R.string.drm_error_dialog_free_read);
                }
            } else {
                btnRight = "";
            }
        }

        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", getBookIdString());
        map.put("page_name", getBookName2());
        map.put("cli_res_type", "expose");
        map.put("cli_res_id", String.valueOf(drmInfo.msgType));
        map.put("cli_res_name", "drm\u5f39\u7a97");
        // The exposure event is sent once per call, before the dialog is shown.
        BEvent.showEvent(map,true,null);

        alert.showDialog(activity, msg, getString(R.string.ask_tital), btnLeft, btnRight, btnMiddle, true, false);

    }

    private void resumeDrm() {
        // Special-type books still opening reload the pending chapter through DRM, with a fresh
        // log. Already-open ones report success at the pending chapter. All other types post
        // message 410.
        if (isSpecialBookType()) {
            if (!isBookOpening) {
                onBookOpenSuccess(mPendingChapter);
            } else {
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee," + "resumeDrm," + "bookId=" + getBookIdInt() + ",chapter=" + mPendingChapter);
                loadChapterWithDrm(getBookIdInt(), mPendingChapter, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Returns an empty list rather than null when no top view exists.
     */
    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) views.add(readMenuBar.getTopView());
        return views;
    }

    /**
     * Unlike getTopViews, this returns null instead of an empty list when no window has a bottom
     * view.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) views.add(readMenuBar.getBottomView());
        if (fontWindow != null && fontWindow.getBottomView() != null) views.add(fontWindow.getBottomView());
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) views.add(autoScrollWindow.getBottomView());
        if (leftWindow != null && leftWindow.getBottomView() != null) views.add(leftWindow.getBottomView());
        if (customBackgroundWindow != null && customBackgroundWindow.getBottomView() != null)
            views.add(customBackgroundWindow.getBottomView());
        if (absWindow2 != null && absWindow2.getBottomView() != null) views.add(absWindow2.getBottomView());
        if (mWindow != null && mWindow.getBottomView() != null) views.add(mWindow.getBottomView());
        if (views.size() > 0) {
            return views;
        }
        return null;
    }

    /**
     * The gap between the window bottom and the bottom view's bottom is measured once and kept in
     * currentTheme. Later calls move the view to restore that gap. For example, a window bottom of
     * 1920 and a view bottom of 1800 give a gap of 120. If the window bottom later becomes 1600,
     * the target is 1480 and the view moves by -320. A measured gap of 0 is measured again on each
     * call.
     */
    public void adjustBottomView(View target) {
        if (target != null && target.findViewById(android.R.id.content) != null && absWindow != null && absWindow.getBottomView() != null
                && ideaWindowBottomMode) {
            if (currentTheme == 0) {
                currentTheme = absWindow.getBottom() - absWindow.getBottomView().getBottom();
            }
            int oldHeight = absWindow.getBottomView().getBottom();
            int toBottom = absWindow.getBottom() - currentTheme;
            absWindow.getBottomView().offsetTopAndBottom(toBottom - oldHeight);
        }

    }

    /**
     * Book info is written only when a book item exists, and the bundle is otherwise left
     * untouched.
     */
    private void saveIdeaState(Bundle bundle) {
        if (book != null && book.getBookItem() != null) {
            IdeaEditDialog.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
    }

    /**
     * 章节内容缺失 弹出删除选项
     */
    public void showDeleteContentDialog() {
        if (deleteDialogShowing) return;

        // The dialog appears only when the per-book flag is true. A missing key counts as false.
        boolean show = TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIdInt(), false);
        if (!show) return;

        // Only SerializedEpubBook instances that are not fine books, hosted in an ActivityBase,
        // get this dialog.
        if (getActivity() == null || !(getActivity() instanceof ActivityBase) || !(book instanceof SerializedEpubBook) || book.isFineBook()) {
            return;
        }

        deleteDialogShowing = true;

        AlertDialogController alert = ((ActivityBase) getActivity()).getAlertDialogController();
        ViewGroup deleteCheck = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(deleteCheck);
        ((TextView) deleteCheck.findViewById(R.id.delete_content_show)).setText(R.string.read_chap_error_delete_content);
        final CheckBox deleteSourceCheckBox = (CheckBox) deleteCheck.findViewById(R.id.delete_source_checkbox);
        // Both click paths log "unshow" only when the box goes from unchecked to checked. Here
        // isChecked already holds the new state.
        deleteSourceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteSourceCheckBox.isChecked()) {
                    logCloseEvent("unshow");
                }
            }
        });
        deleteCheck.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box itself, so the old state is tested before flipping
                // it.
                if (!deleteSourceCheckBox.isChecked()) {
                    logCloseEvent("unshow");
                }
                deleteSourceCheckBox.setChecked(!deleteSourceCheckBox.isChecked());
            }
        });
        alert.setListenerResult( new IDefaultFooterListener() {
            @Override
            public void onEvent(int msgWhat, Object obj) {
                // Event 1 is ignored: the preference is kept and nothing is logged.
                if (msgWhat == 1) {
                    return;
                }
                // On confirm, the reader closes, the book's .zycp files are deleted, the flag is
                // cleared so the dialog never returns for this book, and "confirm" is logged.
                if (msgWhat == 11) {
                    finish();
                    File file = new File(PATH.getSerializedEpubBookDir(getBookIdInt()));
                    if (file.isDirectory()) {
                        File[] files = file.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                // Only non-empty names ending in .zycp are selected for deletion.
                                if (!TextUtils.isEmpty(filename) && filename.endsWith(".zycp")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        for (File f : files) {
                            f.delete();
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIdInt());
                    logCloseEvent("confirm");
                } else {
                    // On cancel, the flag is cleared only when the don't-show box is checked.
                    if (deleteSourceCheckBox.isChecked()) {
                        TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIdInt());
                    }
                    logCloseEvent("cancel");
                }

            }
        });
        alert.showDialogSingle(getActivity(), deleteCheck, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false,
                true);
    }

    /**
     * No event is sent when there is no book item to name it.
     */
    private void logCloseEvent(String clickType) {
        if (book == null || book.getBookItem() == null){
            return;
        }
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", book.getBookItem().mName);
        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
        map.put("cli_res_type", clickType);
        BEvent.clickEvent(map, true, null);
    }


    /**
     * The caller's array is stored itself, not copied, so later writes by the caller show through.
     */
    public void setPageMargins(int[] pageMargins) {
        this.pageMargins = pageMargins;
    }

    public void resetPosition() {
        if (book != null) book.setReadOffset(0f, 0f);
    }

    /**
     * Books with no item, fine books, books with mBookOverStatus 1 or with id 0 count as invalid.
     */
    private boolean isInvalidBook() {
        return book == null || book.getBookItem() == null || book.isFineBook() || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0;
    }


    /** 通过反射设置按键背光亮度 */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * Returns true immediately when the field is already cached, so repeated calls cost
         * nothing.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Reflection errors are logged
         * and the brightness is left as it was.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(layoutParams, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

}
