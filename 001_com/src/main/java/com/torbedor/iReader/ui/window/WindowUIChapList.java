/*
 * Builds a side panel for the reading screen that shows the book title, a tabbed ViewPager of
 * caller-supplied pages and a bottom action bar whose role depends on the selected tab. Callers
 * set the tab data, pages, colors and book name before build(). build() inflates the layout, sizes
 * the panel to a fraction of the screen width and applies the background.
 * setOnBottomClickListener() needs the bottom bar that build() creates. The selected tab index is
 * kept in a static field, so a later panel opens on the same tab. For ordered-chapter books it
 * registers download listeners and turns their progress callbacks into a percentage shown in the
 * bottom bar on the UI thread.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.View.box.ZYTabView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.BulkDownloadEvent;
import com.torbedor.iReader.core.ebk3.BulkDownloadListener;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.DisplayUtil;

import app.readorder.ChapPackDownloadTask;
import app.readorder.OrderDispatcher;

import adapter.OnItemSelectListener;

import app.reader.helper.ReadNoteEventLogger;

import java.util.List;

public class WindowUIChapList extends AbsGestureWindow {
    public static int gMarkLastOffset = 0;
    public static int gMarkLastIndex = 0;
    public static int CHAPTER_INDEX = 2;
    /**
     * Static, so the last selected tab survives across panel instances; it starts on
     * CHAPTER_INDEX, which updateBottomLayout treats as the ordering page (index 2).
     */
    public static int gTabIndex = CHAPTER_INDEX;
    public static int gNotesLastOffset = 0;
    public static int gNotesLastIndex = 0;

    private ViewGroup mChapListGroup;
    private TextView mTitleView;
    private ZYTabView mTabView;
    private ZYViewPager mViewPager;
    private String mBookName;
    private PagerAdapter mPagerAdapter;
    private List<View> mPagerViews;
    private OnItemSelectListener mBottomClickListener;
    /**
     * Receives the end value of each download progress callback while the ordering page is
     * showing.
     */
    private InvalidateChapCacheProgress mProgressListener;

    // 跟 初始化intTab配合使用
    private int[] mTabData;
    /**
     * Index of the page on screen; updateBottomLayout and the progress callback both key off it,
     * so it must follow every page change.
     */
    private int mCurrentPage = 0;

    public LinearLayout mBottomLayout;

    public int mBGColor;
    public String mBGPath;
    public int mFontColor;

    private static final float SCALE_LARGE = 0.8875f;// 竖屏时窗口宽度比例
    private static final float SCALE_SMALL = 0.618f;// 横屏时窗口宽度比例

    private BaseBook mBook;
    private int mWidth;
    private int mHeight;

    public WindowUIChapList(Context context, BaseBook book, int w, int h) {
        super(context);
        mBook = book;
        mWidth = w;
        mHeight = h;
    }

    public WindowUIChapList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowUIChapList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void build(int animIn) {
        super.build(animIn);

        disableFocus();
        enableAnimation();

        int topPadding = DisplayUtil.getInsets()[0];
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_chap_list2, null);
        root.setPadding(topPadding, 0, 0, 0);
        mChapListGroup = (ViewGroup) root.findViewById(R.id.chap_list_group);
        mTitleView = (TextView) root.findViewById(R.id.chap_list_title);
        if (DisplayUtil.hasTopInset()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTitleView.getLayoutParams();
            params.topMargin += DisplayUtil.topInset;
        }

        // 根据预置判断书名繁简切换
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            mBookName = core.convertStrFanJian(mBookName, 1);
        }

        mTitleView.setText(mBookName);
        mTitleView.setTextColor(mFontColor);
        mViewPager = (ZYViewPager) root.findViewById(R.id.chapViewPager);
        mBottomLayout = (LinearLayout) root.findViewById(R.id.exportNotes);
        mPagerAdapter = new CPPagerAdapter();
        // The adapter is set before setCurrentItem so the restored index can refer to an existing
        // page; mCurrentPage is then read back from the pager rather than copied from gTabIndex.
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(gTabIndex);
        mCurrentPage = mViewPager.getCurrentItem();
        mTabView = (ZYTabView) root.findViewById(R.id.aliquot_ex);
        mTabView.setTabTextSize(16);
        mTabView.setUnSelectedTabColor(mFontColor);
        // buildTab consumes mTabData, so intTab must be called before build.
        mTabView.buildTab(mTabData);
        // The divider color keeps the font's RGB and cuts its alpha to a tenth: for 0xFF333333 the
        // alpha 255 becomes 25 (0x19), giving 0x19333333.
        int divColor = (int) ((mFontColor >>> 24) * 0.1F) << 24;
        divColor += mFontColor & 0x00ffffff;
        mTabView.setDivColor(divColor);
        root.findViewById(R.id.chap_list_div).setBackgroundColor(divColor);
        mTabView.setIndexSelected(gTabIndex);
        mTabView.setOnTabClickedListener(new ZYTabView.OnHeadTabClickedListener() {
            @Override
            public void onTabClicked(int index, View v) {
                // Tab clicks only move the pager; tab selection and the bottom bar are then
                // updated in onPageSelected.
                mViewPager.setCurrentItem(index);
            }
        });

        applyBackground();

        mViewPager.setOnPageChangeListener(mPageChangeListener);

        // When the constructor got no size (0 or negative), the display metrics are used instead.
        int rWidth = 0;
        if (mWidth > 0) {
            rWidth = mWidth;
        } else {
            rWidth = this.getResources().getDisplayMetrics().widthPixels;
        }

        int rHeight = 0;
        if (mHeight > 0) {
            rHeight = mHeight;
        } else {
            rHeight = this.getResources().getDisplayMetrics().heightPixels;
        }

        // An area wider than tall gets the narrower 0.618 ratio, otherwise 0.8875; for a 1080x1920
        // portrait screen the panel is (int)(1080 × 0.8875) = 958 px wide and fills the height.
        float scale = rWidth > rHeight ? SCALE_SMALL : SCALE_LARGE;

        int width = (int) (rWidth * scale);
        LinearLayout.LayoutParams layoutparms = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        addRoot(root, layoutparms);

        // Runs after addRoot so the download listeners and the bottom bar for the restored page
        // are set up once all views exist.
        invalidateChapDownloadProgress();
        updateBottomLayout();
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Moves the tab indicator continuously with the swipe offset.
            mTabView.updateSelectDive(position, positionOffset);
        }

        @Override
        public void onPageSelected(int index) {
            // Writing the static index lets the next panel reopen on this tab.
            gTabIndex = index;
            mTabView.setIndexSelected(index);
            mCurrentPage = index;
            updateBottomLayout();
            ReadNoteEventLogger.logShowEvent(String.valueOf(mBook.getBookItem().mBookID), index);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public void intTab(int[] TabArray) {
        this.mTabData = TabArray;
    }

    /**
     * Serves the caller's prebuilt views directly as pager pages, so each view is also its own key
     * object.
     */
    class CPPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // There are no pages until setPagers is called.
            return mPagerViews == null ? 0 : mPagerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "".toString();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mPagerViews.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view may still be attached to an earlier container, and Android rejects adding a
            // child that already has a parent, so it is detached first; a null entry yields no
            // page.
            View v = mPagerViews.get(position);
            if (v == null) {
                return null;
            } else {
                View tabpager = v;
                if (tabpager.getParent() != null) {
                    ((ViewGroup) tabpager.getParent()).removeView(tabpager);
                }
                container.addView(tabpager);
                return v;
            }
        }
    }

    /**
     * 设置底部监听事件
     * 
     * @param bottomClickListener
     */
    public void setOnBottomClickListener(OnItemSelectListener bottomClickListener, InvalidateChapCacheProgress progressListener) {
        mBottomClickListener = bottomClickListener;
        mProgressListener = progressListener;
        // Requires build() to have run, since mBottomLayout is only created there.
        mBottomLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBottomClickListener != null) {
                    // The tag comes from updateBottomLayout: 0 on the ordering page and 2 on the
                    // notes page. Tags 0 and 1 are reported as 1, 2 stays 2, and any other value
                    // passes through unchanged.
                    int type = (Integer) v.getTag();

                    switch (type) {
                    case 0:
                        type = 1;
                        break;
                    case 1:

                        break;
                    case 2:
                        type = 2;
                        break;
                    }
                    mBottomClickListener.onSelect(type);
                }

            }
        });
    }

    public void setPagers(List<View> pagerViews) {
        mPagerViews = pagerViews;
    }

    public void notifyDataSetChanged() {

        if (mPagerAdapter != null) {
            // Refreshes the pages, then rebuilds the bottom bar for the current page.
            mPagerAdapter.notifyDataSetChanged();
        }
        updateBottomLayout();
    }

    public void initShowInfor(int bgcolor, int fontColor, String bgPath) {
        mBGColor = bgcolor;
        mFontColor = fontColor;
        mBGPath = bgPath;
    }

    public void setBookName(String name) {
        mBookName = name;
    }

    /**
     * Reports every point as inside this window.
     */
    @Override
    protected boolean contains(float x, float y) {
        return true;
    }

    /**
     * With no background path the plain color is used. Otherwise the image loaded through
     * VolleyLoader becomes the background, and if no image is returned the background is left
     * unchanged. Any error is caught and logged so building the panel goes on.
     */
    private void applyBackground() {
        try {
            if (TextUtils.isEmpty(mBGPath)) {
                mChapListGroup.setBackgroundColor(mBGColor);
            } else {
                Bitmap b = VolleyLoader.getInstance().get(APP.getAppContext(), mBGPath);
                if (b != null) {

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    BitmapDrawable bd = new BitmapDrawable(b);

                    // Images narrower than 400 px are tiled in both directions.
                    if (b.getWidth() < 400) {
                        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    }

                    bd.setBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
                    bd.draw(canvas);
                    mChapListGroup.setBackgroundDrawable(bd);
                }

            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }

    }

    /**
     * Rewrites the bottom bar whenever the page or data changes. Page 0 hides it, page 1 (notes)
     * offers export, page 2 (ordering) offers the ordered-chapter download, and any other page
     * leaves it as it was. INVISIBLE keeps the bar's space, while GONE removes it.
     */
    private void updateBottomLayout() {
        if (mBottomLayout == null)
            return;
        
        // Child 0 is used as the divider and child 1 as the label, so the layout must keep that
        // order.
        TextView tView = (TextView) mBottomLayout.getChildAt(1);
        
        int divColor = (int) ((mFontColor >>> 24) * 0.1F) << 24;
        divColor += mFontColor & 0x00ffffff;
        
        mBottomLayout.getChildAt(0).setBackgroundColor(divColor);
        tView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));

        BookItem book = mBook.getBookItem();
        switch (mCurrentPage) {
        case 0:
            mBottomLayout.setVisibility(View.INVISIBLE);
            break;
        case 1:// 笔记 
            mBottomLayout.setTag(2);
            // The notes export is hidden for book types 3 and 4.
            if (mBook != null && (book.mType == 3 || book.mType == 4)) {
                mBottomLayout.setVisibility(View.INVISIBLE);
            } else {
                mBottomLayout.setVisibility(View.VISIBLE);
            }
            tView.setText(R.string.cloud_my_notebook_edit_daochu);
            Drawable iconN1 = getContext().getResources().getDrawable(R.drawable.export_note);
            int color = Util.getNightColor(getResources().getColor(R.color.theme_color_font));
            iconN1.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tView.setTextColor(color);
            iconN1.setBounds(0, 0, iconN1.getMinimumWidth(), iconN1.getMinimumHeight());
            tView.setCompoundDrawables(iconN1, null, null, null);
            break;
        case 2:// 订购
            // In free mode 1 the bar is removed entirely; otherwise it is shown only for book
            // types 9, 10 and 24 whose chapter list is available.
            if (FreeControl.getInstance().getCurrentMode() == 1) {
                mBottomLayout.setVisibility(View.GONE);
            } else {
                mBottomLayout.setVisibility(View.INVISIBLE);
                mBottomLayout.setTag(0);
                if (mBook != null && (book.mType == 9 || book.mType == 10 || book.mType == 24) && mBook.getChapters(true) != null) {
                    mBottomLayout.setVisibility(View.VISIBLE);
                    tView.setText(R.string.chap_download_ordered);
                    Drawable iconN = getContext().getResources().getDrawable(R.drawable.chap_download_ordered);
                    color = Util.getNightColor(getResources().getColor(R.color.theme_color_font));
                    iconN.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    tView.setTextColor(color);
                    iconN.setBounds(0, 0, iconN.getMinimumWidth(), iconN.getMinimumHeight());
                    tView.setCompoundDrawables(iconN, null, null, null);
                    // Registers the download listener again so progress keeps reaching this panel.
                    invalidateChapDownloadProgress();
                }
            }
            break;
        default:
            break;
        }
    }

    /*************************************************** 章节订购相关代码 **************************************************/

    public void invalidateChapDownloadProgress() {

        // Types 9 and 10 report through the EbkDownloadManager listener, and type 24 through a
        // task listener keyed by the book ID string; other types register nothing. Both paths feed
        // updateChapDownloadProgress.
        if (mBook != null) {
            BookItem bookItem = mBook.getBookItem();
            if (bookItem.mType == 9 || bookItem.mType == 10) {
                BEvent.event("bulk_download");
                EbkDownloadManager.getInstance().setListener( new BulkDownloadListener() {
                    @Override
                    public void onEventProgress(BulkDownloadEvent event, boolean success) {
                        // endChapId is passed as the current value, startChapId as the start and
                        // totalSize as the end.
                        updateChapDownloadProgress(success, event.endChapId, event.startChapId, event.totalSize);
                    }
                });
            } else if (bookItem.mType == 24){
            	OrderDispatcher.getInstance().attachTaskListener(bookItem.mBookID+"", new ChapPackDownloadTask.DownloadProgressListener() {								
					@Override
					public void onEventProgress(ChapPackDownloadTask.DownloadProgressEvent event, boolean success) {
	                	// endIndex - 1 makes the end inclusive.
	                	updateChapDownloadProgress(success, event.currentIndex, event.startIndex, event.endIndex - 1);
					}
        		});
            }
        }
    }

    /**
     * Callbacks may arrive on any thread, so the UI work is posted to the current activity;
     * without one the update is dropped. Updates take effect only while the ordering page is
     * shown.
     */
    public void updateChapDownloadProgress(final boolean success, final int current, final int start, final int end) {
    	if( APP.getCurrActivity() == null )
    		return;
        APP.getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentPage == 2) {
                    // A successful event shows a toast and restores the normal bar; otherwise the
                    // label shows the progress percentage.
                    if (success) {
                        APP.showToast(R.string.chap_download_success);
                        updateBottomLayout();
                    } else {
                        mBottomLayout.setVisibility(View.VISIBLE);
                        TextView tv = (TextView) mBottomLayout.getChildAt(1);
                        tv.setText(String.format(APP.getString(R.string.chap_download_progress), formatProgress(current, start, end)));
                    }
                    if(mProgressListener!=null){
                    	mProgressListener.onProgress(end);
                    }
                }
            }
        });
    }

    private String formatProgress(int current, int start, int end) {
        // Percent of the range covered: with start 10, current 15 and end 30 it asks calcPercent
        // for 5 out of 20 and appends "%".
        return StringUtil.calcPercent(current - start, end - start) + "%";
    }

    /**
     * Lets the caller learn the end value of each download progress update.
     */
    public interface InvalidateChapCacheProgress {
    	void onProgress(int mEndChapId);
    }

}
