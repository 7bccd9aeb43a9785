package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import app.talrerio.VoteHelper;
import cloud.dalvetec.CloudSyncManager;
import app.idea.cache.IdeaNumTable;
import app.idea.cache.ServerIdeaTable;
import app.report.openbook.OpenBookUploader;
import app.report.openbook.ReportFileChecker;
import app.readorder.DrmTokenTask;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.CatalogCache;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import java.lang.reflect.Field;

/**
 * Exits go through getCurrentChapterIndex(). A failed open is recorded by
 * setOpenFailResultWithMessage(), which sets hasOpenFailed and changes the result that exit sends
 * back.
 */
public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public static boolean sFlagA = false;

    private AdController adController2;
    public boolean mFlagB = false;
    private boolean mFlagO;
    private boolean mNeedRefresh;
    private boolean isExiting;
    private boolean hasOpenFailed = false;

    private TtsController ttsController;
    private BackPressHandler mBackPressHandler;

    private ChapterLinkHandler linkHandler;
    private HighLighter highLighter;

    private CatalogCache mCatalogCache = new CatalogCache();
    public BookRecCard chapterRecord;
    private BookBrowserAudioLayout audioLayout;
    private ValueAnimator mAnimator;
    private String pageKey;

    private Activity_BookBrowser_TXT txtActivity;
    public BaseBook book;
    private IReadWidget readWidget;
    private ReadDuration taskManager;

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;


    private boolean isPaused = false;
    private boolean isBookOpened = false;

    private boolean isPaused2 = false;

    private boolean isChapterLoadCancelled = false;

    private boolean isBookOpening;

    public String bookPath2;

    private Time mTime = new Time();

    boolean mStateChanged = false;

    /**
     * Despite its name, this closes the book and finishes the activity. Any exception in the main
     * block is only logged, and the cleanup after the try still runs.
     */
    public void getCurrentChapterIndex() {


        APP.clearBookStatus();
        try {

            ArrayMap<String, String> map = new ArrayMap<>();
            String bookIdText = String.valueOf(book.getBookItem().mBookID);
            // For resource type 1, "bid" carries mResourceId and "cid" carries mBookID. Otherwise
            // "bid" is mBookID and "cid" is the chapter index at the current layout position.
            if (book.getBookItem().mResourceType == 1) {
                map.put("bid", String.valueOf(book.getBookItem().mResourceId));
                map.put("cid", bookIdText);
            } else {
                map.put("bid", bookIdText);
                map.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
            }
            BEvent.event("bk01", map);

            if (ExperienceOpenBookManager.getInstance().isBookOpened()) {
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isPaused2);
            }
            mFlagB = false;
            isExiting = false;


            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            // This stays true unless a book is still opening. While it is true, the similarity
            // float is never requested.
            boolean hasNextChapter = true;
            if (book != null) {
                if (isBookOpening) {
                    hasNextChapter = book.hasNextChapter();
                }
                // The read offset is reset and any pending open is cancelled before the
                // highlighter is recycled and the layout core is closed.
                book.setReadOffset(0, 0);
                layoutCore.cancelOpen();
                // Chapter ads are stopped and then started again, in that order.
                if (book instanceof ChapterPatchBook) {
                    ((ChapterPatchBook) book).stopChapterAdv();
                    ((ChapterPatchBook) book).startChapterAdv();
                }

            }
            if (highLighter != null) {
                highLighter.recycle();
            }
            if (layoutCore != null) {
                layoutCore.close();
            }
            // This is the normal exit, taken when neither mFlagO nor a failed open is set. It
            // always returns result 4.
            if (!mFlagO && !hasOpenFailed) {
                Intent intent = new Intent();
                intent.putExtra("isOverStatus", isInvalidBook());
                if (getBookIdInt() > 0 && isInvalidBook()) {
                    intent.putExtra("isShowSimilarityFloat", !hasNextChapter);
                    intent.putExtra("bookId", getBookIdInt());
                    intent.putExtra("bookName", getBookName2());
                }
                // The same result is set on the fragment and on the hosting activity.
                setResult(4, intent);
                getActivity().setResult(4, intent);
                mFlagO = false;
            } else if (getBookIdInt() > 0 && !hasNextChapter && isInvalidBook()) {
                Intent intent = new Intent();
                intent.putExtra("isShowSimilarityFloat", true);
                intent.putExtra("bookId", getBookIdInt());
                intent.putExtra("bookName", getBookName2());
                setResult(20, intent);
                getActivity().setResult(20, intent);
            }


            BookItem bookItem = book.getBookItem();
            // Brand and model are joined with no separator. For example, brand "X" and model "Y1"
            // give "XY1".
            CloudSyncManager.getInstance().backupBook(bookItem.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);

            EbkDownloadManager.getInstance().cancelDownload(bookItem.mFile);


            if (mBackPressHandler != null) {
                mBackPressHandler.dismiss();
            }


            if (APP.mBookShelfHandler != null) {
                ShelfBookInfo b = new ShelfBookInfo();
                b.count = bookItem.mResourceType;
                b.url = bookItem.mFile;
                b.title = bookItem.mCoverPath;
                b.index = bookItem.mType;
                b.path = bookItem.mName;
                b.type = bookItem.mBookID;
                b.isHidden = DBAdapter.isFolderTypeBookShelf(bookItem.mClass);

                // The shelf handler receives the book item's fields in the pairing assigned above,
                // under message code 1111115.
                Message m = Message.obtain();
                m.what = 1111115;
                m.obj = b;

                APP.mBookShelfHandler.sendMessage(m);
            }
            if (readWidget != null) {
                readWidget.finish();
            }
        } catch (Exception e) {
            LOG.I("LOG", "===iReader Browser exitReader sava book===");
        }


        // These run even when the block above threw.
        VoteHelper.uploadPendingVotes();
        SerializedEpubHelper.cancelChapPackTasks(getBookIdInt());
        DrmTokenTask.clearLocks();

        getActivity().finish();
        // Passing 0 means no enter animation; only the read-out animation plays.
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    class ReaderKeyListener implements View.OnKeyListener {

        ReaderKeyListener() {
            // Boolean.FALSE unboxes to false, so this print never runs.
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {


            // While a window or the highlight view is showing, the volume keys are not consumed
            // and are left to default handling. All other keys go to the layout core.
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP://音量键
                        return false;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }

            }

            // Android key code and action are translated before they reach the layout core.
            int keyCodeJni = Util.getJNIKeyEventCode(event);
            int keyActionJni = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCodeJni, keyActionJni);
        }
    }

    class CallbackKeys {

        static final String CALLBACK_KEY = "callback";
        static final String LOCATION_KEY = "location";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";

        CallbackKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * The field is looked up by reflection once and cached in a static. Later calls return
         * true without another lookup. On failure it stays null, so setButtonBrightness() does
         * nothing.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null)
                return true;
            try {
                Class<?> layoutParamsClass = Class
                        .forName("android.view.WindowManager$LayoutParams");
                // getField finds public fields only.
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float val) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, val);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    private void setOpenFailCode(int err) {
        setOpenFailResult(err, null);
    }

    private void setOpenFailResult(int err, String message) {
        setOpenFailResultWithMessage(err, message, "");
    }

    /**
     * The result code is 0 when mFlagO is set and 4 otherwise. The code and message are kept in
     * mCatalogCache, and hasOpenFailed makes exit skip its normal result.
     */
    private void setOpenFailResultWithMessage(int err, String message, String pathForReport) {
        int resultCode = 4;
        if (mFlagO) {
            resultCode = 0;
        }
        Intent intentErr = new Intent();
        intentErr.putExtra("OpenFailCode", err);
        intentErr.putExtra("OpenFailMessage", message);
        setResult(resultCode, intentErr);
        mCatalogCache.failCode = err;
        mCatalogCache.failMessage = message;
        hasOpenFailed = true;
        openReadBook(pathForReport);
    }

    private void openReadBook(String errorPath) {
        // A fail code of 0 means nothing was recorded, so nothing is shown or reported.
        if (mCatalogCache == null || mCatalogCache.failCode == 0) {
            return;
        }
        String message = mCatalogCache.failMessage;
        // 仅这两类失败按网络状态提示并上报
        boolean needReport = false;
        // Codes 1 and 9 take their message from the network state and may be reported. Most other
        // codes replace the caller's message with a fixed string.
        switch (mCatalogCache.failCode) {
            case 1:
            case 9:
                needReport = true;
                break;
            case 2:
            case 3:
                message = getString(R.string.tip_openbook_fail);
                break;
            case 4:
                message = getString(R.string.tip_openbook_fail_nosupport);
                break;
            case 6:
                message = getString(R.string.tip_openbook_fail_drm_net_invalid);
                break;
            case 20707:
                message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                break;
            case 7:
                message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                break;
            case 8:
                message = getString(R.string.tip_openbook_fail_drm_invalid);
                break;
            case 10:
                message = getString(R.string.tip_net_error);
                break;
            // For 20704, a non-empty caller message is kept.
            case 20704:
                if (TextUtils.isEmpty(message))
                    message = getString(R.string.tip_openbook_fail_drm_expired);
                break;
            // For 20706, the caller's message is kept as given. If it is null or empty, no toast
            // is shown.
            case 20706:
                break;
            default:

                // A special book type that is still opening gets the chapter-accept message.
                if (isSpecialBookType()) {
                    if (isBookOpening) {
                        message = getString(R.string.chapter_accept_fail);
                    } else {
                        message = getString(R.string.tip_openbook_fail);
                    }
                } else {
                    message = getString(R.string.tip_openbook_fail);
                }
                break;

        }

        if (needReport) {
            // When getNetType() returns -1, the refresh error tip is shown instead of the generic
            // failure tip.
            if (Device.getNetType() == -1) {
                message = getString(R.string.refresh_tip_error);
            } else {
                message = getString(R.string.tip_openbook_fail);
            }
            // Reporting is skipped when chapter loading was cancelled or the file is not
            // reportable.
            if (!isChapterLoadCancelled && ReportFileChecker.isReportableFile(bookPath2)) {
                ZLError error;
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", getBookIdString());
                params.put("bookPath", bookPath2);
                if (isSpecialBookType()) {
                    error = layoutCore.getLastError();
                    params.put("serialized_epub_mark", String.valueOf(1));

                    // The chapter index is reported 1-based, so index 0 is sent as "1".
                    params.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
                } else {
                    error = layoutCore.getOpenError();
                }
                if (error != null) {
                    if (error.code > 0) {
                        // Error 408 flags the book item for re-download and sends no report.
                        if (error.code == 408) {// 文件丢失需重新下载
                            APP.setReDownloadBookItem(book.getBookItem());
                        } else {
                            params.put("scene_reason_code", String.valueOf(error.code));
                            String errorcodeMsg = error.toString();

                            if (isSpecialBookType()) {
                                // Special types report both the last error and the open error.
                                errorcodeMsg = "getLastError=" + errorcodeMsg + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
                            }
                            params.put("error_msg", (errorPath == null ? "" : errorPath) + errorcodeMsg);
                            // Fail code 1 maps to reason "6" and fail code 9 to "7".
                            params.put("scene_reason", mCatalogCache.failCode == 1 ? "6" : "7");
                            params.put("isOpenBook", isBookOpening ? "0" : "1");

                            // Failures during opening go to the open-book uploader. Later ones go
                            // through ReportManager.
                            if (isBookOpening) {
                                OpenBookUploader.getInstance().upload(params);
                            } else {
                                ReportManager.report(ReportField.OPEN_BOOK, params);
                            }
                        }
                    }
                }
            }
        }

        // This event is logged for every non-zero fail code, reported or not.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("reason", String.valueOf(mCatalogCache.failCode));
        params.put("bookid", pageKey);
        params.put("bookname", bookPath2);
        BEvent.event("open_error", params);

        if (!TextUtils.isEmpty(message)) {
            APP.showToast(message);
        }
    }

    /**
     * 添加到书架弹窗
     */
    private void showAddShelfDialog() {
        String addShelfMessage = APP.getString(R.string.wether_add_shelf);
        if (readWidget != null && readWidget.isHaveReadingPendant()) {
            addShelfMessage = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), addShelfMessage, new IDefaultFooterListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onEvent(int eventType, Object data) {
                // Event 1 acts only for a special book type that has finished opening; otherwise
                // it is ignored.
                if (eventType == 1) {
                    if (!isSpecialBookType() || isBookOpening) {
                        return;
                    }
                }
                BookItem bookItem = null;
                switch (eventType) {
                    // Events 1, 12 and 13 delete the book and its idea records before exiting. The
                    // exit page is shown only in portrait and when a save prompt is allowed.
                    case 1:
                    case 12:
                    case 13:
                        if (book != null) {
                            bookItem = book.getBookItem();
                        }

                        // bookItem is null when book is null.
                        BaseBook.deleteBook2(bookItem);
                        if (bookItem != null) {
                            ServerIdeaTable.getInstance().deleteByBook(bookItem.mBookID);
                            IdeaNumTable.getInstance().deleteByBook(bookItem.mBookID);
                        }

                        if (txtActivity != null && txtActivity.isScreenPortrait() && canShowSavePrompt()) {
                            loadExitPage();
                        } else {
                            getCurrentChapterIndex();
                        }
                        break;
                    // Event 11 keeps the book, logs the click and exits directly.
                    case 11: {

                        //加入书架

                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        params.put("cli_res_type", "confirm");
                        params.put("block_type", "window");
                        params.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(params, true, null);

                        getCurrentChapterIndex();
                        break;
                    }
                }
            }
        }, null);
        // The ad controller is paused 200 ms after the dialog is requested.
        getHandler().postDelayed(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (adController2 != null) {
                    adController2.pause();
                }
            }
        }, 200);
    }

}
