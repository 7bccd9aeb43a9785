package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.online.OnlineBookChecker;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import app.report.openbook.OpenBookUploader;
import knowledge.KnowledgeManager;
import observer.Observable2;
import observer.Observer2;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Fragment that shows a book for reading.
public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements
        JNIChapterGraphKeywordCallback, JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean sTtsActive;
    public static boolean sTtsPackReady;
    private int currentChapter = -1;
    private Time mTime = new Time();
    public LayoutCore layoutCore;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent upEvent = null;
    private boolean autoCreateCatalog;
    private boolean isIdeaListShown;
    private boolean isAuthorNote = true;
    private GestureDetector mGestureDetector;
    private boolean isFirstLayout = true;
    boolean checking_overlay = false;
    private BackPressHandler mBackPressHandler;
    private ZYDialog mConfirmDialog;
    public String bookPath;
    public String bookId = "";
    public BookView bookView;
    public BaseBook book;
    private AnnotationHelper adHelper;
    private ChapSerialBookManager mChapSerialBook;
    private TtsController tts;
    private boolean isColorPanelOpen = false;
    private JNINavigationCallback navigationCallback;
    private ViewHighLight mHighLightView;
    private int drmChapterId;

    private boolean isCloudReadPending;
    public BookRecCard chapterRecord;
    private boolean isSyncDialogShown;
    private IdeaEditDialog ideaDialog;

    private boolean isExiting;
    private AdController mAdController;

    private String mExtraParams;
    private String pageKey;
    private boolean mInited;
    private CountDownTimer mRestTimer;
    public boolean mOrderChanged;
    private IAdView mAdView;
    private boolean mAdAdded;
    private String drmErrorRemark;
    private DictPlugin mDictPlugin;
    private Activity_BookBrowser_TXT txtActivity;
    private ReadDuration taskManager;
    private ReadDuration mListenDuration;
    private ValueAnimator mAnimator;
    private int mScrollOffset;
    private float mScale;
    private boolean isSelecting;
    private boolean isReadEnd;
    private Rect mContentRect;
    private int mPendingChapter = -1;
    private boolean mNeedPatchReload = false;

    private static class ReadHolder extends IdeaItemHolder {
        public TextView mTipView;

        private ReadHolder() {
            super(null);
        }
    }

    private boolean mNeedRestoreView, isBookOpening, addedToShelf, isDownloading;
    private ReadMenu_Bar readMenuBar;

    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment readerFragment) {
            fragmentRef = new WeakReference<>(readerFragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean result, ArrayList<Integer> chapterIds) {
            // The weak reference keeps this callback from holding the fragment alive. Results that
            // arrive after the fragment or its layoutCore is gone are dropped.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            // The config is applied again only when the chapter now shown is among the loaded IDs.
            if (chapterIds.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    class CancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            // The progress object must be the String key of the download task. Any other type
            // throws ClassCastException here.
            ChapDownloadManager.getInstance().cancelDownloadTask((String) object);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class CancelListener2 implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness by reflection, where the field exists.
     */
    static class ButtonBrightness {
        private static Field sField;

        /**
         * A found Field is cached for later calls. After a failed lookup sField stays null, so
         * each call tries the lookup again.
         */
        static boolean isSupported() {
            if (sField != null) {
                return true;
            }
            try {
                sField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        static void set(WindowManager.LayoutParams params, float brightness) {
            // Does nothing unless isSupported() has already found the field.
            if (sField == null) {
                return;
            }
            try {
                sField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    private IAdView createAdView(AdProxy proxy, String position, ViewGroup container) {
        // Returns null when the ad switch is off for this position or the proxy gives no view. In
        // both cases nothing is added to the layout.
        if (!AdUtil.isSwitchAd(proxy, position)) {
            return null;
        }
        IAdView adView = proxy.getAdView(position, getActivity(), getHandler());
        if (adView != null) {
            adView.initAdManager();
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. This position is added full size to the
            // container's parent, not to the container.
            if ("READ_CPT_TOP".equals(position)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                View view = (View) adView;
                view.setId(com.vellelor.xincao.likan.R.id.id_ad_type_chapter_start);
                ((ViewGroup) container.getParent()).addView(view, params);
            } else if ("READ_TEXT".equals(position)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                View view = (View) adView;
                view.setId(com.vellelor.xincao.likan.R.id.id_ad_type_word_link);
                ((ViewGroup) container.getRootView()).addView(view, params);
            } else if ("READ_END".equals(position)) {
                // This position is added with default params. It changes neither the container's
                // visibility nor mAdAdded.
                View view = (View) adView;
                view.setId(com.vellelor.xincao.likan.R.id.id_ad_type_read_bottom);
                container.addView(view);
            } else {
                // Every other position goes inside the container at full width and wrapped height.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
                if ("PAGES".equals(position)) {
                    ((View) adView).setId(com.vellelor.xincao.likan.R.id.id_ad_type_page);
                } else if (!"READ_CPT_TEXT".equals(position) && !"INSERTCONTENT_TOP".equals(position)
                        && !"INSERTCONTENT_BOTTOM".equals(position)) {
                    // Positions not named in these checks keep the view's default ID.
                    if ("READ_CPT_END".equals(position)) {
                        ((View) adView).setId(com.vellelor.xincao.likan.R.id.id_ad_type_chapter_end);
                    }
                } else {
                    ((View) adView).setId(com.vellelor.xincao.likan.R.id.id_ad_type_paragraph);
                }
                container.addView((View) adView, params);
                // 0 is View.VISIBLE. Only this branch shows the container and sets mAdAdded.
                container.setVisibility(0);
                mAdAdded = true;
            }
        }
        return adView;
    }

    /**
     * True only after a position in the last branch of createAdView has been attached.
     */
    public boolean isAdAdded() {
        return mAdAdded;
    }

    public IAdView getAdView() {
        return mAdView;
    }

    /**
     * Refreshes the cached circle data of the book at most every 12 hours.
     */
    private void fetchCircleRecentCount() {
        long lastUpdateTime = SPHelper.getInstance().getLong("circle_update_time" + book.getBookItem().mBookID, 0L);
        long now = System.currentTimeMillis();
        // 43200000 ms is 12 hours (12 × 60 × 60 × 1000). The request is skipped until that much
        // time has passed since the stored time, which starts at 0 for a new book.
        if (now - lastUpdateTime > 43200000L) {
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
                    // Only event type 5 with a non-null body is handled. The time is saved before
                    // the body is parsed, so a body that fails to parse still blocks another
                    // request for 12 hours.
                    if (eventType != 0 && eventType == 5 && data != null) {
                        // Saves the time taken before the request was sent, not the time the reply
                        // arrived.
                        SPHelper.getInstance().setLong("circle_update_time" + book.getBookItem().mBookID, now);
                        String response = (String) data;
                        try {
                            JSONObject object = new JSONObject(response);
                            int recentCount = object.optInt("recentCount");
                            SPHelper.getInstance()
                                    .setInt("circle_recent_count" + book.getBookItem().mBookID, recentCount);
                            // Only an Ebk3Book updates the chapter-end text. That key has no book
                            // ID in it, so the last fetched book's value replaces any earlier one.
                            if (book != null && book instanceof Ebk3Book) {
                                JSONArray array = object.optJSONArray("chapterDiscussion");
                                if (array != null && array.length() > 0) {
                                    // Only the first discussion entry is used. An empty or missing
                                    // array clears the stored text to null.
                                    JSONObject first = (JSONObject) array.get(0);
                                    if (first != null) {
                                        String text = first.optString("text");
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", text);
                                    } else {
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                    }
                                } else {
                                    SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            });
            channel.getUrlString(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable while building the views ends the activity, so the reader never shows a
        // half-built view.
        try {
            initBookView();
            initHighLighter();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        isIdeaListShown = false;
        syncAutoOrderState();
        initDictPlugin();

        // Runs before anything reads book. When it returns true, the rest of the resume work is
        // skipped.
        if (checkSdcardAndExit()) {
            return;
        }
        if (OnlineBookChecker.getInstance().needsOnlineCheck()) {
            isExiting = false;
            // The book is deleted and the fragment finished before the online state is refreshed.
            if (!OnlineBookChecker.getInstance().isOnlineAvailable()) {
                BaseBook.deleteBook(book.getBookItem());
                finish();
                OnlineBookChecker.getInstance().refreshOnlineState();
                return;
            }
        }
        if (FeeManager.getInstance().isAutoOrderPending()) {
            mOrderChanged = true;
            if (FeeManager.getInstance().isAutoOrderActive() && book.getBookItem() != null) {
                book.getBookItem().mAutoOrder = 1;
            }
            boolean isOK = FeeManager.getInstance().isCurrentReady();
            String file = FeeManager.getInstance().getCurrentTitle();
            // With the color panel open, the current fee file is deleted and the chapter is turned
            // again, not closed.
            if (isColorPanelOpen) {
                FeeManager.getInstance().deleteCurrentFile();
                OpenBookUploader.getInstance().clearLog();
                OpenBookUploader.getInstance().appendLog("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
                turnChapterByTurn(book.getBookItem().mBookID, -9527);
            } else {
                // The book is marked downloaded only for a resource type other than 1, or when its
                // file matches the fee title.
                if (isOK && (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(file))) {
                    book.getBookItem().mDownStatus = 3;
                    book.getBookItem().mDownUrl = FeeManager.getInstance().getCurrentExtra();
                }
                FeeManager.getInstance().resumePendingAutoOrder();
            }

            // When the fee result is ready, the reader closes, unless it is a type 1 resource with
            // a different file or the color panel was open.
            if (isOK) {
                if (book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(file)) {
                    if (mBackPressHandler != null) mBackPressHandler.refresh();
                } else if(!isColorPanelOpen) {
                    finish();
                    return;
                }
            }
            // Cleared on every pass through this branch, so the color-panel path runs once per
            // pending order.
            isColorPanelOpen = false;
        } else if (DownloadManager.getInstance().isSyncing()) {
            isExiting = false;
            // The flag is cleared before finishing so the next resume does not finish again.
            DownloadManager.getInstance().setSyncing(false);
            finish();
            return;
        }

        if (OrderDispatcher.getInstance().getEnabled()) {
            mOrderChanged = true;
            // The flag is used up here, so mOrderChanged is set once for each time it was enabled.
            OrderDispatcher.getInstance().setEnabled(false);
        }


        refreshEyeProtectImage();
        updateSystemBar();

        registerTimeReceiver();

        restoreScreenTimeout();
        bookView.setEnabled(true);
        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
        hideNavigationBar();
        txtActivity.setBrightnessToConfig();

        if (mBackPressHandler != null) mBackPressHandler.refresh();
        if (mBackPressHandler != null && mBackPressHandler.tipView != null) {
            mBackPressHandler.tipView.setEnabled(true);
        }

        // Auto scroll resumes only while that menu window is not showing.
        if (layoutCore != null && mControl != null
                && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }
        // The ad state is updated only while the book view is shifted vertically and no 910038
        // message is queued.
        if (Build.VERSION.SDK_INT >= 14 && mAdController != null && !getHandler().hasMessages(910038) && bookView != null && bookView.getTranslationY() != 0.0F) {
            mAdController.updateState(1);
        }
        // Reading time is tracked only while TTS is not ready. It is paused in onPause and stopped
        // in onStop.
        if (tts == null || !tts.isPlayerReady()) {
            // An empty pageKey falls back to the book ID.
            String id = TextUtils.isEmpty(pageKey) ? String.valueOf(book.getBookItem().mBookID) : pageKey;
            taskManager.setBookId(id).setBookType(bookId).setSrc(book.getBookItem().mBookSrc);
            taskManager.start();
        }


        // The restore runs once, and the pending chapter goes back to -1 after it.
        if (mNeedRestoreView) {
            resumeDrm();
            mNeedRestoreView = false;
            mPendingChapter = -1;
        }
        loadUpdateNotifyState();
        if (ideaDialog != null && ideaDialog.isShowing()) ideaDialog.onResume();
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
        // The static flag is cleared first so the drift bottle opens once. The chapter index is
        // read when the Runnable runs, 1 s later.
        if (ReadFeePresenter.sFeeDialogShown) {
            ReadFeePresenter.sFeeDialogShown = false;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDriftBottle(book.getCurrentChapterIndex());
                }
            }, 1000L);
        }
        KnowledgeManager.getInstance().saveCachedBeans();
        if (mChapSerialBook != null && layoutCore != null) {
            boolean isSuspended = mChapSerialBook.isSuspended();
            boolean isTempChapterCur = layoutCore.isTempChapterCur();
            // The serial book resumes only when it is suspended and a temporary chapter is
            // current.
            if (isSuspended && isTempChapterCur) {
                mChapSerialBook.setSuspended(false);
                mChapSerialBook.reloadChapter();
            }
        }

        if (mNeedPatchReload && layoutCore != null) {
            // The flag is cleared before posting, so one resume posts only one reload.
            mNeedPatchReload = false;
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because layoutCore can be cleared during the 200 ms delay.
                    if (layoutCore != null) {
                        layoutCore.reloadChapterPatchItem(false);
                        scheduleRefreshPage();
                    }
                }
            }, 200L);
        }
    }

    private void startEpubOrderTask(final boolean orderTask, final int chapter) {
        // Runs only for a special book type with a pending order. reset() uses up that pending
        // state.
        if (!isSpecialBookType() || !OrderDispatcher.getInstance().getPending()) {
            return;
        }
        mOrderChanged = true;
        OrderDispatcher.getInstance().reset();
        APP.showProgressDialog(getActivity(), AccountStrings.PROGRESS_MESSAGE, new OrderDispatcher.CancelListener());
        ReadOrderManager.getInstance().startFrontTaskAsync(new Observer2() {
            @Override
            public void update(Observable2 observable, boolean type, Object object) {
                // The progress dialog is hidden on both success and failure.
                APP.hideProgressDialog();
                if (type) {
                    // Once the book has opened, success only refreshes the screen. While it is
                    // still opening, the chapter is either loaded with DRM or reported as failed.
                    if (!isBookOpening) {
                        refreshScreenStatus();
                    } else {
                        if (orderTask && book != null && book.getBookItem() != null) {
                            OpenBookUploader.getInstance().clearLog();
                            OpenBookUploader.getInstance()
                                    .appendLog("chapFee,tryStartSerializedEpubOrderTask,bookId="
                                            + book.getBookItem().mBookID + ",chapter=" + chapter);
                            loadChapterWithDrm(book.getBookItem().mBookID, chapter, true);
                        } else {
                            drmErrorRemark = "tryStartSerializedEpubOrderTask";
                            onChapterDownloadFinished(getBookIdInt(), chapter, false);
                            updateLoadingState(-1);
                        }
                    }
                } else {
                    // On failure auto scroll stops and the chapter load is reported as failed.
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
            }
        });
    }

    private void refreshEyeProtectImage() {
        AbsWindow window = mControl.getMenuWindows();
        if (window != null && window instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on pause and cleared in onResume.
        isIdeaListShown = true;
        dismissReadPopup();
        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
            layoutCore.exitHighlight();
        }

        if (mControl != null) {
            mControl.dissmiss(900000003);
        }
        if (book != null) {
            // The read offset is reset to 0, 0 whenever the reader is paused.
            book.setReadOffset(0.0F, 0.0F);
        }
        unregisterTimeReceiver();

        stopRestReminder();
        if (ExperienceOpenBookManager.getInstance().isBookOpened()) {
            // Closes only a book the manager reports as open. It passes whether the end was
            // reached.
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isReadEnd);
        }
        if (tts != null && tts.isStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }
        taskManager.pause();

        if (ideaDialog != null && ideaDialog.isShowing()) ideaDialog.onPause();
        if (mAnimator != null && mAnimator.isRunning()) mAnimator.cancel();
        KnowledgeManager.getInstance().saveCachedBeans();
    }

    @Override
    public void onStop() {
        super.onStop();
        taskManager.stop(false);
        // A pending finish is carried out only while the confirm dialog is showing. The book is
        // then counted as added to the shelf.
        if (txtActivity != null && txtActivity.mPendingFinish
                && mConfirmDialog != null && mConfirmDialog.isShowing()) {
            txtActivity.mPendingFinish = false;
            addedToShelf = true;
            finish();
        }
    }

    // Brings the book's auto-order flag in line with the stored setting.
    private void syncAutoOrderState() {
        // The flag is left unchanged for a null book or item, or when no auto-order setting is
        // stored for the book.
        if(book!=null){
            BookItem bookItem = book.getBookItem();
            if (bookItem != null
                    && ReadUiManager.getInstance().hasAutoOrderSetting(bookItem.mBookID)) {
                // The flag uses 1 for on and 0 for off.
                int autoOrderState = ReadUiManager. getInstance().isAutoOrderOn(bookItem.mBookID) ? 1:0;
                if(autoOrderState != bookItem.mAutoOrder){
                    bookItem.mAutoOrder = autoOrderState;
                    // The read offset is reset only when the flag actually changes.
                    book.setReadOffset(0.0F, 0.0F);
                }
            }
        }
    }

}
