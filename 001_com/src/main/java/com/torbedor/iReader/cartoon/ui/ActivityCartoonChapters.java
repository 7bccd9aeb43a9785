/*
 * Shows a cartoon's table of contents as a two-page pager: a chapter list with a download
 * shortcut, and a bookmark list. onCreate builds both pages, shows a loading overlay and starts a
 * CartoonPaintListThread. Its listener posts the parsed chapters through APP.sendMessage with a
 * code chosen by the result state, and handleMessage passes codes 910008 and 910009 to
 * onPaintsLoaded. onPaintsLoaded applies the stored sort direction, fills the chapter adapter and
 * scrolls to the chapter being read, or shows a tappable error that reruns the same request.
 * Bookmarks are read from DBAdapter when the pages are built and read again after each deletion,
 * and each deletion is also queued to CloudSyncManager under keys built from the book id and the
 * mark position.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintListListener;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 目录页， 包括章节和书签两个 tab
 *
 */
public class ActivityCartoonChapters extends CartoonDownloadActivity {
    /**
     * Title bar view; its background is set from ThemeUtil at creation and again on each theme
     * change.
     */
    private View header;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;

    /**
     * Holds the two page containers in a fixed order, chapters at index 0 and bookmarks at index
     * 1, which getPageTitle and onPageChanged rely on.
     */
    private ChapterPagerAdapter pagerAdapter;

    /**
     * Read from the intent extras and passed to Integer.parseInt in several places, so it must be
     * a numeric string.
     */
    private String cartoonId;
    private String bookName;

    /**
     * One inflated overlay serves both as the progress view and as the load-error view, stacked
     * above the chapter list.
     */
    private View loadingView;

    /**
     * Replaced by a fresh database query after a single deletion, and cleared in place after a
     * bulk deletion.
     */
    private List<BookMark> bookMarks;// 书签
    private int markCount;// 书签数量
    /**
     * Compared with each chapter's mPaintId to choose where the list first scrolls; a missing
     * extra leaves it 0.
     */
    private int readingChapterId;// 当前正在读的chap id

    /**
     * Set by the page listener; handleDownloadResult refreshes rows only while this is 0, the
     * chapter page.
     */
    private int currentPage; // 当前页面
    private int margin; // 15dp

    private ListView chapterList; // 章节目录
    private ListView markList; // 书签

    private FrameLayout markContainer, chapterContainer;// 书签、章节容器

    /**
     * Created in initViews, so onResume and onNewIntent depend on onCreate having run first.
     */
    private CartoonChapterAdapter chapterAdapter;
    /**
     * Created only when bookmarks exist at build time; otherwise it stays null.
     */
    private CartoonBookmarkAdapter markAdapter;
    /**
     * Hidden until a non-empty chapter list has loaded.
     */
    private FrameLayout downloadIcon;
    /**
     * Badge inside the download icon showing the downloaded count that CartoonDownloadManager
     * reports for this cartoon.
     */
    private UIPointFrameLayout downloadPoint;

    /**
     * Codes 910008 and 910009 carry a ParserPaints in msg.obj and load the list. Code 910010 is
     * only marked consumed, with no UI change here. Every other code goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean consumed = false;

        switch (msg.what) {
            default:
                break;

            case 910008:
            case 910009:
                // There is no break here on purpose: after loading, control runs on into the
                // 910010 case so the message is marked consumed.
                onPaintsLoaded((ParserPaints) msg.obj);
                // fall through
            case 910010:
                consumed = true;
                break;
        }
        // When consumed is true the superclass is skipped, so it sees only codes not handled
        // above.
        return consumed || super.handleMessage(msg);
    }

    /**
     * Called by CartoonPaintListThread. It does not touch views; it forwards the result through
     * APP.sendMessage with one code per state: 1 maps to 910010, 2 to 910009, 4 to 910008, and any
     * other state is dropped.
     */
    private CartoonPaintListListener downloadListener = new CartoonPaintListListener() {

        @Override
        public void onPaintListResult(int fromState, ParserPaints paints, String url) {
            switch (fromState) {
                case 1:
                    APP.sendMessage(910010, paints);
                    break;

                case 2:
                    // For states 2 and 4 the head cache for this cartoon is reloaded before the
                    // message is posted; state 1 skips this.
                    PaintHeadCache.getInstance().load(cartoonId);
                    APP.sendMessage(910009, paints);
                    break;

                case 4:
                    PaintHeadCache.getInstance().load(cartoonId);
                    APP.sendMessage(910008, paints);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Order matters. parseIntent must run before initViews, because initViews parses cartoonId and
     * hands readingChapterId to the chapter adapter. initViews must run before initViewPager,
     * which needs pagerAdapter, and before showLoading, which needs loadingView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_chapter_layout);
        header = findViewById(R.id.ll_header);
        header.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_cartoon_chapter_tab);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);
        margin = Util.dipToPixel2(getApplicationContext(), 15);

        Intent intent = getIntent();
        parseIntent(intent);
        initViews();
        initViewPager();
        showLoading();

        // The retry click in showLoadError builds the same request with the same arguments.
        CartoonPaintListThread.PaintListRequest request = new CartoonPaintListThread.PaintListRequest(true, false,
                cartoonId);
        CartoonPaintListThread thread = new CartoonPaintListThread(request);

        thread.setListener(downloadListener);
        thread.start();

    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        header.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    /**
     * A tab click moves the pager. Selecting a page records it in currentPage and calls
     * onPageChanged, which shows or hides the sort menu item.
     */
    private void initViewPager() {
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {

            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });

        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                onPageChanged(currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * Reads the extras again on the running activity and re-marks the reading chapter without
     * loading the chapter list again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
        chapterAdapter.setSelectedPaintId(readingChapterId);
        chapterAdapter.notifyDataSetChanged();
        // The offset of one third of the list height puts the target row about a third of the way
        // down instead of at the very top.
        chapterList.setSelectionFromTop(readingChapterId, chapterList.getMeasuredHeight() / 3);
    }

    /**
     * A null intent or missing extras leaves all three fields unchanged; a missing key yields null
     * for the strings and 0 for readingChapterId.
     */
    private void parseIntent(Intent intent) {
        Bundle extra = intent == null ? null : intent.getExtras();

        if (extra != null) {
            cartoonId = extra.getString("cartoonId");
            bookName = extra.getString("bookName");
            readingChapterId = extra.getInt("readingChapterId");

        }
    }

    /**
     * Rebinds the single visible chapter row that matches the download result, then refreshes the
     * badge count whether or not obj is null.
     */
    @Override
    protected void handleDownloadResult(CartoonDownloadResult obj) {
        if (obj != null) {
            // 在章节页时刷新对应条目
            if (currentPage == 0) {
                // Only the row views currently attached to the list are scanned, so a chapter
                // scrolled off screen is not rebound here.
                int childCount = chapterList.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = chapterList.getChildAt(i);
                    // Relies on each row view carrying its CartoonPaint under R.id.tag_key.
                    CartoonPaint tag = (CartoonPaint) child.getTag(R.id.tag_key);

                    // Both the paint id and the cartoon id must match, because a download result
                    // can belong to a different cartoon.
                    if (obj.mPaintId == tag.mPaintId && tag.mCartoonId.equals(obj.mCartoonId)) {
                        chapterAdapter.bindView(child, tag, obj.mDOWNLOAD_INFO);
                        break;
                    }
                }
            }

        }

        if (downloadPoint != null) {
            downloadPoint.setPoint(CartoonDownloadManager.getInstance().getDownloadedCount(cartoonId));
        }
    }

    /**
     * Rebinds every row so that download state changed on another screen shows on return, and
     * refreshes the badge as well.
     */
    @Override
    protected void onResume() {
        super.onResume();
        chapterAdapter.notifyDataSetChanged();

        if (downloadPoint != null) {
            downloadPoint.setPoint(CartoonDownloadManager.getInstance().getDownloadedCount(cartoonId));
        }
    }

    /**
     * The sort title shows the stored direction: when isChapterSort is true the item reads
     * cartoon_chapter_sort, otherwise cartoon_chapter_sort_r.
     */
    @Override
    public void assembleToolbar() {

        mToolbar.setTitle(StringUtil.formatTitle(bookName));

        String sort = CartoonHelper.isChapterSort(cartoonId) ? APP.getString(R.string.cartoon_chapter_sort)
                : APP.getString(R.string.cartoon_chapter_sort_r);
        mToolbar.inflateMenu(R.menu.menu_cartoon_chap);
        mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id).setTitle(sort);
    }

    /**
     * Every click returns true. When no chapters are loaded, nothing changes: the stored
     * direction, the item title and the list stay as they are.
     */
    @Override
    public boolean onToolMenuItemClick(MenuItem item) {

        List<CartoonPaint> chapters = null;

        if (chapterAdapter != null) {
            chapters = chapterAdapter.getPaints();
        }

        if (chapters != null && chapters.size() > 0) {
            boolean isSort = CartoonHelper.isChapterSort(cartoonId);
            // The stored flag is flipped first, and the title is then chosen from the old value.
            // For example, old true gives new false and the title sort_r, the same pairing
            // assembleToolbar uses.
            CartoonHelper.setChapterSort(cartoonId, !isSort);

            if (isSort) {
                item.setTitle(R.string.cartoon_chapter_sort_r);
            } else {
                item.setTitle(R.string.cartoon_chapter_sort);
            }

            SettingsEventReporter.clickWithBlock("read_note", "阅读页目录想法", cartoonId, "order", "正倒序", "catalog", "目录",
                    null);

            if (chapters != null && chapters.size() > 0) {
                // Reverses the adapter's own list in place instead of reloading it, then passes
                // the same reference back to setPaints.
                Collections.reverse(chapterAdapter.getPaints());
                chapterAdapter.setPaints(chapterAdapter.getPaints());
            }
            return true;
        }
        return true;
    }

    /**
     * Builds both pager pages in code, the chapter page first and the bookmark page second, and
     * stores them in pages. The views are created with the application context.
     */
    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void initViews() {
        pagerAdapter = new ChapterPagerAdapter();
        pages = new ArrayList<View>();

        chapterContainer = new FrameLayout(getApplicationContext());
        chapterList = new ListView(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with a null parent, which is why the InflateParams lint warning is suppressed.
        loadingView = inflater.inflate(R.layout.loading_anim_layout, null);

        chapterList.setCacheColorHint(Color.TRANSPARENT);
        chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        chapterList.setCacheColorHint(Color.TRANSPARENT);
        chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
        chapterList.setDividerHeight(1);

        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setHorizontalScrollBarEnabled(false);
        chapterList.setScrollingCacheEnabled(false);
        chapterList.setFadingEdgeLength(0);
        chapterList.setScrollbarFadingEnabled(false);
        chapterList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long _id) {
                CartoonPaint item = chapterAdapter.getPaint(position);
                // Opens this chapter by cartoon id and paint id with a third argument of 1, then
                // closes the contents screen.
                CartoonUtils.openCartoon(Integer.parseInt(item.mCartoonId), item.mPaintId, 1);
                FeeManager.getInstance().setExtraInfo("CLI_chapter_click", "chapList");
                finish();
            }
        });

        chapterAdapter = new CartoonChapterAdapter(getApplicationContext(), readingChapterId);
        chapterList.setAdapter(chapterAdapter);

        downloadIcon = (FrameLayout) View.inflate(getApplicationContext(), R.layout.cartoon_chapter_download_icon, null);
        downloadPoint = (UIPointFrameLayout) downloadIcon.findViewById(R.id.point_down_num);

        FrameLayout.LayoutParams icLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pins the download icon to the bottom-right corner over the chapter list; the
        // RtlHardcoded suppression covers Gravity.RIGHT.
        icLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        downloadIcon.setLayoutParams(icLp);
        downloadIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the selection screen for this cartoon with an empty string and 0 as the
                // other arguments.
                CartoonUtils.openSelectionsFragment(cartoonId, "", 0);

                BEvent.event("dwnMenu_click");
            }
        });
        downloadIcon.setVisibility(View.GONE);

        // The order of the addView calls sets the stacking: the list at the bottom, the icon above
        // it, and loadingView on top so it covers both while visible.
        chapterContainer.addView(chapterList);
        chapterContainer.addView(downloadIcon);
        chapterContainer.addView(loadingView);

        pages.add(chapterContainer);

        // 书签
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        // Bookmarks are looked up through the book row whose id is the numeric cartoonId; when
        // there is no such row, the bookmark page gets the empty placeholder.
        bookMarks = book != null ? DBAdapter.getInstance().queryBookMarksA(book.mID) : null;

        markContainer = new FrameLayout(getApplicationContext());

        // The mark ListView and its adapter are created only when marks were found at build time;
        // otherwise showNoMarks fills markContainer.
        if (bookMarks != null && bookMarks.size() > 0) {
            markList = new ListView(getApplicationContext());
            markList.setCacheColorHint(Color.TRANSPARENT);
            markList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            markList.setVerticalScrollBarEnabled(false);
            markList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
            markList.setDividerHeight(1);
            markList.setVerticalScrollBarEnabled(false);
            markList.setHorizontalScrollBarEnabled(false);
            markList.setScrollingCacheEnabled(false);
            markList.setFadingEdgeLength(0);
            markList.setScrollbarFadingEnabled(false);
            markList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    // The mark is read from the row's tag instead of the click index, and a row
                    // without a tag is ignored.
                    BookMark bookmark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookmark != null) {
                        // parseOpenPosition splits the stored position into two ints, which fill
                        // the same openCartoon argument slots that the chapter click fills with
                        // the paint id and 1.
                        int[] args = CartoonUtils.parseOpenPosition(bookmark.mPositon);
                        CartoonUtils.openCartoon(Integer.parseInt(cartoonId), args[0], args[1]);
                        finish();
                    }
                }
            });

            markList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                    BookMark bookmark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookmark != null) {
                        showMarkMenu(bookmark);
                    }
                    // Returns true even when no mark was found, so the long press counts as
                    // handled either way.
                    return true;
                }
            });

            markAdapter = new CartoonBookmarkAdapter(getApplicationContext(), cartoonId);
            markList.setAdapter(markAdapter);
            markAdapter.setBookmarks(bookMarks);

            markContainer.addView(markList);

        } else {
            showNoMarks();
        }

        pages.add(markContainer);

        // setPages keeps a reference to this same list and notifies the pager.
        pagerAdapter.setPages(pages);
    }

    // 加载书本和章节完成
    private void onPaintsLoaded(ParserPaints paints) {
        hideLoading();

        if (paints != null && paints.mCartoonName != null) {
            mToolbar.setTitle(StringUtil.formatTitle(paints.mCartoonName));
        }

        List<CartoonPaint> chapters = paints == null ? null : paints.getPaints();

        if (chapters != null && chapters.size() > 0) {

            // 如果是逆序,从倒数第一章开始
            boolean isSort = CartoonHelper.isChapterSort(cartoonId);
            if (isSort) {
                // Reverses the list from paints in place, so the adapter and the position search
                // below both see the displayed order.
                Collections.reverse(chapters);
            }

            chapterAdapter.setPaints(chapters);

            /** 定位到正在读章节 */
            int position = 0;
            // Finds the index of the reading chapter in displayed order. For example, with 10
            // chapters and the reading one at index 2, reversal moves it to index 7. When no
            // chapter matches, position stays 0 and the list starts at the top.
            for (int i = 0, size = chapters.size(); i < size; i++) {
                CartoonPaint chapter = chapters.get(i);
                if (readingChapterId == chapter.mPaintId) {
                    position = i;
                    break;
                }
            }

            position = position < 0 ? 0 : position;

            chapterList.setSelectionFromTop(position, chapterList.getMeasuredHeight() / 3);

            // The download shortcut and its count appear only after a non-empty chapter list has
            // loaded.
            downloadIcon.setVisibility(View.VISIBLE);
            downloadPoint.setPoint(CartoonDownloadManager.getInstance().getDownloadedCount(cartoonId));

        } else {
            showLoadError();
        }
    }

    /**
     * Turns the overlay back to its progress state, hiding the message container that
     * showLoadError may have shown.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Switches the shared overlay from the progress bar to an error icon and message; tapping the
     * message retries.
     */
    private void showLoadError() {
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);

        ImageView icon = (ImageView) loadingView.findViewById(R.id.loading_anim_image);
        TextView msg = (TextView) loadingView.findViewById(R.id.loading_anim_txt);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.cartoon_chapter_error_prompt);

        String str = getResources().getString(R.string.cartoon_chapter_load_error);
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        // Colors the text from the character after the first comma to the end. For "Load
        // failed,tap to retry", only "tap to retry" is colored. When there is no comma, indexOf
        // returns -1, the span starts at 0, and the whole text is colored.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e8554d")), str.indexOf(',') + 1, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        msg.setText(ssb);
        msg.setVisibility(View.VISIBLE);
        // The retry repeats onCreate's request with the same listener, so the result arrives
        // through handleMessage again.
        msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoading();

                CartoonPaintListThread.PaintListRequest request = new CartoonPaintListThread.PaintListRequest(true, false, cartoonId);
                CartoonPaintListThread thread = new CartoonPaintListThread(request);

                thread.setListener(downloadListener);
                thread.start();
            }
        });

        // Set last because hideLoading may have hidden the overlay.
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a separate instance of the same layout, so the chapter page's loadingView is
     * untouched, and clears markContainer so the placeholder replaces any mark list.
     */
    private void showNoMarks() {

        ViewGroup emptyView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_anim_layout, null);
        emptyView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        emptyView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);

        ImageView icon = (ImageView) emptyView.findViewById(R.id.loading_anim_image);
        TextView msg = (TextView) emptyView.findViewById(R.id.loading_anim_txt);

        icon.setImageResource(R.drawable.bookmarks_empty_icon);
        msg.setText(R.string.tip_book_no_mark);

        markContainer.removeAllViews();
        markContainer.addView(emptyView);
    }

    /**
     * Activity-level page list handed to pagerAdapter, whose own pages field then refers to this
     * same list.
     */
    private ArrayList<View> pages;

    /**
     * Each page is a fixed, long-lived view: instantiateItem attaches the stored view and
     * destroyItem detaches it, so pages are never rebuilt.
     */
    class ChapterPagerAdapter extends PagerAdapter {

        private List<View> pages;

        public ChapterPagerAdapter() {
        }

        public void setPages(List<View> pages) {
            this.pages = pages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View child = pages.get(position);
            container.addView(child);
            return child;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Ignores positions past the end of the current page list.
            if (position < pages.size()) {
                container.removeView(pages.get(position));
            }
        }

        /**
         * Titles by index: 0 is the chapter tab, 1 is the bookmark tab, and any other index gets
         * an empty string.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            switch (position) {
                case 0:
                    title = getResources().getString(R.string.read_chap);
                    break;

                case 1:
                    title = getResources().getString(R.string.read_mark);
                    break;

                default:
                    break;
            }
            return title;
        }
    }

    /**
     * Page 0 shows and enables the sort item and reports a catalog event. Any other page disables
     * and hides it and logs bookmark_view.
     */
    public void onPageChanged(int currentIndex) {
        MenuItem sort = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);

        if (currentIndex == 0) {
            sort.setVisible(true);
            sort.setEnabled(true);

            TranslateAnimation left2Right = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            left2Right.setDuration(300);
            left2Right.setFillAfter(true);

            SettingsEventReporter.clickWithBlock("read_note", "阅读页目录想法", cartoonId, "catalog", "目录", "catalog", "目录", null);
        } else {
            TranslateAnimation right2Left = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            right2Left.setDuration(300);
            right2Left.setFillAfter(true);
            right2Left.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    sort.setVisible(false);
                }
            });

            sort.setEnabled(false);
            sort.setVisible(false);

            BEvent.event("bookmark_view");
        }
    }

    /**
     * 长按菜单
     */
    public void showMarkMenu(final BookMark bookMark) {
        if (bookMark == null) {
            return;
        }

        Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        map.put(1, APP.getResources().getString(R.string.mark_delete));
        map.put(2, APP.getResources().getString(R.string.mark_clear));

        mListDialogHelper = new ListDialogHelper(this, map);
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {

                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        // The cloud deletion is queued before the local row is removed, using this
                        // mark's position to build the key.
                        syncBookMark(cartoonId, bookMark);
                        DBAdapter.getInstance().deleteBookMark(bookMark.mID);
                        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
                        // Reloads from the database instead of editing the list, so the adapter
                        // shows the stored state.
                        bookMarks = DBAdapter.getInstance().queryBookMarksA(book.mID);

                        // When the last mark is gone, the placeholder replaces the list in
                        // markContainer; the adapter is still given the new result.
                        if (bookMarks == null || bookMarks.size() < 1) {
                            showNoMarks();
                        }
                        markAdapter.setBookmarks(bookMarks);
                        break;

                    case 2:
                        // Clearing all marks goes through a confirmation dialog, and only its
                        // footer event 11 leads to deleteAllMarks.
                        confirmClearMarks(APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;

                    default:
                        break;
                }
            }
        };

        mListDialogHelper.buildDialogSys(this, listener).show();

    }

    private void confirmClearMarks(String text) {
        APP.showDialog_custom(APP.getString(R.string.mark_clear), text, R.array.alert_btn_d, listener_default, true, null);
    }

    /**
     * Handles the clear-all confirmation: event 11 deletes every mark, and any other button does
     * nothing.
     */
    private IDefaultFooterListener listener_default = new IDefaultFooterListener() {

        @Override
        public void onEvent(int which, Object object) {
            if (which == 11) {
                deleteAllMarks();
            }
        }
    };

    /**
     * clearBookMarks queues cloud deletions and returns the book's row id, or 0 when the id is
     * empty or no book exists; that id drives the local bulk delete. The list is cleared and the
     * placeholder shown only when the database reports success.
     */
    private void deleteAllMarks() {
        long ret = clearBookMarks(cartoonId);
        boolean status = DBAdapter.getInstance().deleteBookMarkByBookId(ret);
        if (status) {
            bookMarks.clear();
            showNoMarks();
        }
        markAdapter.setBookmarks(bookMarks);
    }

    /**
     * Queues a single-key cloud deletion of type 1 for one mark; an empty book id skips it.
     */
    private void syncBookMark(String bookId, BookMark mark) {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        String key = CloudBookUtil.joinKey(bookId, mark.mPositon);
        ArrayList<String> list = new ArrayList<String>();
        list.add(key);
        // This call takes the type before the book id, while queueDeletionByKey in clearBookMarks
        // takes the book id first.
        CloudSyncManager.getInstance().queueDeletion(1, bookId, list);
    }

    /**
     * Collects one cloud key per stored mark of this book and queues them all in one call; with no
     * marks the list is empty but is still queued.
     */
    private long clearBookMarks(String bookId) {
        if (StringUtil.isEmpty(bookId)) {
            return 0;
        }
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (book == null) {
            return 0;
        }
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(book.mID);
        int len = marks == null ? 0 : marks.size();
        for (int i = 0; i < len; i++) {
            String key = CloudBookUtil.joinKey(bookId, marks.get(i).mPositon);
            list.add(key);
        }
        CloudSyncManager.getInstance().queueDeletionByKey(bookId, 1, list);
        return book.mID;
    }
}
