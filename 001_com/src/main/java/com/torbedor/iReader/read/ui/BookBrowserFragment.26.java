package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.cloud3.vo.NoteBookCallback;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.voice.entity.Relation;
import app.readorder.ReadOrderManager;
import cloud.dalvetec.CloudSyncManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public String bookId = "";
    public LayoutCore layoutCore;
    public String bookPath2;

    public BaseBook book;
    private boolean batchOrderPending;
    public boolean mFlagB;
    private BookSyncData mCloudBookInfo;
    public static boolean sFlagA;
    public static boolean sFlagC;
    public ConfigChanger configChanger;

    private boolean isPaused;

    private Activity_BookBrowser_TXT txtActivity;

    public BookView bookView;

    private String pageKey;

    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean hasData, ArrayList<Integer> chapterIds) {
            // The fragment is held weakly so a pending chapter-id load does not keep it alive. The
            // callback does nothing once the fragment or its layout is gone.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            // The config is reapplied and the page refreshed only when the current chapter is
            // among the loaded ids. chapterIds is read without a null check, so callers pass a
            // list.
            if (chapterIds.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    public void showVipBuyDialog(final boolean isSvip, final int buyType, final int buyMask) {
        // Dialog work is posted to the UI thread, so this method may be called from any thread.
        // The activity must be an ActivityBase.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
                ViewGroup contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(contentView);
                TextView tip = (TextView) contentView.findViewById(R.id.alert_vip_buy);
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object object) {
                        switch (which) {
                            // 12 is the cancel button. A cancel click is logged only for the svip
                            // variant.
                            case 12:
                                if (isSvip) {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = mPresenter.getBookName();
                                    data.page_key = mPresenter.getBookId();
                                    data.cli_res_type = "cancel";
                                    data.block_type = "window";
                                    data.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(data);
                                }
                                break;
                            case 11:
                                // Only the bits of buyType that are also set in buyMask go to the
                                // fee page.
                                buyChapters(buyType & buyMask);

                                if (!isSvip) {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = mPresenter.getBookName();
                                    data.page_key = mPresenter.getBookId();
                                    data.cli_res_type = "buy";
                                    data.block_type = "window";
                                    data.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(data);
                                } else {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = mPresenter.getBookName();
                                    data.page_key = mPresenter.getBookId();
                                    data.cli_res_type = "buy";
                                    data.block_type = "window";
                                    data.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(data);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                tip.setText(getString(isSvip ? R.string.super_vip_buy_tip : R.string.vip_buy_tip));

                controller.showDialog(getActivity(), contentView, getString(isSvip ? R.string.super_vip_buy_title : R.string.vip_buy_title), getString(R.string.cancel), getString(R.string.vip_buy_yes), true);
                // The exposure event is sent after showDialog, once for each display, with the
                // block name matching the vip or svip variant.
                if (!isSvip) {
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_name = mPresenter.getBookName();
                    data.page_key = mPresenter.getBookId();
                    data.cli_res_type = "expose";
                    data.block_type = "window";
                    data.block_name = "vip购买书籍弹窗";
                    Util.showEvent(data);
                } else {
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_name = mPresenter.getBookName();
                    data.page_key = mPresenter.getBookId();
                    data.cli_res_type = "expose";
                    data.block_type = "window";
                    data.block_name = "svip购买书籍弹窗";
                    Util.showEvent(data);
                }
            }
        });
    }

    /**
     * 购买章节
     *
     * @param buyType
     */
    public void buyChapters(int buyType) {
        openFeePage(buyType,false);
    }

    boolean flagN = false;

    public void openFeePage(int buyType,boolean isDownload) {
        // With no network, only a toast is shown. No page opens and no state changes.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        //找出 没购买章节的cid
        int bookId = layoutCore.getBookProperty().getBookId();

        /**
         * 普通书籍
         */
        String feeUrl = "";
        if (!isSpecialBookType()) {
            // Converts the 0-based local chapter of the current position to the index the scan
            // starts from, so the current chapter itself is never checked.
            int chapIndex = core.getPositionChapIndex(layoutCore.getPosition()) + 1;          //本地的ChapIndex是从0开始的
            String chapPath = PATH.getChapDir();
            File f = new File(chapPath);
            // If the chapter directory is missing, the scan could not tell downloaded chapters
            // from missing ones, so the purchase stops here.
            if (!f.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // Walks forward until the first chapter that the layout reports missing and whose file
            // is also absent from the chapter directory. Missing chapters that already have a
            // file, and chapters that are not missing, are skipped. If nothing qualifies, the loop
            // ends at book.getTotalPages().
            while (book.getTotalPages() > chapIndex) {
                String filePath = PATH.getChapPathName(bookId, chapIndex);
                LOG.I("LOG", "bookID:" + bookId + " chapID:" + chapIndex);
                if (layoutCore.isMissingChap(chapIndex)) {
                    File cidfile = new File(filePath);
                    if (cidfile.exists()) {
                        chapIndex++;
                        continue;
                    }
                    break;
                }
                chapIndex++;
            }
            // cid is one past the scan result. For example, if the current chapter is 4, the scan
            // starts at 5; if 5 and 6 are present and 7 is missing with no file, cid is 8. If no
            // chapter qualifies and the total is 20, cid is 21.
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + (chapIndex + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + buyType;
        }
        /**
         * 特殊书籍
         */
        else {
            // Special book types skip the scan and send the chapter after the current one
            // directly. Only this branch marks a batch order as pending.
            int chapIndex = book.getCurrentChapterIndex() + 1;
            batchOrderPending = true;
            String pk = "client_bkOrder";
            // A download request is sent with a different pk so the order page can tell it apart
            // from a plain purchase.
            if (isDownload)
                pk = "client_downchapter";
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookId + "&cid=" + chapIndex + "&pk=" + pk + "&pca=ReadMenu&vBuy=" + buyType;
        }
        // The reorder listener is registered before the fee page starts, so callbacks from that
        // page find it in place. The result comes back under request code 4096.
        BookCityWindowManager.getInstance().setReOrderListener(jsBridgeCallback);
        intent.putExtra("feeUrl", feeUrl);
        this.startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "reading");
        params.put("page_key", pageKey);
        params.put("cli_res_type", "buy");
        BEvent.clickEvent(params, true, null);
    }

    private void fetchCloudReadRecord() {
        CloudSyncManager.getInstance().restoreLayout(layoutCore, book.getBookItem().mID, new NoteBookCallback() {

            @Override
            public void onResult(ArrayList list) {

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (highLighter != null && book != null) {
                            highLighter.setBookMarks(book.getBookmarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });

                // The bookmark refresh above is posted whatever the result is. Only a non-empty
                // list replaces the stored record, reopens the prompt and sends message 2006.
                int count = list == null ? 0 : list.size();
                if (layoutCore == null || book == null)
                    return;
                if (count > 0) {
                    mCloudBookInfo = (BookSyncData) list.get(0);
                    isCloudReadPending = false;
                    if (getHandler() != null)
                        getHandler().sendEmptyMessage(2006);
                }
            }

            @Override
            public void onError(int error) {

            }
        });
    }

    private boolean isCloudReadPending; // 云同步阅读进度提示待处理
    private boolean isSyncDialogShown; // 云同步阅读进度提示打开中

    private void showCloudProgressDialog() {
        if (layoutCore == null || mCloudBookInfo == null)
            return;
        if (isCloudReadPending)
            return;// 不显示弹框。
        if (this.isSpecialBookType() && !this.immersive) {
            return;
        }
        // The flag is set before the remaining checks. Any later early return still counts as
        // handled, so one fetched record gives at most one chance at the prompt.
        // fetchCloudReadRecord clears the flag again when a new record arrives.
        isCloudReadPending = true;
        if (layoutCore.isTempChapterPosition(mCloudBookInfo.bookId)) {
            return;
        }
        if (StringUtil.isEmpty(mCloudBookInfo.bookId)
                || StringUtil.isEmpty(layoutCore.getPosition())) {
            return;
        }
        // If the cloud position falls on the page already shown, there is nothing to jump to.
        if (layoutCore.isPositionInCurPage(mCloudBookInfo.bookId)) {
            return;
        }
        // The bookId field holds a reading position here. The prompt goes on only when
        // comparePosition reports the local position as before the cloud one. Equal or later
        // positions return.
        if (core.comparePosition(layoutCore.getPosition(), mCloudBookInfo.bookId) >= 0) {
            return;
        }
        // The prompt is kept back while TTS is playing or the activity is finishing.
        if ((ttsController != null && ttsController.getStatus() == TTSStatus.Play) || isFinishing()) {
            return;
        }
        View contentParentView = (View) contentFrame.getParent();
        View decorView = getActivity().getWindow().getDecorView();
        int decorViewChildCount = 1;
        if (decorView != null) {
            if (decorView instanceof ViewGroup)
                decorViewChildCount = ((ViewGroup) decorView).getChildCount();
        }
        int contentParentViewChildCount = 1;
        if (contentParentView != null) {
            if (contentParentView instanceof ViewGroup)
                contentParentViewChildCount = ((ViewGroup) contentParentView).getChildCount();
        }
        if (contentParentViewChildCount > 1
                || (mControl != null && mControl.hasShowWindow())) {//判断是否显示别的dialog
            return;
        }
        if (mCloudBookInfo == null)
            return;
        int style;
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
            style = R.string.cloud_load_book_sys_night;
        else
            style = R.string.cloud_load_book_sys;

        String dateStr = Util.compareToday(mCloudBookInfo.readTime,
                System.currentTimeMillis()) ? getString(R.string.today) : Util
                .getyyyy_MM_dd(mCloudBookInfo.readTime);

        if (StringUtil.isEmpty(mCloudBookInfo.bookId)) {
            return;
        }

        isSyncDialogShown = true;
        String title = layoutCore.getChapterNameByPosition(mCloudBookInfo.bookId);
        LOG.I("LOG", "rsp.mReadpostion:" + mCloudBookInfo.bookId + " chapName:" + title);
        if (StringUtil.isEmpty(title)) {
            title = APP.getString(R.string.chap_name_none);
        }
        Spanned message = Html.fromHtml(String.format(getString(style),
                dateStr, Util.getHH_mm(mCloudBookInfo.readTime),
                StringUtil.isEmpty(mCloudBookInfo.bookAuthor) ? getString(R.string.device_none) : mCloudBookInfo.bookAuthor,
                title));

        txtActivity.getAlertDialogController().setListenerResult(
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object param1) {
                        // Event 1 returns at once, so the selection, menu and stored record stay
                        // as they are. Event 11 jumps to the cloud position. Every other event, 11
                        // included, falls through to the cleanup below.
                        switch (eventId) {

                            case 1:
                                return;

                            case 11:
                                if (layoutCore != null && mCloudBookInfo != null)
                                    layoutCore.onGotoPosition(mCloudBookInfo.bookId);
                                break;
                            default:
                        }
                        clearSelection();
                        if (mControl != null) {
                            mControl.dissmiss(900000003);
                        }
                        // Clearing the record makes the early check at the top return, so the same
                        // record is not offered again.
                        mCloudBookInfo = null;
                    }
                });
        ViewGroup view = DefaultView.getDefaultContent("", new SpannableStringBuilder(message));
        txtActivity.getAlertDialogController().showDialog(
                getActivity(),
                view,
                APP.getString(R.string.syc_read_progress), false, false);
    }

    private void hideMenu(int menuId) {
        // The menu is dismissed first, and then the back-press handler is notified.
        mControl.dissmiss(menuId);
        if (mBackPressHandler != null)
            mBackPressHandler.handle();
    }

    private GuideUI mGuideUI;

    private void showGuide(String key) {
        // The guide shows only when GuideUtil reports that "guideOld19" still needs showing. The
        // key argument is not used.
        if (!GuideUtil.needShowGuide("guideOld19", 1001))
            return;

        if (mGuideUI == null)
            mGuideUI = new GuideUI();

        mGuideUI.postShow(getActivity(), contentFrame, "guideOld19");
    }

    private boolean confirmExitIfCached() {
        String key;
        BookItem item = null;
        if (book != null) {
            item = book.getBookItem();
        }
        if (item == null) {
            // Without a book item, the fragment's hash code stands in as the download key and "0"
            // as the book id.
            key = String.valueOf(this.hashCode());
        } else {
            key = item.mFile;
        }
        String bookId = item == null ? "0" : "" + item.mBookID;
        final String chapPackKey = SerializedEpubHelper.getChapPackTaskKey1(bookId);
        boolean needAlertDialog;
        // Special book types track their pending work in the read-order task list. Other books use
        // the ebk download manager under the file key.
        if (this.isSpecialBookType()) {
            needAlertDialog = ReadOrderManager.getInstance().hasTask(chapPackKey);
        } else {
            needAlertDialog = EbkDownloadManager.getInstance().isDownloading(key);
        }

        if (needAlertDialog) {

            final String cacheKey = key;
            APP.showDialog(getString(R.string.exit_reading),
                    APP.getString(R.string.chap_download_cache_tip),
                    R.array.chap_cache_download, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventId, Object params) {
                            switch (eventId) {
                                case 1: {

                                }
                                break;
                                // 12 cancels the running task before exiting. 1 leaves reading
                                // open and the download going.
                                case 12: {
                                    if (isSpecialBookType()) {
                                        ReadOrderManager.getInstance().cancelTask(chapPackKey);
                                    } else {
                                        EbkDownloadManager.getInstance().cancelDownload(cacheKey);
                                    }
                                    exitReading();
                                }
                                break;
                                default:
                            }
                        }
                    }, null);
            // true means a confirmation dialog is showing, so the caller should not exit yet.
            return true;
        }
        return false;
    }

    private TtsController ttsController;
    private Relation relation;
    private ReadDuration taskManager;

    private FrameLayout contentFrame;

    private BackPressHandler mBackPressHandler;

    private boolean immersive;

    private CommonWindow commonWindow;

    private AbsWindow autoScrollWindow;
    private WindowWebView mWebWindow;
    private AbsWindow mWindow;
    private AbsWindow leftWindow;

    private HighLighter highLighter;

    private boolean flagI;
    private IReadWidget readWidget;
    private boolean immersiveSwitch;

    /**
     * 创建并加入承载网页的弹窗，先隐藏，加载完成后由动画回调显示
     */
    public void showCommonWindow(String url) {
        commonWindow = new CommonWindow(getActivity());
        // The window is created hidden. The animation listener shows it once the page has loaded.
        commonWindow.setSize(3);
        commonWindow.setAnimationListener(bookCityCallback);
        commonWindow.setIClickCloseIconListener(new CloseIconListener() {
            @Override
            public void onCloseClick() {
                // The close icon removes the window from slot 4, the same slot it is added to
                // below.
                BookCityWindowManager.getInstance().removeWindow(4, commonWindow);
            }
        });
        mWebWindow = commonWindow.getWebView();
        mWebWindow.setmIWbViewProgListener(webTitleCallback);
        mWebWindow.loadUrl(url);
        BookCityWindowManager.getInstance().setStringListener(jsInvokeCallback);
        // -1 is MATCH_PARENT in both directions, so the window covers the whole content area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        commonWindow.setVisibility(View.GONE);
        getActivity().addContentView(commonWindow, params);
        BookCityWindowManager.getInstance().addWindow(4, commonWindow);
    }

    private void removeCommonWindow() {
        if (commonWindow != null) {
            // The window is detached only if it is still attached to a parent. Clearing the string
            // listener stops web-page calls from reaching a removed window.
            ViewGroup parent = (ViewGroup) commonWindow.getParent();
            if (parent != null) {
                parent.removeView(commonWindow);
            }
        }
        commonWindow = null;
        mWebWindow = null;
        BookCityWindowManager.getInstance().setStringListener(null);
    }

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";
    }

    class CancelListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object arg0) {
            // arg0 is the task key string passed when the progress dialog was shown. Cancelling
            // also stops auto-scroll and tells the layout that the chapter download did not
            // finish.
            ChapDownloadManager.getInstance().removeTask((String) arg0);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }


    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            // While a window or highlight view is showing, volume keys return false so they are
            // not consumed here. All other keys always go to the layout core.
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (arg1) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;

                    default:
                        break;
                }
            }

            // 按键转换
            int key = Util.getJNIKeyEventCode(arg2);
            int action = Util.getJNIKeyEventAction(arg2);
            // The layout core's return value decides whether the key event counts as handled.
            return layoutCore.onKey(key, action);
        }
    }
}
