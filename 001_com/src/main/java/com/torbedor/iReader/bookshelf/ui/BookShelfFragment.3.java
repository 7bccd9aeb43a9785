package com.torbedor.iReader.bookshelf.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.presenter.PresenterManager;
import app.relation.PlayEntryUtils;
import app.readorder.OrderDispatcher;
import app.evnelix.RecVoiceDrawable;
import mine.MineActivityHelper;
import mine.MineUrls;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SplashJumper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchHelper;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.rec.adapter.ShelfRecBookPagerAdapter;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailView;
import com.torbedor.iReader.bookshelf.ui.view.ActionItem;
import com.torbedor.iReader.bookshelf.ui.view.CustomActionProvider;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import com.torbedor.iReader.voice.media.VoicePlayer;
import java.util.Map;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener
{
    private ViewShelfHeadParent shelfHeadParent;
    private View cloudSlideBar;
    private GuideUI guideUi;
    private BookShelfAdapter shelfAdapter;
    private ViewGridBookShelf gridShelf;
    private DigestLayout digestLayout;
    private TextView titleText;
    private ProgressDialogHelper progressDialogHelper;
    public static boolean enabled = true;
    private final static Object LOCK = new Object();
    private ZYToolbar toolbar;
    private TitleBar titleBar;

    private FrameLayout backgroundLayout;
    private FrameLayout contentLayout;    // 包含backgroundLayout和fragment本身布局
    private ViewPager recPager;
    private ShelfRecBookPagerAdapter recPagerAdapter;
    private ReadTimeLayout readTimeLayout;
    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout folderShelfLayout;
    private View headerView;
    private PlayTrendsView playTrendsView;

    protected WindowControl windowControl;
    private boolean isLoading;
    private PlayerEventAdapter voicePlayer;
    private SignController digestManager;
    private String currentFolderId;
    private int mRowCount;
    private int editBarHeight;
    private boolean isAnimating2 = false;
    private boolean isBottomAnimating = false;
    private int delayMillis = 0;
    private boolean firstResume = true;
    private BookDetailView bookDetailDialog = null;
    private Dialog bookDetailDialog2 = null;

    /**
     * These are computed once at class load, so the app context must already exist.
     */
    private static final int SHELF_MARGIN = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int SHELF_SMALL_MARGIN = Util.dipToPixel2(APP.getAppContext(), 5);

    private void updateMenuActionProvider(android.view.MenuItem item, int actionIcon, int actionOp) {
        if (item != null) {
            ActionProvider actionProvider = MenuItemCompat.getActionProvider(item);
            if (actionProvider != null) {
                if (actionProvider instanceof CustomActionProvider) {
                    ((CustomActionProvider) actionProvider).setIconResource(actionIcon);
                }
                if(actionProvider instanceof  ActionItem){
                    ActionItem actionItem = (ActionItem) actionProvider;
                    actionItem.setOnClickListener(mPlusSearchClickListener);
                    // The op is stored in the view tag so the shared click listener can tell items
                    // apart.
                    actionItem.setTag(Integer.valueOf(actionOp));
                    Util.setContentDesc(actionItem.getView(), item.getTitle());
                }
            }
        }
    }

    private void setBackgroundTranslationY(float y) {
        backgroundLayout.setTranslationY(y);
    }

    private void setToolbarTranslationY(float y) {
        toolbar.setTranslationY(y);
    }

    private void initScrollListener() {
        APP.setPauseOnScrollListener(gridShelf, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (PresenterManager.getInstance().isBusy()) {
                            break;
                        }
                        if (!isLoading) {
                            break;
                        }
                        // The guide only shows once scrolling has stopped, the presenter is idle,
                        // isLoading is set, the shelf is in Normal mode, and at least two full
                        // rows have scrolled past. The column check keeps a 0-column grid from
                        // matching position 0.
                        if (GuideUtil.needShowGuide("guide10")
                                && shelfMode == ShelfMode.Normal // 编辑模式不显示
                                && gridShelf.getNumColumns() > 0
                                && view.getFirstVisiblePosition()
                                >= gridShelf.getNumColumns() * 2) {
                            // Created once and reused for later scroll stops.
                            if (guideUi == null) {
                                guideUi = new GuideUI();
                            }
                            guideUi.postShow(getActivity(), contentLayout, "guide10");
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem,
                                 int visibleItemCount, final int totalItemCount) {
                // 滑动header跟随
                int top;
                if (view.getChildAt(0) == null) {
                    top = 0;
                } else {
                    top = view.getChildAt(0).getTop();
                }
                if (headerView != null) {
                    int rowTopMargin = -top + view.getFirstVisiblePosition() * BookImageView.HEADER_ROW_HEIGHT;

                    // The header is pushed up by the shelf's top padding plus how far the list has
                    // scrolled, never down. For example, with a top padding value of -200, first
                    // visible position 0 and a first child top of -50, the sum is -150. That is
                    // clamped to 0, so the header stays in place.
                    int shelfPaddingHeight = gridShelf.getTopPaddingValue() + rowTopMargin;
                    if (shelfPaddingHeight < 0) {
                        shelfPaddingHeight = 0;
                    }
                    headerView.setTranslationY(-shelfPaddingHeight);
                }
                // The top is clamped only after the header pass, which needs the raw negative
                // value.
                if (top < 0) {
                    top = 0;
                }
                if (shelfHeadParent.getScrollY() >= 0) {
                    // The toolbar is only recomputed while the first item is on screen. Once it
                    // scrolls away, the last translation is kept.
                    if (firstVisibleItem == 0) {
                        final float basePaddingTop = gridShelf.getPaddingTop();
                        final int eachRowDissmiss = editBarHeight;

                        // Both terms are divided by editBarHeight. For example, with a padding top
                        // of 300, top 250, editBarHeight 100 and mRowCount 3, the terms are 0.5
                        // and 0.03. The result is 0.03, which moves the toolbar up by 3px.
                        // Negative values are clamped to 0, so the toolbar never moves down.
                        final float showRatio = Math.min((basePaddingTop - top) * 1f / editBarHeight, (mRowCount * 1.0f / eachRowDissmiss));
                        float ratio = Math.max(0f, showRatio);
                        float toolBarTransDiffY = -ratio * editBarHeight;
                        setToolbarTranslationY(toolBarTransDiffY);
                    }
                } else {
                    setToolbarTranslationY(0);
                }

                // 滑动背景图
                if (null != backgroundLayout) {
                    // The background follows the content up by the scrolled distance, limited to
                    // its own height. It never moves below its resting position.
                    float backgroundTransDiffY = -Math.min(Math.max(0, setupFreeRecBook()),
                            backgroundLayout.getHeight());
                    setBackgroundTranslationY(backgroundTransDiffY);
                }
            }
        });
    }

    private void onShelfClick(View v) {
        // The sign area only opens recharge while the header is pulled down (scrollY < 0).
        if (v == digestLayout.getSignLayout() || v == digestLayout.getSignView()) {
            if (shelfHeadParent.getScrollY() < 0) {
                OnlineNavigator.startOnlineUrlWithRightStr(
                        URL.appendURLParam(MineUrls.RECHARGE_URL), "");
            }
        } else if (v == digestLayout.getHeadSubView() || v == digestLayout.getHeadTitleView() || v == digestLayout.getHeadTipView()) {
            DigestData digestData = SignController.getInstance().getCurrentDigest();
            if (digestData == null || digestData.isDefault) {
                return;
            }
            // Type 2 opens the recommendation url and type 3 opens the book url. Any other type
            // falls through to mDesc. A click is only reported when a current activity exists.
            if (digestData.mDataType == 2) {
                if (digestData.mBookShelfHeaderRecData == null
                        || digestData.mBookShelfHeaderRecData.url == null) {
                    return;
                }
                if (APP.getCurrActivity() != null) {
                    PageRouter.startPage(APP.getCurrActivity(),
                            digestData.mBookShelfHeaderRecData.url, null);
                    SignController.getInstance().reportDailyRecClick(digestData);
                }
                return;
            } else  if (digestData.mDataType == 3) {
                if (digestData.mBookShelfHeaderRecData == null
                        || digestData.mBookShelfHeaderRecData.book == null
                        || digestData.mBookShelfHeaderRecData.book.url  == null) {
                    return;
                }
                if (APP.getCurrActivity() != null) {
                    PageRouter.startPage(APP.getCurrActivity(),
                            digestData.mBookShelfHeaderRecData.book.url, null);
                    SignController.getInstance().reportShelfBookClick(digestData);
                }
                return;
            }
            if (digestData == null || digestData.mDesc == null) {
                return;
            }
            PageRouter.startPage(APP.getCurrActivity(), digestData.mDesc, null);
            // 埋点
            SignController.getInstance().reportRecBookClick(digestData);
        } else if (v == digestLayout.getHeadButtonView() || v == digestLayout.getRecBookView()) {
            Object type = v.getTag(com.vellelor.xincao.likan.R.id.tag_key);
            Object bookType = v.getTag(com.vellelor.xincao.likan.R.id.tag_book_type);
            Object bookName = v.getTag(com.vellelor.xincao.likan.R.id.tag_book_name);
            // Both tags must be Integers; otherwise the click is ignored.
            if (type != null && type instanceof Integer &&
                    bookType != null && bookType instanceof Integer) {
                int statype = (Integer) type;
                openSimilarBook(((Integer) type).intValue(), (Integer) bookType);
                digestLayout.setNeedRefreshRecDes(true);
                digestLayout.onRecBookClick(statype,
                        (String) bookName);
            }
        } else if (v == digestLayout.getHeadRecBookView()) {
            // Repeated taps and taps with no network (type -1) are dropped before any work.
            if(PluginRely.inQuickClick()) {
                return;
            }
            if (PluginRely.getNetType() == -1) {
                PluginRely.showToast(com.vellelor.xincao.likan.R.string.tip_net_error);
                return;
            }
            // Missing or wrongly typed tags fall back to 0 and "".
            int bookid = 0;
            if (v.getTag(com.vellelor.xincao.likan.R.id.tag_key) instanceof Integer) {
                bookid = (int) v.getTag(com.vellelor.xincao.likan.R.id.tag_key);
            }
            int bookType = 0;
            if (v.getTag(com.vellelor.xincao.likan.R.id.tag_book_type) instanceof Integer) {
                bookType = (int) v.getTag(com.vellelor.xincao.likan.R.id.tag_book_type);

            }
            String bookEncId = "";
            if (v.getTag(com.vellelor.xincao.likan.R.id.tag_book_enc) instanceof String) {
                bookEncId = (String) v.getTag(com.vellelor.xincao.likan.R.id.tag_book_enc);
            }
            openBookOrAudio(bookid, bookEncId, bookType);
        } else if (v == digestLayout.getHeadRewardView()) {
            if(PluginRely.inQuickClick()) {
                return;
            }
            if (PluginRely.getNetType() == -1) {
                PluginRely.showToast(com.vellelor.xincao.likan.R.string.tip_net_error);
                return;
            }
            DigestData digestData = SignController.getInstance().getCurrentDigest();
            if (digestData.mDataType == 3) {
                if (digestData.mBookShelfHeaderRecData != null
                        && digestData.mBookShelfHeaderRecData.book != null) {
                    BookSHUtil.sendShelfCommand(digestData.mBookShelfHeaderRecData.book.encStr);
                    SignController.getInstance().reportShelfBookRead(digestData);
                }
            }
        } else if (v == digestLayout.getHeadRecCoverView()) {
            if(PluginRely.inQuickClick()) {
                return;
            }
            if (PluginRely.getNetType() == -1) {
                PluginRely.showToast(com.vellelor.xincao.likan.R.string.tip_net_error);
                return;
            }
            SignController.getInstance().requestDigest(true);
        }

    }

    private void trackCalendarClick() {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "calendar";
        data.cli_res_name = "日历";
        Util.clickEvent(data);
    }

    private void trackDigestClick(DigestData digestData) {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = digestData.mDigest;
        data.page_key = digestData.mID;
        data.cli_res_type = "digest";
        data.cli_res_name = "书摘";
        Util.clickEvent(data);
    }

    private void openDigestFragment(DigestData digestData, DigestData calendarData, int location) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_digest", digestData);
        bundle.putSerializable("data_calendar", calendarData);
        bundle.putInt("location_where", location);
        BaseFragment fragment = PageRouter.createFragment(PageRouter.getPluginPath("pluginwebdiff_bookshelfcard")
                + "/DigestFragment", bundle);
        // If the plugin fragment cannot be created, nothing is shown.
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment);
        }
    }

    /**
     * This estimates the scrolled distance from whole rows plus the first child's offset, assuming
     * every row is ROW_HEIGHT tall. For example, first visible 7 with 3 columns gives row 2, and a
     * first child top of -40 gives 2*ROW_HEIGHT + 40 + paddingTop. getNumColumns() must be above
     * 0, or the integer division throws.
     */
    public int setupFreeRecBook() {
        int row = gridShelf.getFirstVisiblePosition() / gridShelf.getNumColumns();
        View firstChild = gridShelf.getChildAt(0);
        int childOffset = firstChild != null ? 0 - firstChild.getTop() : 0;
        return row * BookImageView.ROW_HEIGHT + childOffset + gridShelf.getPaddingTop();
    }

    interface AnimationCallback {
        void onStart2();

        void onEnd();
    }

    /**
     * Guides are suppressed in both edit modes.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    public ShelfMode shelfMode = ShelfMode.Normal;

    private void applyThemeViews() {

        applyWindowBackground();

        addThemeView(shelfHeadParent);


        addThemeView(readTimeLayout);
        addThemeView(gridShelf, "paddingBottom", com.vellelor.xincao.likan.R.dimen.bookshelf_content_padding_bottom);
        addThemeView(toolbar, "background", com.vellelor.xincao.likan.R.drawable.theme_global_view_background);
    }

    private android.view.MenuItem editMenuItem;
    private android.view.MenuItem addItem;
    private android.view.MenuItem extraMenuItem;
    private LinearLayout bottomBar;

    @Override
    public void onThemeChanged(boolean isRefreshUI) {
        super.onThemeChanged(isRefreshUI);

        applyWindowBackground();
        ThemeUtil.setViewBackground(titleBar);
        updateMenuActionState(addItem, ThemeManager.getInstance().getColor(com.vellelor.xincao.likan.R.color.theme_big_title_color));
        updateMenuActionState(editMenuItem, ThemeManager.getInstance().getColor(com.vellelor.xincao.likan.R.color.theme_big_title_color));
        updateMenuActionState(extraMenuItem, ThemeManager.getInstance().getColor(com.vellelor.xincao.likan.R.color.theme_big_title_color));
        if (playTrendsView != null) {
            playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(com.vellelor.xincao.likan.R.color.theme_big_title_color));
        }
        // The slide bar is re-themed only while bottomBar is set. bottomBar is cleared right
        // after, so later theme changes skip it.
        if (cloudSlideBar != null && bottomBar != null) {
            cloudSlideBar.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(com.vellelor.xincao.likan.R.drawable.cloud_slid_bar_layer));
        }
        bottomBar = null;

        refreshShelf();

    }

    private void updateMenuActionState(android.view.MenuItem item, int color) {
        if (item != null) {
            ActionProvider actionProvider = MenuItemCompat.getActionProvider(item);
            if (actionProvider != null) {
                if (actionProvider instanceof ActionItem) {
                    ActionItem actionItem = (ActionItem) actionProvider;
                    actionItem.setIconColor(color);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The trends view is detached before the base class tears the view down.
        PlayEntryUtils.removeView(playTrendsView);

        super.onDestroyView();
    }

    private void applyWindowBackground() {
        // 背景
        if (ThemeManager.getInstance().getBoolean(com.vellelor.xincao.likan.R.bool.theme_window_background_gradient)) {
            ThemeUtil.setViewBackground(backgroundLayout);
            contentLayout.setBackgroundColor(getResources().getColor(com.vellelor.xincao.likan.R.color.theme_window_background_color));
            if (backgroundLayout.getParent() == null) {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, -1);
                if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                    flp.topMargin = Util.getStatusBarHeight();
                }
                contentLayout.addView(backgroundLayout, 0, flp);
            }
        } else if (!ThemeManager.getInstance().isDefaultTheme() && !ThemeManager.getInstance().getBoolean(com.vellelor.xincao.likan.R.bool.is_wood)) {
            ThemeUtil.setViewBackground(contentLayout);
            contentLayout.removeView(backgroundLayout);
        } else {
            // The default or wood theme gets a transparent container and no background layer.
            contentLayout.setBackgroundColor(0);
            contentLayout.removeView(backgroundLayout);
        }
    }

    private RecVoiceDrawable loadCallback2;

    public void setLoadCallback2(RecVoiceDrawable loadCallback) {
        this.loadCallback2 = loadCallback;
    }

    private BookItem2 selectedItem = null;
    protected ZYDialog secondaryDialog;
    protected ZYDialog deleteDialog;

    @Override
    public View findViewById(int id) {
        return contentLayout.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogHelper = new ProgressDialogHelper(getActivity());

        digestManager = SignController.getInstance();
        digestManager.setListener(this);
        digestManager.start2(getActivity());
        voicePlayer = new VoicePlayerListener();
        // Any Throwable from registering the listener is only logged, so the fragment is still
        // created without playback updates.
        try {
            VoicePlayer.getInstance().addListener(voicePlayer);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }

        // This stays 1000 from creation until the first resume sets it back to 0.
        delayMillis = 1000;
        // State 2 means a book should be reopened. If the saved recover time is within 60s in
        // either direction, the state drops to 1 and nothing is reopened. Otherwise, the reader
        // launches after a 20ms post.
        if (SplashJumper.getState() == 2) {
            long time = SPHelperTemp.getInstance().getLong("state_recover_time",
                    0L);
            if (Math.abs(System.currentTimeMillis() - time) < 60 * 1000L) {
                SplashJumper.setState(1);
            } else {
                selectedItem = SplashJumper.getRecoverBook((ActivityBase) getActivity());
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchReader(false, false);
                    }
                }, 20L);
            }
        }
        AvatarFrameManager.getInstance().requestFrameInfo();
        MineActivityHelper.requestActivity(null);

        PriceRemindCache.getInstance().refreshCachePath();
    }

    @Override
    public void onStart() {
        ViewGridBookShelf shelf = gridShelf;
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shelfHeadParent != null && shelfHeadParent.isScrolledUp()
                && SignController.getInstance().hasPendingDigestChange() && digestLayout != null) {
            digestLayout.updateVisibility(1);
        }
        if (!SignController.getInstance().getSignData().is_signed && FreeControl.getInstance().isCurrentFreeMode()
                && recPager != null && recPagerAdapter != null
                && recPager.getCurrentItem() == 0 && shelfHeadParent != null && shelfHeadParent.isScrolledUp()) {
            recPagerAdapter.setAnimPending(true);
            recPagerAdapter.notifyDataSetChanged();
        }

        // The database is opened before the shelf is reloaded from it.
        DBAdapter.getInstance().open();

        LOG.time("changeCursor");
        reloadShelf();
        LOG.time("changeCursor2");
        // An open folder is refilled after the reload so it shows the current contents.
        if (folderLayout != null && folderLayout.getVisibility() == View.VISIBLE) {
            showFolderItems(currentFolderId, true);
        }

        isAnimating2 = false;
        isBottomAnimating = false;
        hideBookCityWindow();
        delayMillis = 0;
        digestManager.resume();
        if (loadCallback2 != null) {
            loadCallback2.start();
        }
        // After returning from select mode, the detail dialog is dismissed. It is only reopened if
        // the cache still holds books.
        if (BookShelfCache.getInstance().selectMode) {
            BookShelfCache.getInstance().selectMode = false;
            if (bookDetailDialog != null && bookDetailDialog2 != null && bookDetailDialog2.isShowing()) {
                bookDetailDialog2.dismiss();
                if (BookShelfCache.getInstance().getBookCount() > 0) {
                    showBookDetailDialog();
                }
            }
        }

        // Order dispatching is switched off while the shelf is in front.
        OrderDispatcher.getInstance().setEnabled(false);
        NotificationSwitchHelper.updateSwitchState(getActivity());

        // The read-time layout is forced visible on every resume.
        if (readTimeLayout != null && readTimeLayout.getVisibility() != View.VISIBLE) {
            readTimeLayout.setVisibility(View.VISIBLE);
        }

        PriceRemindCache.getInstance().loadCacheAsync();

        Map<String, String> data = new ArrayMap<>();
        data.put("page_type", "bookshelf");
        data.put("page_name", "书架页");
        data.put("cli_res_type", "show");
        BEvent.showEvent(data, true, null);
        trackTrendsExposure();

        // The shelf padding is applied on the first resume only.
        if (firstResume) {
            updateShelfPadding();
            firstResume = false;
        }
    }

    private void trackTrendsExposure() {
        if (playTrendsView != null) {
            // Exposure is reported only when the view is visible and the shelf tab is selected.
            if (playTrendsView.getVisibility() == View.VISIBLE && MainTabConfig.isShelfSelected()) {
                PlayEntryUtils.reportExposeEvent("bookshelf", "书架", "S155175812238650");
            }
        }
    }

    private void refreshAfterBookChange(final int bookId, final boolean scroll) {
        if (shelfAdapter != null) {
            // Changes are applied on the UI thread. shelfAdapter is checked again inside because
            // the runnable runs later.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The load animation is stopped and dropped on the first book change, so it
                    // never restarts from here.
                    if (loadCallback2 != null) {
                        loadCallback2.stop();
                        loadCallback2 = null;
                    }
                    CloudBookshelfSync.getInstance().setBookSelected(bookId, scroll);
                    if (shelfAdapter != null) {
                        shelfAdapter.notifyDataSetChanged();
                    }
                    if (digestLayout != null) {
                        digestLayout.onStateChange(bookId, scroll);
                    }
                }
            });
        }
    }

    private class VoicePlayerListener extends PlayerEventAdapter {

        @Override
        public void onPlayerStateChanged(ChapterBean currPlayBook, String currPlayPath, int state) {
            super.onPlayerStateChanged(currPlayBook, currPlayPath, state);
            if (currPlayBook == null) {
                return;
            }
            // Only a state of 3 asks the shelf to scroll to the book.
            refreshAfterBookChange(currPlayBook.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int what, int extra, Exception e) {
            super.onMediaError(what, extra, e);
            refreshAfterBookChange(what, false);
        }

        @Override
        public void cancel(int playerCode, int playerType) {
            super.cancel(playerCode, playerType);
            refreshAfterBookChange(playerCode, false);
        }
    }

}
