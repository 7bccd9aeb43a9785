/*
 * Reader screen built around one page list, owned by CartoonPageAdapter and also set on
 * CartoonPagerAdaper, with a sentinel page at each end (pageId Integer.MIN_VALUE before the pages,
 * Integer.MAX_VALUE after them). Chapters come in through loadPaint, which sets the static
 * sHeadLoading flag and asks the session to download. The head arrives later as a Handler message,
 * and showHead inserts its pages before or after the existing ones. Scroll and page-change
 * callbacks record the read position and request the neighbouring chapter. Failed chapter ids go
 * into failedPaintIds so that scrolling stops asking for them, and onPause saves the session's
 * book item to the database.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.NightModeListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPageLoader;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowCartoonPageStyle;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowCartoonSetting;

import java.util.HashSet;
import java.util.Set;

import app.danmu.CartoonDanmuController;

/**
 * 漫画阅读页: 打开 intent 指定的章节与页, 按章节头信息排出各页, 上下滚动 (条漫列表) 或左右翻页 (翻页模式),
 * 滑到首尾占位页时加载上一章/下一章, 离开时保存阅读位置。点按页面中部 (CartoonTapDetector) 开关阅读菜单,
 * 菜单进入目录、弹幕开关、设置与排版; 弹幕由 CartoonDanmuController 按可见页加载。
 */
public class ActivityCartoon extends ActivityBase implements MenuHost {
    /**
     * Priority passed with every chapter and page download started from this screen.
     */
    private static final int PRIORITY_OPEN = 11;
    /** 阅读菜单与其下一层窗口 (设置、排版) 的 id */
    private static final int ID_MENU = 900000000;
    private static final int ID_SUB_WINDOW = 900000001;
    /** 阅读模式 (菜单组): 4 左右翻页, 8 上下滚动 */
    private static final int MODE_PAGE = 4;
    private static final int MODE_LIST = 8;

    /**
     * Static, so other code can ask through isCartoonShowing whether a reader is between onResume
     * and onPause.
     */
    private static boolean sShowing;
    /**
     * Set from outside through setNeedShowUpdateFail; the next onResume shows the update-failure
     * toast once and clears the flag.
     */
    private static boolean sNeedShowUpdateFail;
    /**
     * Allows one chapter head request at a time. loadPaint sets it; a head, a failure, an
     * end-of-book message or an order-page result clears it. loadNeighbour checks it, so scrolling
     * never stacks requests. Being static, it is shared by every instance.
     */
    private static boolean sHeadLoading;

    private String cartoonId;
    /**
     * Chapter and page the reader opened at; showHead uses openPageId only when the arriving
     * chapter is openPaintId, and openPaint replaces both.
     */
    private int openPaintId;
    private int openPageId;
    private CartoonBookSession session;
    /**
     * Owns the page list, the two sentinels included; positions from its findPageIndex are used
     * for the pager too, so both adapters must show the same order.
     */
    private CartoonPageAdapter adapter;
    private CartoonListView listView;
    private CartoonPagerAdaper pagerAdapter;
    private CartoonViewPager viewPager;
    private CartoonDanmuController danmuController;
    private ConfigChanger configChanger;
    private WindowCartoonRead menuWindow;
    /** 页面的容器: 夜间只它加遮罩, 菜单在它之上自己画夜间 */
    private NightShadowFrameLayout root;
    /** 菜单打开时的章节与页, 菜单的"重置"回到这里 */
    private int markPaintId;
    private int markPageId;
    /** 章节头失败 (910018) 的相邻章节: 滚动不再请求, 占位页的重试再请求 */
    private final Set<Integer> failedPaintIds = new HashSet<>();

    public static boolean isCartoonShowing() {
        return sShowing;
    }

    public static void setNeedShowUpdateFail(boolean need) {
        sNeedShowUpdateFail = need;
    }

    public static void setHeadLoading(boolean loading) {
        sHeadLoading = loading;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cartoonId = intent.getStringExtra("cartoonId");
        // A missing extra and a non-positive one both become 1, so chapter and page ids are always
        // at least 1.
        openPaintId = Math.max(intent.getIntExtra("paintId", 1), 1);
        openPageId = Math.max(intent.getIntExtra("pageId", 1), 1);
        configChanger = new ConfigChanger();
        // Orientation is requested from the saved cartoon preference before any view is built.
        applyScreenOrientation();

        session = new CartoonBookSession(cartoonId, openPaintId, openPageId);
        CartoonPageView.PageReloadListener reloadListener = new CartoonPageView.PageReloadListener() {
            @Override
            public void onPlaceholderRetry(int paintId) {
                // 占位页给出它等的章节; 还没有一页时是打开的那一章
                sHeadLoading = false;
                // A placeholder id below 1 means no chapter has pages yet, so the retry reloads
                // the opened chapter at its opened page; otherwise it loads the awaited chapter
                // from page 1. sHeadLoading is cleared first so that the retry starts even while a
                // request is marked as running, and removing the id lets scrolling ask for that
                // chapter again.
                failedPaintIds.remove(paintId >= 1 ? paintId : openPaintId);
                loadPaint(paintId >= 1 ? paintId : openPaintId, paintId >= 1 ? 1 : openPageId);
            }

            @Override
            public void onPageRetry(CartoonPaintHead.PageInfo page) {
                // a page declined on a mobile network asks again
                session.paintCache.clearForcedOff();
                // Only this one page is requested again, at the open priority.
                session.downloadPaint(page, PRIORITY_OPEN);
            }
        };
        danmuController = new CartoonDanmuController();
        adapter = new CartoonPageAdapter(this, session, reloadListener) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every new or recycled row passes through showPlaceholder, so a sentinel row gets
                // its end or retry state at the moment it is bound.
                return showPlaceholder(super.getView(position, convertView, parent));
            }
        };
        // Starts the list with only the two sentinels; until a head arrives getFirstChapterId
        // returns -1, which several methods read as nothing shown yet.
        adapter.resetWithSentinels();
        listView = new CartoonListView(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CartoonListView.OnScrollListener() {
            @Override
            public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible row becomes the read position.
                onPageShown(firstVisibleItem);
                // The last visible row is checked as well, so reaching the bottom sentinel in the
                // list loads the next chapter even while the top row is still a real page.
                loadNeighbour(firstVisibleItem + visibleItemCount - 1);
                danmuController.updateVisibleItems(visibleItemCount);
            }

            @Override
            public void onScrollStateChanged(AdapterView view, int scrollState) {
                danmuController.setPosition(scrollState);
            }
        });
        // 翻页模式与列表共用同一份页列表
        pagerAdapter = new CartoonPagerAdaper(this, session, reloadListener) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return showPlaceholder((View) super.instantiateItem(container, position));
            }
        };
        // Both adapters are notified together in notifyPagesChanged, so every insertion made
        // through adapter reaches the pager in the same step.
        pagerAdapter.setPages(adapter.getPages());
        viewPager = new CartoonViewPager(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                danmuController.setPosition(state);
            }
        });
        // Both containers sit in one night-shadow frame, and showReadMode hides one of them.
        root = new NightShadowFrameLayout(this);
        root.addView(listView);
        root.addView(viewPager);
        setContentView(root);
        // Runs before any chapter exists: the position is 0, the top sentinel, which moveTo
        // accepts because the count already includes the sentinels.
        showReadMode(isPageMode());

        // The book record is loaded before the first chapter request; that chapter's head comes
        // back later as a message to handleMessage.
        session.loadBook();
        loadPaint(openPaintId, openPageId);
    }

    private static boolean isSentinel(CartoonPaintHead.PageInfo page) {
        // The sentinel rows are marked by the extreme int values, which a real page number never
        // takes.
        return page.pageId == Integer.MIN_VALUE || page.pageId == Integer.MAX_VALUE;
    }

    private boolean isPageMode() {
        // The read mode is a bit flag in the shared read config: any value with the MODE_PAGE bit
        // set means page mode, anything else means scrolling.
        return (ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & MODE_PAGE) != 0;
    }

    /** 切换上下滚动/左右翻页: 只显示其一, 弹幕跟随显示的容器, 停在当前页 */
    private void showReadMode(boolean pageMode) {
        // The position is read before the visibilities change, because currentPosition asks
        // whichever container is visible.
        int position = currentPosition();
        listView.setVisibility(pageMode ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(pageMode ? View.VISIBLE : View.GONE);
        danmuController.attach(pageMode ? viewPager : listView);
        danmuController.setEnabled(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        moveTo(position);
    }

    private void setReadMode(boolean pageMode) {
        if (pageMode != isPageMode()) {
            // The config is written first, so isPageMode already reports the new mode when the
            // setting windows redraw their selectors afterwards.
            CartoonHelper.updateReadModeFlags(false, CartoonHelper.TYPE_CARTOON, pageMode ? MODE_PAGE : MODE_LIST);
            showReadMode(pageMode);
        }
    }

    private void applyScreenOrientation() {
        setRequestedOrientation(CartoonHelper.isScreenPortrait(CartoonHelper.TYPE_CARTOON)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private int currentPosition() {
        // In page mode the position is the pager's selected item; in scrolling it is the first row
        // on screen.
        return viewPager != null && viewPager.getVisibility() == View.VISIBLE
                ? viewPager.getCurrentItem() : listView.getFirstVisiblePosition();
    }

    private void moveTo(int position) {
        // Out-of-range positions, such as a miss from findPageIndex or a tap past either end, are
        // ignored.
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        if (viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setCurrentItem(position, false);
        } else {
            listView.setSelection(position);
        }
    }

    /** 显示到某页: 记下阅读位置, 到了首尾占位页时加载相邻章节 */
    private void onPageShown(int position) {
        // Sentinel pages never become the read position, but they are still passed to
        // loadNeighbour.
        CartoonPaintHead.PageInfo page = adapter.getPage(position);
        if (page != null && page.chapter != null && !isSentinel(page)) {
            session.setPosition(page.chapter.mChapID, page.pageId);
        }
        loadNeighbour(position);
    }

    /** 在首部占位页时加载上一章, 尾部占位页时加载下一章 */
    private void loadNeighbour(int position) {
        CartoonPaintHead.PageInfo page = adapter.getPage(position);
        if (page == null || sHeadLoading) {
            return;
        }
        // Example: at the top sentinel with chapter 5 shown first, chapter 4 loads; with chapter 1
        // first the result is 0, and with nothing shown it is -1 - 1 = -2, so nothing loads. At
        // the bottom sentinel with last chapter 5, chapter 6 loads. When the last id is not above
        // 0 the result is 0.
        int paintId = page.pageId == Integer.MIN_VALUE ? adapter.getFirstChapterId() - 1
                : page.pageId == Integer.MAX_VALUE && adapter.getLastChapterId() > 0 ? adapter.getLastChapterId() + 1 : 0;
        // Chapters whose head failed are skipped here; only the placeholder retry or openPaint
        // clears them.
        if (paintId >= 1 && !failedPaintIds.contains(paintId)) {
            loadPaint(paintId, 1);
        }
    }

    /** 占位页: 那一侧没有章节 (第一章之前, 章节数之后) 时不显示加载, 它等的章节失败了时显示重试 */
    private View showPlaceholder(View view) {
        Object tag = view.getTag(R.id.tag_key);
        // A row's tag holds its PageInfo, and only CartoonPageView rows tagged with a sentinel are
        // changed; other views are returned untouched.
        if (view instanceof CartoonPageView && tag instanceof CartoonPaintHead.PageInfo && isSentinel((CartoonPaintHead.PageInfo) tag)) {
            // with no page yet, both wait for the chapter opened
            int paintId = adapter.getFirstChapterId() == -1 ? openPaintId : ((CartoonPageView) view).getPageIndex();
            // Example: with 20 chapters known, a sentinel waiting for 0 or 21 shows that there is
            // nothing more. While the count is still 0, only the lower bound applies.
            if (paintId < 1 || (session.getChapterCount() > 0 && paintId > session.getChapterCount())) {
                ((CartoonPageView) view).showNothingMore();
            } else if (failedPaintIds.contains(paintId)) {
                ((CartoonPageView) view).showRetry();
            }
        }
        return view;
    }

    /**
     * Refreshes only the rows attached to the visible container; rows bound later go through
     * showPlaceholder in the adapter overrides.
     */
    private void showPlaceholders() {
        ViewGroup container = viewPager.getVisibility() == View.VISIBLE ? viewPager : listView;
        for (int i = 0; i < container.getChildCount(); i++) {
            showPlaceholder(container.getChildAt(i));
        }
    }

    private void loadPaint(int paintId, int pageId) {
        // Marked before the request, so neighbour loads triggered by scrolling in the meantime
        // return early.
        sHeadLoading = true;
        session.downloadPage(PATH.getPaintPath(cartoonId, String.valueOf(paintId)), paintId, pageId, PRIORITY_OPEN);
    }

    /** 从某章某页重新排起 (目录外的跳章: 菜单的上一章/下一章) */
    private void openPaint(int paintId, int pageId) {
        // Uses the same bounds as showPlaceholder, so Previous on chapter 1, or Next on the last
        // known chapter, keeps the pages shown.
        if (paintId < 1 || (session.getChapterCount() > 0 && paintId > session.getChapterCount())) {
            return;
        }
        // Order matters. The danmu pages are released while the old list still exists; the list is
        // then cut back to the sentinels and both adapters are told, all before the new chapter is
        // requested.
        danmuController.releasePages(adapter, null);
        adapter.resetWithSentinels();
        notifyPagesChanged();
        openPaintId = paintId;
        openPageId = pageId;
        // The running-request mark and the failure set are cleared, because the new chapter starts
        // a fresh neighbourhood.
        sHeadLoading = false;
        failedPaintIds.clear();
        loadPaint(paintId, pageId);
        // Danmu is attached again to whichever container is visible once the list has been reset.
        danmuController.attach(viewPager.getVisibility() == View.VISIBLE ? viewPager : listView);
    }

    private void notifyPagesChanged() {
        adapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
    }

    /** 章节头已就绪: 把这一章的页排到已有章节之前或之后 */
    private void showHead(CartoonPaintHead head) {
        sHeadLoading = false;
        // A head whose page 1 is already listed, or that has no pages, is dropped, so a late or
        // repeated head message never inserts a chapter twice.
        if (adapter.findPageIndex(head.mChapID, 1) >= 0 || head.mPages == null || head.mPages.isEmpty()) {
            return;
        }
        int first = adapter.getFirstChapterId();
        // The first chapter to arrive: the list holds only the sentinels.
        if (first == -1) {
            adapter.appendPages(head.mPages);
            // Only the opened chapter starts at openPageId; any other first arrival starts at its
            // page 1. If that page is not found, the index is raised to 0, the top sentinel.
            int index = adapter.findPageIndex(head.mChapID, head.mChapID == openPaintId ? openPageId : 1);
            notifyPagesChanged();
            moveTo(Math.max(index, 0));
            // the pager may show that item already and then tells no page change: the page shown is the one read
            onPageShown(Math.max(index, 0));
        } else if (head.mChapID < first) {
            int position = currentPosition();
            // in the list, the first page on the screen after the placeholder (which stays first) keeps its top
            View read = listView.getChildAt(position == 0 ? 1 : 0);
            // Example: at position 3, prepending a 10-page chapter moves the row that was at 3 to
            // 13. At position 0 the top sentinel stays first, so row 1 is the anchor and its new
            // position is 1 + 10 = 11.
            int readPosition = position + (position == 0 ? 1 : 0) + head.mPages.size();
            adapter.prependPages(head.mPages);
            notifyPagesChanged();
            // the page shown stays in front, in the list as in the pager
            if (listView.getVisibility() == View.VISIBLE && read != null) {
                // Restoring the anchor's pixel offset keeps the picture still on screen while rows
                // are added above it.
                listView.setSelectionFromTop(readPosition, read.getTop());
            } else {
                // In the pager, or when no anchor row is attached, the current index is shifted by
                // the number of pages added.
                moveTo(position + head.mPages.size());
            }
        } else {
            // Any chapter not before the first shown one is appended, and the view does not move.
            adapter.appendPages(head.mPages);
            notifyPagesChanged();
        }
    }

    /** 页图已解出: 交给正显示这一页的视图; 没有图 (读不出或解不出, 910016) 时那一页显示重试 */
    private void showPage(CartoonDownloadResult result) {
        // Only attached rows are searched; a result for a page with no attached row is not kept
        // here.
        ViewGroup container = viewPager.getVisibility() == View.VISIBLE ? viewPager : listView;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            Object tag = child.getTag(R.id.tag_key);
            if (child instanceof CartoonPageView && tag instanceof CartoonPaintHead.PageInfo) {
                CartoonPaintHead.PageInfo page = (CartoonPaintHead.PageInfo) tag;
                // A row matches only when both its chapter id and its page id equal the result's.
                if (page.chapter != null && page.chapter.mChapID == result.mPaintId && page.pageId == result.mPageId) {
                    ((CartoonPageView) child).setImageBitmap(result.mBitmap);
                }
            }
        }
    }

    private boolean isThisBook(String bookId) {
        // A null cartoonId never matches, so results reach this screen only when both ids are set
        // and equal.
        return cartoonId != null && cartoonId.equals(bookId);
    }

    private CartoonPaintHead.PageInfo currentPage() {
        CartoonPaintHead.PageInfo page = adapter.getPage(currentPosition());
        // Sentinels and pages without a chapter count as no current page, and callers then fall
        // back to the opened chapter.
        return page == null || page.chapter == null || isSentinel(page) ? null : page;
    }

    private String getBookName() {
        CartoonPaintHead.PageInfo page = currentPage();
        if (page != null && page.chapter.mBookName != null) {
            return page.chapter.mBookName;
        }
        // Falls back to the shelf record's name, and to an empty string when the session has no
        // book item.
        return session.getBookItem() == null ? "" : session.getBookItem().mName;
    }

    /** 点按: 910022 上一页, 910024 下一页, 910023 开关菜单 (CartoonTapDetector 按点按区域发出) */
    private void onTap(int action) {
        // Unknown actions do nothing, including the 0 that handleMessage passes for a non-Integer
        // payload.
        switch (action) {
            case 910022:
                // moveTo ignores -1 and the count, so a tap at either end stays put; the sentinels
                // themselves can be reached, and showing one loads its neighbour chapter.
                moveTo(currentPosition() - 1);
                break;
            case 910024:
                moveTo(currentPosition() + 1);
                break;
            case 910023:
                toggleMenu();
                break;
            default:
                break;
        }
    }

    /** 移动网络下要下载页 (910025): 询问一次; 继续则下载 (之后的页不再问), 取消则这些页不下载 */
    private void askMobileNetwork() {
        // Captured in a final local because the callbacks run after this method has returned.
        final CartoonPageLoader loader = session.paintCache;
        CartoonSelectionManager.showNetworkAlert(this, R.array.alert_btn_d, new CartoonSelectionManager.NetworkAlertCallback() {
            @Override
            public void onNetworkAvailable() {
                // the network changed before the prompt: this page goes by it, a later one on a mobile network asks again
                loader.setMode(true);
                loader.resetMode();
            }

            @Override
            public void onNetworkUnavailable() {
                loader.setMode(false);
                loader.resetMode();
            }

            @Override
            public void onMobileNetworkAlert() {
            }

            @Override
            public void onAlertOtherButton() {
                // Unlike the network-change callbacks, the two buttons are not followed by
                // resetMode, so their choice stays in force for later pages.
                loader.setMode(false);
            }

            @Override
            public void onAlertLeftButton() {
                loader.setMode(true);
            }
        });
    }

    private void toggleMenu() {
        // A tap or the menu key while the menu is open closes it; otherwise a new menu window is
        // built each time it opens.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(ID_MENU);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        final WindowCartoonRead menu = new WindowCartoonRead(this, cartoonId, false);
        menuWindow = menu;
        menu.setCol(4);
        menu.setMenus(IMenu.initCartoonReadMenu());
        menu.setNightCheck(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        CartoonPaintHead.PageInfo page = currentPage();
        // The chapter and page are marked when the menu opens. Pre, Next, Reset, the seek bar and
        // the catalogue all work from these marks, not from whatever page is shown later.
        markPaintId = page == null ? openPaintId : page.chapter.mChapID;
        markPageId = page == null ? openPageId : page.pageId;
        // Progress spans the marked chapter's page count, which is 1 when there is no current
        // page; the mark is clamped so it never exceeds that count.
        int pageCount = page == null ? 1 : page.chapter.getPageSize();
        menu.initWindowReadProgress(pageCount, 1, Math.min(markPageId, pageCount), 1);
        menu.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windowId) {
                menuWindow = null;
                onMenuDismissed();
            }
        });
        menu.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int menuId, int action, int offset, int order) {
                // Each action closes the menu first: 33 then finishes the reader, 34 opens the
                // selections fragment for this book, and 36 opens the page style window.
                switch (action) {
                    case 33:
                        mControl.dissmiss(menuId);
                        finish();
                        break;
                    case 34:
                        mControl.dissmiss(menuId);
                        CartoonUtils.openSelectionsFragment(cartoonId, getBookName(), 0);
                        break;
                    case 36:
                        mControl.dissmiss(menuId);
                        showPageStyleWindow();
                        break;
                    default:
                        break;
                }
            }
        });
        menu.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem item, View view) {
                if (item == null) {
                    return;
                }
                switch (item.mId) {
                    case IMenu.MENU_ID_CARTOON_CATA:
                        mControl.dissmiss(ID_MENU);
                        CartoonUtils.openChapters(cartoonId, markPaintId, getBookName());
                        break;
                    case IMenu.MENU_ID_READ_MODE: {
                        // Night mode is toggled in the general config through ConfigChanger, and
                        // the menu redraws itself because the root's shadow does not cover it.
                        boolean night = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                        configChanger.enableNightMode(night, false);
                        menu.setNightCheck(night);
                        menu.refreshWhenNightChanged();
                        break;
                    }
                    case IMenu.MENU_ID_CARTOON_DANMU: {
                        // The danmu switch is saved in the read config, then applied to the menu
                        // check and to the controller.
                        boolean open = !ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
                        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(open);
                        menu.setCartoonDanmuCheck(open);
                        danmuController.setEnabled(open);
                        danmuController.refresh(open);
                        break;
                    }
                    case IMenu.MENU_ID_CARTOON_SETTING:
                        mControl.dissmiss(ID_MENU);
                        showSettingWindow();
                        break;
                    default:
                        break;
                }
            }
        });
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // Pre and Next step from the marked chapter and open at page 1 through openPaint,
                // which ignores ids outside 1 to the chapter count.
                if ("Pre".equals(tag)) {
                    openPaint(markPaintId - 1, 1);
                } else if ("Next".equals(tag)) {
                    openPaint(markPaintId + 1, 1);
                } else if ("Reset".equals(tag)) {
                    // Returns to the marked page; if that page is no longer listed, moveTo ignores
                    // the miss.
                    moveTo(adapter.findPageIndex(markPaintId, markPageId));
                    menu.setProgress(markPageId);
                    menu.setResetButtonStatus(false);
                }
            }
        });
        menu.setListenerSeek(new ListenerSeek() {
            @Override
            public void onSeek(View view, int progress, int progressPre) {
                // the bar counts in 1/100 of a page (WindowCartoonRead.setProgressParam)
                int pageId = Math.round(progress / (float) menu.MAX_PROGRESS_PERCENT);
                moveTo(adapter.findPageIndex(markPaintId, pageId));
                // Reset is enabled only while the sought page differs from the marked one.
                menu.setResetButtonStatus(pageId != markPageId);
            }

            @Override
            public void adjust(View view, int progress, int progressPre) {
                CartoonPaintHead.PageInfo shown = currentPage();
                menu.setRemindVisible(View.VISIBLE);
                menu.setChapName(shown == null ? "" : shown.chapter.mChapName);
                menu.setPagePercent(Math.round(progress / (float) menu.MAX_PROGRESS_PERCENT),
                        progressPre / menu.MAX_PROGRESS_PERCENT);
            }
        });
        mControl.show(ID_MENU, menu);
        menu.setCartoonDanmuCheck(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
    }

    /** 设置: 上下/左右阅读, 更多设置进入漫画设置页 */
    private void showSettingWindow() {
        final WindowCartoonSetting setting = new WindowCartoonSetting(this);
        setting.setOnSettingClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (WindowCartoonSetting.TAG_SETTING.equals(tag)) {
                    mControl.dissmiss(ID_SUB_WINDOW);
                    startActivity(new Intent(ActivityCartoon.this, ActivitySettingCartoon.class));
                } else {
                    // Any tag other than TAG_SETTING is a read-mode choice: TAG_RIGHT means page
                    // mode and anything else means scrolling. The selector is then redrawn from
                    // the saved config.
                    setReadMode(WindowCartoonSetting.TAG_RIGHT.equals(tag));
                    setting.setReadModeByPage(isPageMode(), true);
                }
            }
        });
        mControl.show(ID_SUB_WINDOW, setting);
        setting.setReadModeByPage(isPageMode(), true);
    }

    /** 排版: 横竖屏, 上下滚动/左右翻页 */
    private void showPageStyleWindow() {
        final WindowCartoonPageStyle style = new WindowCartoonPageStyle(this);
        style.setOnScreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation preference is flipped and saved before the sub window closes and
                // applyScreenOrientation requests the new one.
                CartoonHelper.setScreenPortrait(CartoonHelper.TYPE_CARTOON,
                        !CartoonHelper.isScreenPortrait(CartoonHelper.TYPE_CARTOON));
                mControl.dissmiss(ID_SUB_WINDOW);
                applyScreenOrientation();
            }
        });
        style.setOnPageStyleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The horizontal item selects page mode; this window's selector takes the inverse
                // of isPageMode, while the setting window takes it directly.
                setReadMode(v.getId() == R.id.cartoon_menu_page_h);
                style.setPageItemSelector(!isPageMode());
            }
        });
        mControl.show(ID_SUB_WINDOW, style);
        style.setPageItemSelector(!isPageMode());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 910021:
                // A tap whose payload is not an Integer becomes 0, which onTap ignores.
                onTap(msg.obj instanceof Integer ? (Integer) msg.obj : 0);
                return true;
            case 910025:
                askMobileNetwork();
                return true;
            case 910012:
            case 910017: {
                CartoonHeadResult result = (CartoonHeadResult) msg.obj;
                // 910012 and 910017 both carry a ready head; a result for another cartoon id goes
                // on to the base handler.
                if (result != null && result.mHead != null && isThisBook(result.mHead.mBookId)) {
                    showHead(result.mHead);
                    return true;
                }
                break;
            }
            case 910018: {
                CartoonHeadResult result = (CartoonHeadResult) msg.obj;
                if (result != null && result.mHeader != null && isThisBook(result.mHeader.bookId)) {
                    sHeadLoading = false;
                    // The failed id is remembered, so loadNeighbour skips it and any placeholder
                    // waiting for it shows retry.
                    failedPaintIds.add(result.mHeader.paintId);
                    APP.showToast(R.string.book_open_error);
                    // the chapter opened in place of the pages shown failed: back to the page left (the read position)
                    int leftPaintId = session.getReadPageIndex();
                    // The screen goes back only when no chapter is shown yet, the failure is the
                    // opened chapter, and the saved read chapter is a different valid one. After
                    // openPaint the saved chapter becomes openPaintId, so if it fails too the
                    // condition no longer holds and the fallback cannot loop.
                    if (adapter.getFirstChapterId() == -1 && result.mHeader.paintId == openPaintId
                            && leftPaintId >= 1 && leftPaintId != openPaintId) {
                        // getReadOffset is used as the page, raised to at least 1.
                        openPaint(leftPaintId, Math.max(session.getReadOffset(), 1));
                    }
                    // Placeholders on screen are refreshed, so the one waiting for the failed
                    // chapter turns into a retry.
                    showPlaceholders();
                    return true;
                }
                break;
            }
            // no chapter past the last (910019) or before the first (910020): the book's end on that side
            case 910019:
            case 910020:
                sHeadLoading = false;
                showPlaceholders();
                return true;
            case 600: {
                // a paid chapter's order page, over the reader (the current charge order)
                APP.hideProgressDialog();
                Intent intent = new Intent(this, ActivityFee.class);
                intent.putExtra("start_from", 2);
                // Request code 4096 ties the order page's result to onActivityResult.
                startActivityForResult(intent, 4096);
                return true;
            }
            // a batch's chapter kept or failed: its queue goes on, as the store page hands it on
            case 910003:
                // Both batch messages go straight to the download manager singleton, whatever book
                // the result belongs to.
                CartoonDownloadManager.getInstance().markPaintFinished((CartoonDownloadResult) msg.obj);
                return true;
            case 910004:
                CartoonDownloadManager.getInstance().retryPaint((CartoonDownloadResult) msg.obj);
                return true;
            case 910015:
            case 910016: {
                CartoonDownloadResult result = (CartoonDownloadResult) msg.obj;
                if (result != null && isThisBook(result.mCartoonId)) {
                    showPage(result);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        // Unhandled messages, and results for another book, go to ActivityBase.
        return super.handleMessage(msg);
    }

    /** 夜间遮罩只盖页面, 不盖自己画夜间的菜单 */
    @Override
    public NightModeListener getNightShadowView() {
        return root;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 4096) {
            return;
        }
        // Whatever the outcome, the head request counts as finished, so onResume and scrolling may
        // request again.
        sHeadLoading = false;
        if (resultCode == 0) {
            // the order page closed unpaid: the order is dropped and the chapter's head step ends as failed
            FeeManager.getInstance().dropCurrent();
        }
    }

    /** 打开着的阅读页收到新的 intent (目录选章: SINGLE_TOP|CLEAR_TOP): 打开它要的章节与页, 另一本漫画则重建 */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // isThisBook compares with the current cartoonId, so a different cartoon rebuilds the
        // whole screen instead of reusing this page list.
        if (!isThisBook(intent.getStringExtra("cartoonId"))) {
            recreate();
            return;
        }
        // after onResume, so that the chapter's head (APP.sendMessage) reaches this reader, the screen in front
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Clamped like the extras in onCreate, and opened through openPaint, which clears
                // the list and the failure set.
                openPaint(Math.max(intent.getIntExtra("paintId", 1), 1), Math.max(intent.getIntExtra("pageId", 1), 1));
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 打开的菜单与窗口先收到按键 (返回键关闭最上层)
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sShowing is set before the reload check and cleared first thing in onPause.
        sShowing = true;
        // back from the order page: the ordered chapter's head, kept while that page was in front, shows now
        if (!sHeadLoading && adapter.getFirstChapterId() == -1
                && FILE.isExist(PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(openPaintId)))) {
            loadPaint(openPaintId, openPageId);
        }
        if (sNeedShowUpdateFail) {
            // Cleared before the toast, so the toast shows only once.
            sNeedShowUpdateFail = false;
            APP.showToast(R.string.reminder_update_fail);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sShowing = false;
        // The session is paused before its book item is saved, so the saved record carries what
        // the session holds at that moment.
        session.pause();
        if (session.getBookItem() != null) {
            DBAdapter.getInstance().updateBook(session.getBookItem());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The danmu pages of both adapters are released before the session they were built on.
        danmuController.releasePages(adapter, pagerAdapter);
        session.release();
    }
}
