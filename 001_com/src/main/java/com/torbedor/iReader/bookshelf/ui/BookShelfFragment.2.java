package com.torbedor.iReader.bookshelf.ui;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.VoidCallback;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.bookshelf.rec.adapter.ShelfRecBookPagerAdapter;
import com.torbedor.iReader.bookshelf.rec.helper.GlazyPagerTransformer;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.chap.ChapterUpdateManager;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.ReadTimeHelper;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignActivityInfo;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import java.util.Map;
import app.relation.PlayEntryUtils;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {
    private static final String TAG = "BookShelfFragment";

    public static boolean enabled = true;

    /**
     * Computed once when the class loads, from the application context.
     */
    private static final int SHELF_MARGIN = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int sMediumGap = Util.dipToPixel2(APP.getAppContext(), 10);

    protected WindowControl windowControl;
    private ViewPager recPager;
    private ShelfRecBookPagerAdapter recPagerAdapter;

    protected ZYDialog deleteDialog;
    protected ZYDialog secondaryDialog;
    private FrameLayout contentLayout;
    private ReadTimeLayout readTimeLayout;
    private DigestLayout digestLayout;
    private PlayTrendsView playTrendsView;
    private OpenBookView openBookView;
    private Point firstPoint;

    private ShelfBookInfo dragBookItem;
    private BookShelfAdapter shelfAdapter;
    private boolean firstResume = true;
    private int mRowCount, editBarHeight;
    private int headTopOffset;

    private String currentFolderId;

    private View mFooterView, mBottomView;
    private View auxiliaryView;
    private TextView headerTitleText;
    private RelativeLayout folderOnlyTopBar;
    private RelativeLayout mEditLayout;

    private boolean allSelected = false, animating = false;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private SignController digestManager;
    private boolean isLoading;


    private static final Object LOCK = new Object();

    private FrameLayout backgroundLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf gridShelf;
    private BookShelfFrameLayout shelfFrameLayout;

    private ZYToolbar toolbar;

    private android.view.MenuItem editMenuItem, addItem, similarMenuItem;

    private ViewGridBookShelf.DrawCompleteListener drawCompleteListener = new ViewGridBookShelf.DrawCompleteListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onDrawComplete() {
            // The listener removes itself, so it runs only on the first completed draw after it is
            // set.
            gridShelf.setIdrawCompleteListener(null);
        }
    };


    /**
     * Eidt_Drag is the drag mode as named; Edit_Normal is plain editing.
     */
    public enum ShelfMode {
        Normal,//普通模式
        Edit_Normal,//编辑模式
        Eidt_Drag;//标记拖拽的模式

        ShelfMode() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * The download task named by "cloudBookPathTmp" is finished even when msg.obj is empty; the
     * shelf is refreshed only for a non-empty path.
     */
    private void handleCloudBookMessage(Message msg) {
        if (msg.getData() != null) {
            String cloudBookPathTmp = msg.getData().getString("cloudBookPathTmp");
            if (cloudBookPathTmp != null) {
                Download task = DownloadManager.getInstance().getTask(cloudBookPathTmp);
                if (task != null) {
                    task.finish();
                }
            }
        }
        // msg.obj must be a String or null here, or the cast throws ClassCastException.
        String bookPath = (String) msg.obj;
        if (StringUtil.isEmpty(bookPath)) {
            return;
        }

        updateShelf();

        if (isGiftRequestNeeded()) {
            showFolderItems(currentFolderId, true);
        }
    }

    /**
     * A null or non-Integer obj counts as 0. If the refresh bar is attached to the toolbar, the
     * loading view fades out over 300 ms and the result text takes its place; otherwise the shelf
     * is refreshed only when count is above 0.
     */
    private void showUpdateCount(Message msg) {
        int count = msg.obj instanceof Integer ? (Integer) msg.obj : 0;
        if (mBottomView != null && mBottomView.getParent() != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            final int updateCount = count;
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getHandler().post(new Runnable() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void run() {
                            // Checked again because the bar may have been detached between posting
                            // and running.
                            if (mBottomView != null && mBottomView.getParent() != null) {
                                mFooterView.clearAnimation();
                                mFooterView.setVisibility(View.GONE);
                                headerTitleText.setVisibility(View.VISIBLE);
                                AnimationSet animationSet = new AnimationSet(false);
                                // AnimationSet(false) lets each child keep its own interpolator;
                                // the text slides from 60 dp right of its place to 0 while fading
                                // from 0 to 1, both over 300 ms.
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Util.dipToPixel(getContext(), 60), 0.0f, 0.0f, 0.0f);
                                animationSet.addAnimation(translateAnimation);
                                animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
                                animationSet.setDuration(300L);
                                headerTitleText.startAnimation(animationSet);
                                if (updateCount > 0) {
                                    // A count of 5 shows "5" followed by the count_book_update
                                    // text.
                                    headerTitleText.setText(updateCount + APP.getString(R.string.count_book_update));
                                } else {
                                    headerTitleText.setText(APP.getString(R.string.book_no_update));
                                }
                            }
                        }
                    });
                }
            });
            alphaAnimation.setDuration(300L);
            mFooterView.startAnimation(alphaAnimation);
            // Scheduled 2000 ms after the fade starts, so about 1.7 s after the 300 ms fade ends.
            getHandler().postDelayed(hideOverlayRunnable, 2000L);
        } else {
            if (count > 0) {
                updateShelf();
            }
        }
    }

    interface AnimationCallback {
        void onStart2();

        void onEnd();
    }


    /**
     * Records dragBookItem and shows the open-book view. A start point is set only for a single
     * hidden item, and never under time sort. The point is the window position of the grid child
     * whose first book uuid equals the item's url; if none is on screen, it goes just off one edge
     * of the display instead.
     */
    private void locateBookItem(Message msg) {
        dragBookItem = (ShelfBookInfo) msg.obj;
        showOpenBookView();
        if (BookSHUtil.isTimeSort())
            return;
        if (dragBookItem.count == 1 && dragBookItem.isHidden && gridShelf != null) {
            // An empty grid returns here and leaves firstPoint as it was.
            if (gridShelf.getChildCount() <= 0) {
                return;
            }
            firstPoint = new Point();
            boolean getFirst = false;
            // The loop does not stop at a match, so if several children match, the last one sets
            // firstPoint.
            for (int i = 0; i < gridShelf.getChildCount(); i++) {
                View childView = gridShelf.getChildAt(i);
                BookImageView imageView = findBookImageView(childView);
                if (imageView.bookItems != null && imageView.bookItems.get(0) != null && dragBookItem.url != null && dragBookItem.url.equals(imageView.bookItems.get(0).uuid)
                        ) {
                    int[] location = getBookViewLocation(imageView);
                    firstPoint.x = location[0];
                    firstPoint.y = location[1];
                    openBookView.setFirstPoint(firstPoint);
                    getFirst = true;
                }
            }
            if (!getFirst) {
                String bookId = dragBookItem.url;
                String firstUrl = findBookImageView(gridShelf.getChildAt(0)).bookItems.get(0).uuid;
                String firstBookId = DBAdapter.getInstance().compareOrderByBookId(bookId, firstUrl);
                if (!TextUtils.isEmpty(firstBookId)) {
                    // When the database returns the dragged item's id, the point starts below the
                    // bottom of the display; otherwise it starts above the top by contentBottom.
                    if (firstBookId.equals(dragBookItem.url))//firstBookId是dragBookItem
                    {
                        firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.contentBottom;
                    } else
                        firstPoint.y = -BookImageView.contentBottom;

                    // Horizontally centred on the folder width, e.g. display 1080, folderWidth 300
                    // gives x = 390.
                    firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.folderWidth) / 2;
                    openBookView.setFirstPoint(firstPoint);
                }
            }
        }
    }

    /**
     * At the top of the grid with no refresh running, this starts a chapter update and shows the
     * refresh bar; otherwise it scrolls to the top. Each path reports one click event with
     * act_type "refresh" or "top". When Device.d() returns -1, it only shows a toast and reports
     * nothing.
     */
    private void onTabBarRefreshClick() {
        Map<String, String> param = new ArrayMap<>();
        param.put("page_type", "tab_bar");
        param.put("cli_res_type", "fn_tab");
        param.put("cli_res_id", "0");
        if (gridShelf.isAtTop() && !animating) {
            if (Device.d() == -1) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            animating = true;
            // The refresh bar is inflated once and reused; showUpdateCount relies on mBottomView,
            // mFooterView and headerTitleText set here.
            if (mBottomView == null) {
                mBottomView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                mFooterView = mBottomView.findViewById(R.id.bookshelf_refresh_load_container);
                headerTitleText = (TextView) mBottomView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            // Added only while detached, since addView on a view that already has a parent throws
            // IllegalStateException.
            if (mBottomView.getParent() == null) {
                mFooterView.setVisibility(View.VISIBLE);
                headerTitleText.setVisibility(View.GONE);
                readTimeLayout.setVisibility(View.GONE);
                toolbar.addView(mBottomView);
            }

            // Get ChapterUpdate Data
            ChapterUpdateManager.getInstance().setIncludeTing(true);
            ChapterUpdateManager.getInstance().requestChapterUpdate();
            param.put("act_type", "refresh");
        } else {
            gridShelf.smoothScrollToPosition(0);
            param.put("act_type", "top");
        }
        BEvent.clickEvent(param, true, null);
    }

    /**
     * Returns {x, y} in window coordinates shifted into the book cover. The status bar height is
     * subtracted only when it is not transparent, e.g. y 400 + translateY 10 + paddingTop 20 -
     * status bar 60 = 370. A null view gives {0, 0}.
     */
    private int[] getBookViewLocation(BookImageView view) {
        int[] location = new int[2];
        if (view == null) {
            return location;
        }
        view.getLocationInWindow(location);
        int statusHeight = ((ActivityBase) getActivity()).isTransparentStatusBarAble() ? 0 : Util.getStatusBarHeight();
        location[1] = location[1] + BookImageView.translateY + BookImageView.paddingTop - statusHeight;
        location[0] += BookImageView.paddingLeft;
        return location;
    }

    private class VoicePlayerListener extends PlayerEventAdapter {

        public VoicePlayerListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onPlayerStateChanged(ChapterBean bean, String packageID, int state) {
            super.onPlayerStateChanged(bean, packageID, state);
            if (bean == null) return;
            // A null bean is ignored; books with bean.mBookId are marked when state equals 3 and
            // unmarked otherwise.
            markBooksByName(bean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int what, int extra, Exception exception) {
            super.onMediaError(what, extra, exception);
            refreshAfterBookChange(what, false);
        }

        @Override
        public void cancel(int bookId, int playStatus) {
            super.cancel(bookId, playStatus);
            refreshAfterBookChange(bookId, false);
        }
    }

    /**
     * Order matters: the cache is cleared and set to Normal before any view is built, and
     * shelfHeadParent must exist before initBookGrid, which hands the grid to it and adds the grid
     * as its child.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.time("Fragmetn onCreateView");
        BookShelfCache.getInstance().clearBooks();
        BookShelfCache.getInstance().setShelfMode(BookShelfFragment.ShelfMode.Normal);
        registerFreeModeReceiver();

        firstResume = true;
        contentLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(params);

        backgroundLayout = new FrameLayout(getActivity());
        backgroundLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        shelfHeadParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        shelfHeadParent.setLayoutParams(headerParams);
        shelfHeadParent.setHeadChangedListener(mHeadScrollListener);
        shelfHeadParent.initView(getActivity());
        contentLayout.addView(shelfHeadParent, headerParams);

        initBookGrid();

        mRowCount = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);

        // Header height = headTopOffset + title bar height + default top padding, e.g. 0 + 144 +
        // 24 = 168 px. It is read before the status bar height is added to mRowCount, so the
        // header never includes it.
        headTopOffset = BookSHUtil.getHeadTopOffset();
        ViewHeadLayout headLayout = new ViewHeadLayout(getActivity());
        FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                headTopOffset + mRowCount + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding));

        headLayout.setLayoutParams(headerLayoutParams);
        shelfHeadParent.addView(headLayout, headerLayoutParams);

        shelfHeadParent.setViewHeadLayout(headLayout);
        shelfHeadParent.setmGridBookShelf(gridShelf);

        toolbar = new ZYToolbar(getActivity());
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.menu_bookshelf_normal);
        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop(), Util.dipToPixel(getActivity(), 12), toolbar.getPaddingBottom());


        editMenuItem = toolbar.getMenu().findItem(R.id.actionbar_bookshelf_search);
        updateMenuActionProvider(editMenuItem,  R.drawable.title_bar_icon_search, R.id.actionbar_bookshelf_search);
        addItem = toolbar.getMenu().findItem(R.id.actionbar_bookshelf_plus);
        updateMenuActionProvider(addItem,  R.drawable.title_bar_icon_add,  R.id.actionbar_bookshelf_plus);
        similarMenuItem = toolbar.getMenu().findItem(R.id.actionbar_bookshelf_similarity);
        updateMenuActionProvider(similarMenuItem,R.drawable.title_bar_icon_similarity_book, R.id.actionbar_bookshelf_similarity);

        playTrendsView = new PlayTrendsView(getActivity());
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        // The right padding subtracts itempad so it and the item's own padding sum to
        // SHELF_MARGIN, e.g. 24 px margin with 6 px itempad gives 18 px.
        playTrendsView.setPadding(SHELF_MARGIN, sMediumGap, SHELF_MARGIN - getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), sMediumGap);
        playTrendsView.setEventListener(new PlayTrendsView.IEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick() {
                PlayEntryUtils.reportClickEvent("bookshelf", "书架", "S155175854326611", false);
            }

            @Override
            public void onFirstVisible() {
            }
        });
        toolbar.addPlayTrendsView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);
        // With a transparent status bar, the toolbar height, its top padding and the grid's top
        // padding each grow by the status bar height. This must come before the toolbar is added
        // with height mRowCount.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            mRowCount += Util.getStatusBarHeight();
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + Util.getStatusBarHeight(), toolbar.getPaddingRight(), toolbar.getPaddingBottom());
            gridShelf.setPaddingTop(gridShelf.getTopPaddingValue() + Util.getStatusBarHeight());
        }
        readTimeLayout = new ReadTimeLayout(getActivity());
        readTimeLayout.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                // Repeated quick taps are dropped.
                if (Util.inQuickClick()) {
                    return;
                }
                // Nothing happens when the free mode is 1; otherwise the click event is reported
                // even when there is no recommendation data to open.
                if (FreeControl.getInstance().getCurrentMode() != 1) {
                    SignActivityInfo recData = SignController.getInstance().getRecBookData();
                    if (recData != null) {
                        Intent intent = new Intent(getActivity(), ActivityWeb.class);
                        intent.putExtra("url", recData.jumpUrl);
                        intent.putExtra("hideRightIcon", true);
                        startActivityForResult(intent, 8453);
                        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    }
                    //精选落地页埋点
                    Map<String, String> thisPageParams = new ArrayMap<>();
                    thisPageParams.put("page_type", "digest");
                    thisPageParams.put("cli_res_type", "read_time");

                    BEvent.clickEvent(thisPageParams, true, null);
                }
            }
        });

        Toolbar.LayoutParams titleParam = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        titleParam.leftMargin = Util.dipToPixel2(20);
        toolbar.addTitleView(readTimeLayout, titleParam);
        ReadTimeHelper.refreshReadTimeLayout(readTimeLayout);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, mRowCount);
        contentLayout.addView(toolbar, layoutParams);

        digestLayout = (DigestLayout) shelfHeadParent.findViewById(R.id.bookshelf_sign);
        // A fresh DigestLayout is made only when none is in the header and the free mode is 1.
        if (digestLayout == null && FreeControl.getInstance().getCurrentMode() == 1) {
            digestLayout = new DigestLayout(getContext());
        }
        digestLayout.setActionType(7);
        digestLayout.setViewClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View view) {
                if (isDoubleClick()) {
                    return;
                }
                onShelfClick(view);
            }
        });

        recPager = (ViewPager) shelfHeadParent.findViewById(R.id.bookshelf_viewpager);
        if (recPager != null) {
            recPagerAdapter = new ShelfRecBookPagerAdapter(getActivity(), mPresenter);
            recPager.setPageTransformer(true, new GlazyPagerTransformer(recPager));
            recPager.setAdapter(recPagerAdapter);
            recPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The presenter can be detached while the pager still delivers callbacks.
                    if (mPresenter != null && mPresenter.isViewAttached()) {
                        mPresenter.setPosition(position);
                        mPresenter.openRecBook(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // Loads more once the pager settles on one of the last five pages, e.g.
                        // with 20 pages from index 15 on, and only for view type 1111.
                        if (recPager.getCurrentItem() >= recPagerAdapter.getCount() - 1 - 4) {
                            if (mPresenter.recBookData != null && mPresenter.recBookData.getViewType() == 1111) {
                                mPresenter.requestRecBooks(false);
                            }
                        }
                    }
                }
            });
        }
        refreshShelf();
        registerForContextMenu(gridShelf);

        checkShowBookCityWindow();


        BookshelfItemInitializer.ensureShelfItems(true);

        // With signing enabled in Normal mode, the grid scrolls to the top and the header resets
        // in guide mode; otherwise the header is only scrolled to 0, 0.
        if (digestManager.isSignEnabled() && shelfMode == ShelfMode.Normal) {
            gridShelf.smoothScrollToPosition(0);
            shelfHeadParent.setGuideMode(true);
            shelfHeadParent.resetToHead();
        } else
            shelfHeadParent.scrollTo(0, 0);
        // isLoading is true exactly while guide "guide10" still needs showing.
        if (GuideUtil.needShowGuide("guide10")) {
            isLoading = true;
        } else
            isLoading = false;
        initScrollListener();
        applyThemeViews();
        LOG.time("Fragmetn onCreateView End");
        return contentLayout;
    }

    /**
     * Builds the one-column book grid and adds it to shelfHeadParent, which must already exist.
     * Clipping is off so items can draw beyond their bounds and into the padding.
     */
    private void initBookGrid() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridShelf = new ViewGridBookShelf(getActivity());
        gridShelf.setLayoutParams(params);
        gridShelf.setCacheColorHint(0);
        gridShelf.setClipChildren(false);
        gridShelf.setClipToPadding(false);
        gridShelf.setFadingEdgeLength(0);
        gridShelf.setSelector(R.color.transparent);
        gridShelf.setNumColumns(1);
        gridShelf.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridShelf.setFastScrollEnabled(false);
        gridShelf.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridShelf.setBookShelfFragment(this);
        gridShelf.setIdrawCompleteListener(drawCompleteListener);
        gridShelf.setOnBookItemClickListener(mItemClickListener);
        gridShelf.setmILongClickListener(mGestureListener);
        gridShelf.setScrollingCacheEnabled(false);
        gridShelf.setVerticalScrollBarEnabled(false);
        gridShelf.setHorizontalScrollBarEnabled(false);
        gridShelf.setHeadParent(shelfHeadParent);
        shelfAdapter = new BookShelfAdapter(getActivity());
        gridShelf.setAdapter(shelfAdapter);
        gridShelf.setiNotifyListener(new VoidCallback() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onCallback() {
                // The grid's notify callback requests recommendations with true.
                requestRecBooks(true);
            }
        });
        shelfHeadParent.addView(gridShelf, params);
    }

}
