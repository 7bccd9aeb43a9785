/*
 * Shows the emoji panel as three stacked children of a FrameLayout: a loading/error layer, an
 * empty placeholder, and the content. The content holds a ViewPager of emoji pages, a page
 * indicator, a horizontal pack tab list and a delete button. loadPacks builds both adapters from
 * ZyEditorHelper.getLstEmot(entrance), and the first call to showPlaceholder or updateVisibility
 * triggers it through the needsRefresh flag. A listener stored in EmotPackManager.listenerRef
 * reloads the panel or updates ownership when packs finish loading or are bought. Swiping pages
 * moves the selected tab, tapping a tab moves the pages, and holding the delete button repeats
 * deletion.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.EmotPackManager;
import com.torbedor.iReader.ui.view.widget.editor.PublisherEventTracker;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.lang.ref.SoftReference;
import java.util.List;

public class ZyEditorEmotView extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private View loadingLayout;
    private MaterialProgressBar loadingProgress;
    private View errorLayout;
    private View placeholderView;
    private View contentView;
    private Context context;

    private RecyclerView packList;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private View deleteButton;

    private View packShadow;

    private List<EmotPackInfo> packs;
    private ZyEditorEmotPageAdapter pageAdapter;
    private EmotPackAdapter packAdapter;
    private String source;
    private String sourceTag;
    private int entrance;
    /**
     * This is true until the first loadPacks run from showPlaceholder or updateVisibility; nothing
     * here sets it back to true.
     */
    private boolean needsRefresh;

    public ZyEditorEmotView(Context context) {
        super(context);
        init(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditorEmotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.needsRefresh = true;

        // 状态背景
        setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        // 加载容器
        loadingLayout = LayoutInflater.from(this.context).inflate(R.layout.zyeditor_emot_error_layout, null);
        // The layout is inflated without a parent, so its layout params are set by hand. This one
        // layout holds both the progress bar and the error layout.
        loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorLayout = loadingLayout.findViewById(R.id.error_layout);
        loadingProgress = (MaterialProgressBar) loadingLayout.findViewById(R.id.loading_progress);

        // 预填充容器
        placeholderView = new View(this.context);
        placeholderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 表情容器
        contentView = LayoutInflater.from(this.context).inflate(R.layout.zyeditor_emot_layout, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager = (ViewPager) contentView.findViewById(R.id.zyeditor_emot_viewpager);
        pageIndicator = (CirclePageIndicator) contentView.findViewById(R.id.zyeditor_emot_indicator);
        packList = (RecyclerView) contentView.findViewById(R.id.zyeditor_emot_pack_lst);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        packList.setLayoutManager(layoutManager);
        deleteButton = contentView.findViewById(R.id.zyeditor_emot_del);
        packShadow = contentView.findViewById(R.id.zyeditor_pack_shadow);

        // 初始状态
        loadingLayout.setVisibility(GONE);
        // The layers are added in this order so the content view, added last, draws on top.
        addView(loadingLayout);
        placeholderView.setVisibility(VISIBLE);
        addView(placeholderView);
        contentView.setVisibility(GONE);
        addView(contentView);

        // 监听表情包加载状态
        EmotPackManager.listenerRef = new SoftReference<>(getEmotCacheListener());
        errorLayout.setOnClickListener(this);
        pageIndicator.setOnPageChangeListener(this);
        deleteButton.setOnClickListener(this);

        // The default entrance, used for getLstEmot and for event logging unless setEntrance or
        // setEntranceInfo replace it before the packs are loaded.
        entrance = 3;
    }

    /**
     * Rebuilds both adapters from a fresh pack list on every call, so the tab selection starts
     * again at the first pack. The page adapter is also told whether the panel is in full-screen
     * landscape and whether it is in multi-window landscape. Both flags depend on finding the
     * enclosing ZyEditorView.
     */
    public void loadPacks() {
        packs = ZyEditorHelper.getLstEmot(entrance);
        // 加载viewpager
        pageAdapter = new ZyEditorEmotPageAdapter(context, packs, isFullScreenLandscape(), isInMultiWindowMode() && ZyEditorHelper.isLandscape());
        viewPager.setAdapter(pageAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setDisplaySubs(pageAdapter.getPageCounts());

        // 加载分类条目
        packAdapter = new EmotPackAdapter(context, packs);
        packAdapter.setClickListener(getPackClickListener());
        packList.setAdapter(packAdapter);

        // 缩进下空间
        pageIndicator.setPadding(0, 0, 0, EmotEditorUtil.getIndicatorPadding());

        // 当分类条目总宽度超过列表宽度时，展示阴影，表示可滚动
        post(new Runnable() {
            @Override
            public void run() {
                // This runs in a posted task, after layout, when the list and its first child have
                // widths. The total assumes every tab is as wide as the first, which holds because
                // the adapter gives all tabs the same item width. With no laid-out child, the
                // shadow is left as it was.
                int rvWidth = packList.getWidth();
                LinearLayoutManager layoutManager = (LinearLayoutManager) packList.getLayoutManager();
                if (layoutManager.getChildCount() > 0) {
                    View child = layoutManager.getChildAt(0);
                    int allLength = child.getWidth() * packs.size();
                    boolean needsShadow = allLength > rvWidth;
                    packShadow.setVisibility(needsShadow ? VISIBLE : GONE);
                }
            }
        });
    }

    /**
     * The new value is used at the next loadPacks or the next re-read of the pack list.
     */
    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    public void setEntranceInfo(String source, String sourceTag, int entrance) {
        this.source = source;
        this.sourceTag = sourceTag;
        this.entrance = entrance;
    }

    public boolean isPlaceholderShown() {
        return placeholderView != null && placeholderView.getVisibility() == VISIBLE;
    }

    /**
     * Hides the other layers while keeping them laid out, and loads the packs only on the first
     * call.
     */
    public void showPlaceholder() {
        loadingLayout.setVisibility(INVISIBLE);
        contentView.setVisibility(INVISIBLE);
        placeholderView.setVisibility(VISIBLE);

        if (needsRefresh) {
            loadPacks();
            needsRefresh = false;
        }
    }

    /**
     * Reads the pack list again when it is empty. With packs, the content is shown; with none, the
     * loading/error layer is shown, with the spinner or the error view chosen by
     * EmotPackManager.fetching.
     */
    public void updateVisibility() {
        if (packs == null || packs.size() == 0) {
            packs = ZyEditorHelper.getLstEmot(entrance);
        }

        if (packs.size() > 0) {
            /* 有数据时 */
            if (loadingLayout.getVisibility() != GONE) {
                loadingProgress.stopProgressAnim();
                loadingLayout.setVisibility(GONE);
            }
            placeholderView.setVisibility(INVISIBLE);
            contentView.setVisibility(VISIBLE);

            // Also reloads when the page adapter is missing or empty, for example when packs
            // arrive after an earlier empty load.
            if (needsRefresh || pageAdapter == null || pageAdapter.getCount() == 0) {
                loadPacks();
                needsRefresh = false;
            }
        } else {
            /* 无数据时 */
            placeholderView.setVisibility(INVISIBLE);
            contentView.setVisibility(INVISIBLE);
            loadingLayout.setVisibility(VISIBLE);

            if (EmotPackManager.fetching) {
                // 加载中
                loadingProgress.setVisibility(VISIBLE);
                loadingProgress.startProgressAnim();
                errorLayout.setVisibility(INVISIBLE);
            } else {
                // 加载失败
                loadingProgress.setVisibility(INVISIBLE);
                loadingProgress.stopProgressAnim();
                errorLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 用于处理手势
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event reaches the indicator here, before the children see it.
        pageIndicator.handleTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Host gestures are switched off for the whole touch. dispatchTouchEvent or
                // onTouchEvent switches them back on when the touch ends.
                PluginRely.enableGesture(false);
                // 开始长按计时
                if (isTouchInside(event, deleteButton)) {
                    // Holding the delete button for 500 ms starts repeated deletion. A normal tap
                    // also deletes once, through onClick.
                    postDelayed(deleteRepeatRunnable, 500);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // Stops the repeat on release or cancel. The super result is still returned, so
                // the children keep receiving events.
                removeCallbacks(deleteRepeatRunnable);
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                PluginRely.enableGesture(true);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                PluginRely.enableGesture(true);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after each attach, because onDetachedFromWindow clears the slot. The
        // emotCacheListener field holds a strong reference, so the soft reference's target stays
        // alive as long as this view does.
        EmotPackManager.listenerRef = new SoftReference<>(getEmotCacheListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the static slot only if it still holds this panel's listener.
        if (EmotPackManager.listenerRef != null && EmotPackManager.listenerRef.get() == emotCacheListener) {
            EmotPackManager.listenerRef = null;
        }
        super.onDetachedFromWindow();
    }

    private EmotPackAdapter.EmotPackClickListener packClickListener;

    /**
     * Created once and reused across loadPacks calls. A tab click moves the indicator to the page
     * that pageAdapter.getPageOffset gives for that pack, then logs the selection.
     */
    private EmotPackAdapter.EmotPackClickListener getPackClickListener() {
        if (packClickListener == null) {
            packClickListener = new EmotPackAdapter.EmotPackClickListener() {
                @Override
                public void onPackClick(View v, int index) {
                    pageIndicator.setCurrentItem(pageAdapter.getPageOffset(index));
                    reportPackSelected(index);
                }
            };
        }
        return packClickListener;
    }

    private EmotPackManager.PackListener emotCacheListener;

    private EmotPackManager.PackListener getEmotCacheListener() {
        if (emotCacheListener == null) {
            emotCacheListener = new EmotPackManager.PackListener() {
                @Override
                public void onLoadFinished(boolean isSuccess) {
                    // A successful load rebuilds the adapters every time, even when the content is
                    // already showing.
                    if (isSuccess) {
                        loadPacks();
                    }

                    // The visible layers change only while the loading/error layer is showing. On
                    // failure, the spinner is replaced by the error view.
                    if (loadingLayout.getVisibility() == VISIBLE) {
                        if (isSuccess) {
                            updateVisibility();
                        } else {
                            loadingProgress.stopProgressAnim();
                            loadingProgress.setVisibility(INVISIBLE);
                            errorLayout.setVisibility(VISIBLE);
                        }
                    }
                }

                @Override
                public void onPackPurchased(int packId) {
                    // The null checks cover callbacks that arrive before loadPacks has built the
                    // adapters.
                    if (packAdapter != null) {
                        packAdapter.markPackOwned(packId);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.refreshBuyPrompts();
                    }
                }

                @Override
                public void onPacksReady(List<EmotPackInfo> purchasedPacks) {
                    if (packAdapter != null) {
                        packAdapter.updatePackOwnership(purchasedPacks);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.refreshBuyPrompts();
                    }
                }
            };
        }
        return emotCacheListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Maps the page to its pack. setSelected returns false while paging within the same pack,
        // so nothing is logged or scrolled then.
        int packPos = pageAdapter.getPackIndex(position);
        boolean changed = packAdapter.setSelected(packPos);
        // pack not changed
        if (!changed) {
            return;
        }

        reportPackSelected(packPos);

        LinearLayoutManager layoutManager = (LinearLayoutManager) packList.getLayoutManager();
        // Scrolls the tab list when the selected tab is at or past either edge of the visible
        // range, so the tabs keep up with the pages.
        if (packPos <= layoutManager.findFirstVisibleItemPosition() || packPos >= layoutManager.findLastVisibleItemPosition()) {
            packList.scrollToPosition(packPos);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_layout: {
                // Repeated quick taps are ignored. Otherwise the spinner is shown and
                // EmotPackManager is asked to fetch again, with the result arriving through
                // onLoadFinished.
                if (Util.inQuickClick()) {
                    break;
                }
                // refetch
                loadingProgress.setVisibility(VISIBLE);
                loadingProgress.startProgressAnim();
                errorLayout.setVisibility(INVISIBLE);
                EmotPackManager.refreshPacks();
                break;
            }
            case R.id.zyeditor_emot_del: {
                deleteEmot();
                break;
            }
        }
    }

    private void deleteEmot() {
        // Does nothing when the panel is not inside a ZyEditorView.
        ZyEditorView editorView = findEditorView();
        if (editorView != null) {
            editorView.delEmot();
        }
    }

    private boolean isInMultiWindowMode() {
        ZyEditorView editorView = findEditorView();
        return editorView != null && editorView.isInMultiWindowMode();
    }

    private boolean isFullScreenLandscape() {
        boolean multiWindow = isInMultiWindowMode();
        // Multi-window counts as full-screen landscape in any orientation. Otherwise the editor
        // must be in full-screen mode and the device in landscape.
        if (multiWindow) {
            return true;
        } else {
            ZyEditorView editorView = findEditorView();
            return editorView != null && editorView.isModeFullScreen() && ZyEditorHelper.isLandscape();
        }
    }

    /**
     * Walks up the parent chain to the nearest ZyEditorView. Returns null when the view is
     * detached or not inside one.
     */
    private ZyEditorView findEditorView() {
        ZyEditorView editorView = null;
        ViewParent parentView = getParent();
        while (parentView != null) {
            if (parentView instanceof ZyEditorView) {
                editorView = (ZyEditorView) parentView;
                break;
            }
            parentView = parentView.getParent();
        }
        return editorView;
    }

    private boolean isTouchInside(MotionEvent motionEvent, View view) {
        if (motionEvent != null) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            int left = location[0];
            int right = left + view.getWidth();
            int top = location[1];
            int bottom = top + view.getHeight();
            // The strict comparisons leave the edges out, and a null event counts as outside.
            return (motionEvent.getRawX() > left && motionEvent.getRawX() < right && motionEvent.getRawY() > top && motionEvent.getRawY() < bottom);
        }
        return false;
    }

    private void reportPackSelected(int index) {
        // Logs only for an index inside the current list, and only when an enclosing editor view
        // is found.
        if (packAdapter != null && packAdapter.getPacks() != null && packAdapter.getPacks().size() > index) {
            ZyEditorView zyEditorView = findEditorView();
            if (zyEditorView == null) return;
            boolean isBook = zyEditorView.isIdeaInBook();
            EmotPackInfo emotPackInfo = packAdapter.getPacks().get(index);
            PublisherEventTracker.logPackClick(entrance, isBook, emotPackInfo);
        }
    }

    /**
     * Deletes once, then posts itself again every 100 ms until removeCallbacks in
     * onInterceptTouchEvent stops it.
     */
    private Runnable deleteRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            deleteEmot();
            postDelayed(deleteRepeatRunnable, 100);
        }
    };
}
