/*
 * Builds the slide-in reading menu for comic pages as an overlay. It has a title bar with back,
 * more, download, gift and audio-entry controls, and a bottom area holding a progress seek bar
 * with previous and next chapter buttons above a grid of menu items. It also adds a floating
 * jump-reminder panel and, optionally, an add-to-bookshelf button. Callers must run the setters
 * (menus, column count, listeners, progress values, flags) before build, which reads them all
 * once. Clicks leave through three paths: menu items go to IWindowMenu, title buttons go to
 * ListenerMenuBar with integer tags, and chapter buttons share one listener distinguished by
 * string tags. Progress values are stored multiplied by 100, and the gift shake is limited to once
 * per book per calendar day through a file record.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_EX_TH;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import app.relation.PlayEntryUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 漫画阅读界面的阅读菜单
 */
@SuppressLint("ViewConstructor")
public class WindowCartoonRead extends WindowBase {

    /**
     * Items rendered into the grid by build; build calls size() on this list, so setMenus must run
     * first.
     */
    private ArrayList<MenuItem> mMenuItems;
    /**
     * Column count of the menu grid; build divides by it, so a value of zero throws an
     * ArithmeticException there.
     */
    private int mColumnCount;
    private Line_SeekBar mLineSeekBar;
    /**
     * Second bar from the same layout; build gives it a transparent thumb and disables it, so it
     * only shows a track.
     */
    private SeekBar mDisableSeekBar;
    /**
     * Each grid item carries its MenuItem as its tag (set in createMenuItemView), and that item is
     * forwarded with the clicked view to IWindowMenu; with no IWindowMenu set the click does
     * nothing.
     */
    private View.OnClickListener mMenuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            if (mWindowMenu != null) {
                mWindowMenu.onClickItem(item, v);
            }
        }
    };
    private TextView mPreChapterView;
    private TextView mNextChapterView;
    /**
     * Set by setReadJumpRemind from the reminder panel, so setChapName and setPagePercent do
     * nothing until build has run.
     */
    private TextView mChapterNameView;
    private TextView mPageView;

    private Activity mActivity;
    /**
     * Stored by the overridden setOnClickListener and shared by the previous, next and reset
     * buttons, which are told apart by their tags "Pre", "Next" and "Reset"; build attaches
     * whatever value is here at that moment.
     */
    private View.OnClickListener mChapterClickListener;

    private ImageView mBackButton;
    private ImageView mMoreButton;
    private ImageView mDownloadButton;
    private ImageView mGiftButton;
    private UIPointFrameLayout mDownloadPointView;
    private ImageView mResetButton;
    private ImageView mAddBookshelfView;

    private ImageView mNightIcon;
    private TextView mNightText;
    private ImageView mDanmuCheckIcon;
    private TextView mDanmuCheckText;
    /**
     * Progress bounds and position, each stored multiplied by MAX_PROGRESS_PERCENT; mCurProgress
     * stays -1 until initWindowReadProgress or setProgressParam runs.
     */
    protected int mMaxValue;
    /**
     * Step size handed to the seek bar's two Aliquot objects in build; it is not scaled by 100.
     */
    protected int mMuilt = 1;
    protected int mMinValue;
    protected int mCurProgress = -1;

    private ListenerSeek mSeekListener;
    private WindowMenu_Bar.IRedPointListener mRedPointListener;
    private View mMorePointView;
    private boolean mNightMode;
    /**
     * Scale factor for progress values: chapter 3 of 10 becomes 300 of 1000 on the bar.
     */
    public final int MAX_PROGRESS_PERCENT = 100;
    /**
     * When greater than zero at build time, the catalogue item (id 1) is inflated with a red-point
     * layout showing this count.
     */
    public int cataPointCount = 0;
    private ListenerMenuBar mMenuBarListener;
    private ListenerBright mBrightListener;
    private NightShadowLinearLayout mRemindLayout;
    private IWindowMenu mWindowMenu;
    private AlphaAnimation mRemindAnimation;
    private PopupWindow mMenuPopup;
    private PopupWindow mDownloadGuidePopup;
    /**
     * Title-bar clicks read an Integer tag and pass it as the item id to ListenerMenuBar, together
     * with a Y offset equal to the title bar's top plus its top padding. For tag 18 (the
     * add-to-bookshelf view), the view also slides out to the right and is detached once the
     * animation ends.
     */
    private View.OnClickListener mHeadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int mId = (Integer) v.getTag();
            // Example: a title bar at top 0 with 48 px of top padding gives an offset of 48.
            int animaOffsetY = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (mMenuBarListener != null) {
                mMenuBarListener.onMenuBar(WindowCartoonRead.this.getId(), mId, 0, animaOffsetY);
            }
            if (mId == 18 && mAddBookshelfView != null) {
                Animation remindAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                // Fill-after keeps the view at its slid-out position until the posted removal
                // runs.
                remindAnimation.setFillAfter(true);
                remindAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted to the application handler so it runs after this
                        // callback returns. Clearing the field afterwards makes every later null
                        // check skip the detached view.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                BookSHUtil.removeFromParent(mAddBookshelfView);
                                mAddBookshelfView = null;
                            }
                        });
                    }
                });
                mAddBookshelfView.startAnimation(remindAnimation);
            }
        }
    };

    public WindowCartoonRead(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActivity = context;
    }

    public WindowCartoonRead(Activity context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = context;
    }

    /**
     * Only this constructor sets the book id and gift switch; the other two leave the switch
     * false, so build hides the gift button and startGiftAnimation returns early on the null book
     * id.
     */
    public WindowCartoonRead(Activity context, String bookId, boolean isGiftSwitchOn) {
        super(context);
        mActivity = context;
        mIsGiftSwitchOn = isGiftSwitchOn;
        mBookId = bookId;
    }

    protected boolean mIsGiftSwitchOn;
    private boolean mAddBkVisible;
    protected String mBookId;

    /**
     * Read only by build; changing it afterwards does not add or remove the bookshelf view.
     */
    public void setAddBkVisible(boolean visible) {
        mAddBkVisible = visible;
    }

    public void setIWindowMenu(IWindowMenu message) {
        mWindowMenu = message;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        mMenuItems = menus;
    }

    public void setCol(int col) {
        mColumnCount = col;
    }

    /**
     * Assembles the whole menu in a fixed order. The seek-bar panel is added at bottom index 0,
     * the menu grid at index 1, then the title bar, the jump-reminder panel and the optional
     * bookshelf button. Gift visibility is resolved last, because the gift button must already be
     * inflated into ll_menu_bar. Everything read here (menus, column count, seek, chapter, audio
     * and red-point listeners, progress values, flags) must be set beforehand.
     */
    @SuppressLint("InflateParams")
	@Override
    public void build(int style) {
        // Animation is enabled before the base build runs.
        enableAnimation();
        super.build(style);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        itemParams.weight = 1;
        itemParams.height = (int) getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);
        int itemSize = mMenuItems.size();

        // 阅读进度条
        ViewGroup adjustLayout = (ViewGroup) mInflater.inflate(R.layout.cartoon_pop_adjust_view, null);

        mLineSeekBar = (Line_SeekBar) adjustLayout.findViewById(R.id.read_jump_group_id);
        Aliquot mSeekAliquot = new Aliquot(0, 0, 1);
        Aliquot reaqAliquot = new Aliquot(0, 0, 0);
        // The two step objects get -mMuilt and +mMuilt, so unless initWindowReadProgress sets
        // mMuilt before build, the step stays 1.
        mSeekAliquot.mAliquotValue = -mMuilt;
        reaqAliquot.mAliquotValue = mMuilt;
        mDisableSeekBar = (SeekBar) adjustLayout.findViewById(R.id.disable_skbProgress);
        // Uses the already-scaled max, min and current values, so initWindowReadProgress should
        // run before build.
        mLineSeekBar.initSeek(mMaxValue, mMinValue, mCurProgress, mSeekAliquot, reaqAliquot, true);

        mDisableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        mDisableSeekBar.setEnabled(false);
        mLineSeekBar.setListenerSeek(mSeekListener);
        mLineSeekBar.setListenerBtnSeek(mSeekBtnListener);

        // 上下章节
        mNextChapterView = (TextView) adjustLayout.findViewById(R.id.read_next_Chap);
        mPreChapterView = (TextView) adjustLayout.findViewById(R.id.read_pre_Chap);

        mNextChapterView.setOnClickListener(mChapterClickListener);
        mPreChapterView.setOnClickListener(mChapterClickListener);

        // String tags let the single chapter listener tell these buttons apart from the reset
        // button tagged "Reset".
        mPreChapterView.setTag("Pre");
        mNextChapterView.setTag("Next");

        Util.setContentDesc(mPreChapterView, "pre_chapter_button");
        Util.setContentDesc(mNextChapterView, "next_chapter_button");
        addButtom(adjustLayout, 0);

        //menu
        CustomGridLayout gridLayout = new CustomGridLayout(APP.getAppContext());
        gridLayout.setColumnNumber(mColumnCount);
        gridLayout.setPadding(0, 0, 0, Util.dipToPixel(APP.getAppContext(), 17));

        // Ceiling division: 10 items in 4 columns gives 10/4 = 2 with remainder 2, so 3 rows.
        int rowCount = itemSize / mColumnCount;
        if (itemSize % mColumnCount != 0) {
            rowCount += 1;
        }

        for (int r = 0; r < rowCount; r++) {
            // Covers indices from mColumnCount*r up to just below mColumnCount*(r+1), capped at
            // itemSize. With 4 columns and 10 items, row 2 adds only indices 8 and 9, so every
            // item is added once in list order.
            for (int c = c = mColumnCount * r; c < mColumnCount * (r + 1) && c < itemSize; c++) {
                View item = createMenuItemView(mMenuItems.get(c));
                // The view id equals the item's index in mMenuItems.
                item.setId(c);
                item.setOnClickListener(mMenuItemClickListener);
                gridLayout.addView(item);
            }
        }

        addButtom(gridLayout, 1);

        // title
        ViewGroup back;
        back = (ViewGroup) mInflater.inflate(R.layout.cartoon_read_menu_head, null);

        mBackButton = (ImageView) back.findViewById(R.id.read_back);
        mMoreButton = (ImageView) back.findViewById(R.id.read_more);
        mMorePointView = back.findViewById(R.id.redpoint_more);
        if (mRedPointListener != null) {
            // The more button's dot is reported with 36, the same value the more button carries as
            // its click tag.
            mRedPointListener.onViewShow(36, mMorePointView);
        }
        mDownloadButton = (ImageView) back.findViewById(R.id.menu_head_item_download);
        mDownloadPointView = (UIPointFrameLayout) back.findViewById(R.id.point_down_num);
        mPlayTrendsView = (PlayTrendsView) back.findViewById(R.id.audio_playentry_read_cartoon);
        mGiftButton = (ImageView) back.findViewById(R.id.menu_head_item_gift);
        // initPlayTrendsView attaches mAudioEventListener, so setAudioShowClickListener must be
        // called before build.
        initPlayTrendsView();

        mBackButton.setOnClickListener(mHeadClickListener);
        mMoreButton.setOnClickListener(mHeadClickListener);
        mDownloadButton.setOnClickListener(mHeadClickListener);
        mGiftButton.setOnClickListener(mHeadClickListener);
        // These integer tags are what mHeadClickListener forwards as the menu-bar id.
        mBackButton.setTag(33);
        mMoreButton.setTag(36);
        mDownloadButton.setTag(34);
        mGiftButton.setTag(38);
        //修改标题栏宽度
        LinearLayout.LayoutParams mTileParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addTitleBar(back, mTileParams);

        // 初始化上下章节跳转提醒
        mRemindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind, null);
        // 阴影属性
        mRemindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
        // The panel starts hidden; setRemindVisible shows it and fades it in.
        mRemindLayout.setVisibility(View.GONE);
        ImageView resetBtn = (ImageView) mRemindLayout.findViewById(R.id.read_jump_reset);
        TextView currJumpView = (TextView) mRemindLayout.findViewById(R.id.read_chap_currJump);
        TextView chapNameView = (TextView) mRemindLayout.findViewById(R.id.read_chap_Name);
        // 设置参数
        setReadJumpRemind(mRemindLayout, resetBtn, chapNameView, currJumpView);

        // 初始化参数
        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
        para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        para.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int offset = 0;
        para.leftMargin = Util.dipToPixel2(20);
        para.rightMargin = para.leftMargin;
        offset = Util.dipToPixel(getContext(), 138);

        para.bottomMargin = offset;
        if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            para.bottomMargin += DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
        }
        addView(mRemindLayout, para);

        // The top margin is 40 dp when padding adjustment is on and 60 dp otherwise, plus the menu
        // head height. updateIvAddBookshelf recomputes it with the same formula.
        if (mAddBkVisible) {
            mAddBookshelfView = new ImageView(getContext());
            mAddBookshelfView.setImageDrawable(getAddBookshelfIcon());
            RelativeLayout.LayoutParams mAddBookParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mAddBookParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mAddBookParams.topMargin = (mNeedAdjustPadding ? Util.dipToPixel2(getContext(), 40) : Util.dipToPixel2(getContext(), 60)) + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            mAddBookshelfView.setLayoutParams(mAddBookParams);
            mAddBookshelfView.setOnClickListener(mHeadClickListener);
            mAddBookshelfView.setTag(18);
            addView(mAddBookshelfView, mAddBookParams);
        }

        // With padding adjustment on, the bottom view's right padding is widened by
        // DisplayUtil.rightPaddingOffset.
        if (mNeedAdjustPadding && null != getBottomView()) {
            getBottomView().setPadding(getBottomView().getPaddingLeft(), getBottomView().getPaddingTop(),
                    getPaddingRight() + DisplayUtil.rightPaddingOffset, getBottomView().getBottom());
        }

        // With the switch off, the gift button is also removed from its parent bar so it takes no
        // space; isGiftShown then reports false.
        if (!mIsGiftSwitchOn) {
            mGiftButton.setVisibility(View.GONE);
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.ll_menu_bar);
            buttonLayout.removeView(mGiftButton);
        } else {
            mGiftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False before build or whenever the gift switch was off at build time.
     */
    public boolean isGiftShown() {
        return mGiftButton != null && mGiftButton.getVisibility() == View.VISIBLE;
    }

    // gift icon 动画
    private ObjectAnimator mGiftAnimator;

    /**
     * Runs when the title's enter animation ends. It needs a non-empty book id and a visible gift
     * button. Because shouldShowGiftGuide both checks and records, the button shakes at most once
     * per book per calendar day: translationX goes 0, -o, +o, -o, 0 over 300 ms after a 200 ms
     * delay, where o is the item_book_shadow_top offset.
     */
    private void startGiftAnimation() {
        if (StringUtil.isEmpty(mBookId) || this.mGiftButton.getVisibility() == View.GONE) {
            return;
        }
        boolean should = shouldShowGiftGuide(mBookId);
        if (!should) {
            return;
        }
        if (mGiftAnimator != null) {
            mGiftAnimator.cancel();
            mGiftAnimator = null;
        }
        float offset = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);
        mGiftAnimator = ObjectAnimator.ofFloat(this.mGiftButton, "translationX", 0f, -offset, offset, -offset, 0f);
        mGiftAnimator.setDuration(300);
        mGiftAnimator.setStartDelay(200);
        mGiftAnimator.start();
    }

    /**
     * Reads a comma-separated list of "bookId=millis" entries, newest first. A matching entry
     * stamped today returns false. An older one is dropped and re-added at the front with the
     * current time, and a missing one is simply added. Example: "a=t1,b=t2" with b stamped
     * yesterday becomes "b=now,a=t1" and returns true. The file is rewritten on every call, even
     * when nothing changed.
     */
    private boolean shouldShowGiftGuide(String bookId) {
        String content = FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        List<String> records = new ArrayList<String>();
        if (!StringUtil.isEmpty(content) && !StringUtil.isEmpty(content.trim())) {
            records.addAll(Arrays.asList(content.split(",")));
        }
        boolean show = true;
        for (String item : records) {
            String[] arr = item.split("=");
            // Only the first entry for this book counts; the loop stops there in either branch.
            if (arr.length == 2 && arr[0].equals(bookId) && !StringUtil.isEmpty(arr[1])) {
                if (!isToday(Long.parseLong(arr[1]))) {
                    records.remove(item);
                } else {
                    show = false;
                }
                break;
            }
        }
        if (show) {
            // Caps the list at 100 entries: when 100 are already stored, index 99 (the oldest)
            // goes before the new entry is inserted at index 0.
            if (records.size() >= 100) {
                records.remove(99);
            }
            records.add(0, bookId + "=" + System.currentTimeMillis());
        }
        StringBuilder save = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
            if (i != 0) {
                save.append(",");
            }
            save.append(records.get(i));
        }
        FILE.writeFile(save.toString().getBytes(), ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        return show;
    }

    /**
     * Compares calendar dates formatted in the default time zone, not a 24-hour window: 23:59
     * yesterday and 00:01 today give false.
     */
    public boolean isToday(long time) {
        Date d = new Date(time);
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        return s.format(d).equals(s.format(new Date()));
    }

    /**
     * mDownloadPointView is assigned in build, so this must not be called before it.
     */
    public void changeDownloadNum(int num) {
        mDownloadPointView.setPoint(num);
    }

    public void setChapName(String name) {
        if (null != mChapterNameView) {
            mChapterNameView.setText(name);
        }
    }

    /**
     * Shows a text such as "3/20"; does nothing before build.
     */
    public void setPagePercent(int current, int total) {
        if (null != mPageView) {
            mPageView.setText(current + "/" + total);
        }
    }

    /**
     * Takes an unscaled value, so progress 5 sets the bar to 500; needs build to have created the
     * bar.
     */
    public void setProgress(int progress) {
        mLineSeekBar.setProgress(progress * MAX_PROGRESS_PERCENT);
    }

    /**
     * Unlike initWindowReadProgress, this pushes the scaled values to an existing bar immediately
     * and leaves the step size unchanged.
     */
    public void setProgressParam(int max, int min, int cur) {
        mMaxValue = max * MAX_PROGRESS_PERCENT;
        mMinValue = min * MAX_PROGRESS_PERCENT;
        mCurProgress = cur * MAX_PROGRESS_PERCENT;
        mLineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
    }

    /**
     * Only stores the values; build later reads them to initialise the bar and its step objects.
     */
    public void initWindowReadProgress(int max, int min, int cur, int muilt) {
        mMaxValue = max * MAX_PROGRESS_PERCENT;
        mCurProgress = cur * MAX_PROGRESS_PERCENT;
        mMuilt = muilt;
        mMinValue = min * MAX_PROGRESS_PERCENT;
    }

    @SuppressLint("InflateParams")
    private View createMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout pop = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        // 设置节点
        if (item.mId == 1 && cataPointCount > 0) {
            pop = (LinearLayout) mInflater.inflate(R.layout.menu_item_red_point, null);
            UIPointFrameLayout uiPointFrameLayout = (UIPointFrameLayout) pop.findViewById(R.id.menu_item_point);
            uiPointFrameLayout.setVisibility(View.VISIBLE);
            uiPointFrameLayout.setPoint(cataPointCount);
        }
        TextView mTextView = (TextView) pop.findViewById(R.id.menu_item_text);
        ImageView_EX_TH mImageView = (ImageView_EX_TH) pop.findViewById(R.id.menu_item_image);
        switch (item.mId) {
            case 1:
                Util.setContentDesc(pop, "catalogue_button");
                break;
            case 14:
                // Reads mNightMode, so calling setNightCheck before build decides the first label:
                // day mode offers the night option and night mode offers the day option.
                if (!mNightMode) {
                    // 日间
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(pop, "night_mode_button");
                } else {
                    // 夜间
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(pop, "daylight_mode_button");
                }
                mNightIcon = mImageView;
                mNightText = mTextView;
                break;
            case 15:
                // The danmu label follows the read config at build time: when danmu is open, the
                // item offers to close it.
                if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
                    item.mName = APP.getString(R.string.close_danmu);
                    item.mImageId = R.drawable.menu_danmu_close;
                } else {
                    item.mName = APP.getString(R.string.open_danmu);
                    item.mImageId = R.drawable.menu_danmu_open;
                }

                mDanmuCheckIcon = mImageView;
                mDanmuCheckText = mTextView;
                break;
            case 4:
                Util.setContentDesc(pop, "settings_button");
                break;
        }
        mTextView.setText(item.mName);
        mImageView.setImageResource(item.mImageId);
        pop.setTag(item);
        // Each item's own visibility value is applied, so hidden items still take a slot in the
        // grid.
        pop.setVisibility(item.mVISIBLE);
        return pop;
    }

    /**
     * The mode is stored even when the views don't exist yet, so createMenuItemView picks it up
     * later. The content description goes on the icon's parent, the item container that was
     * described in createMenuItemView.
     */
    public void setNightCheck(boolean check) {
        mNightMode = check;
        if (mNightIcon == null || mNightText == null) {
            return;
        }

        View v = (View) mNightIcon.getParent();
        if (mNightMode) {
            mNightIcon.setImageResource(R.drawable.menu_day_icon);
            mNightText.setText(R.string.menu_setting_read_mode_day);
            Util.setContentDesc(v, "daylight_mode_button");
        } else {
            mNightIcon.setImageResource(R.drawable.menu_night_icon);
            mNightText.setText(R.string.menu_setting_read_mode_night);
            Util.setContentDesc(v, "night_mode_button");
        }
    }


    /**
     * Unlike setNightCheck, no state is kept; before build this does nothing, and the initial
     * label comes from the read config instead.
     */
    public void setCartoonDanmuCheck(boolean isShow) {
        if (mDanmuCheckIcon == null || mDanmuCheckText == null) {
            return;
        }

        if (isShow) {
            mDanmuCheckIcon.setImageResource(R.drawable.menu_danmu_close);
            mDanmuCheckText.setText(R.string.close_danmu);
        } else {
            mDanmuCheckIcon.setImageResource(R.drawable.menu_danmu_open);
            mDanmuCheckText.setText(R.string.open_danmu);
        }
    }

    public void setListenerBright(ListenerBright listener) {
        mBrightListener = listener;
    }

    /**
     * Fades in only on a change from GONE to VISIBLE, using the animation created in
     * onEnterAnimation; other changes just set the visibility.
     */
    public void setRemindVisible(int visible) {
        if (mRemindLayout != null && mRemindLayout.getVisibility() == View.GONE && visible == View.VISIBLE) {

            mRemindLayout.startAnimation(mRemindAnimation);
        }

        if (mRemindLayout != null) {

            mRemindLayout.setVisibility(visible);
        }
    }

    /**
     * Guard shared by enter and close. Each sets it when it starts, and the enter animation clears
     * it in its own end listener. The close path hands its title animation to the inherited
     * mAnimationListener.
     */
    private boolean mEnterAnimating = false;

    /**
     * Skipped while the flag is set. The title slides in from the top, and its end clears the flag
     * and starts the gift shake. The reminder panel is forced to GONE here, so the next
     * setRemindVisible(VISIBLE) fades it in. The bookshelf button, if present, slides in from the
     * right.
     */
    @Override
    public void onEnterAnimation() {
        if (mEnterAnimating) {
            return;
        }

        mEnterAnimating = true;
        Animation remindAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        remindAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束后释放锁
                mEnterAnimating = false;
                TranslateAnimation animation2 = new TranslateAnimation(0, 0, Util.dipToPixel(getContext(), 170), 0);
                animation2.setInterpolator(new OvershootInterpolator(2));
                animation2.setDuration(500);
                // The gift shake begins only after the title bar has finished sliding in.
                startGiftAnimation();
            }
        });
        super.onEnterAnimation();
        onStartTitleAnimation(remindAnimation);
        // 跳转提醒淡入动画
        mRemindAnimation = new AlphaAnimation(0.0f, 1.0f);
        mRemindAnimation.setFillAfter(true);
        mRemindAnimation.setDuration(200);
        mRemindLayout.setVisibility(View.GONE);


        if (mAddBookshelfView != null) {
            Animation remindAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            mAddBookshelfView.startAnimation(remindAnimation2);
        }
    }

    /**
     * Open popups are dismissed before the flag check, so they close even while another transition
     * runs. The audio entry view is unregistered from PlayEntryUtils, undoing initPlayTrendsView.
     * The title slides out, the reminder panel fades over 200 ms, and the bookshelf button slides
     * out right.
     */
    @Override
    public void onCloseAnimation() {
        // 关闭popwindow
        if (null != mMenuPopup) {
            mMenuPopup.dismiss();
        }

        if (null != mDownloadGuidePopup) {
            mDownloadGuidePopup.dismiss();
        }

        if (mEnterAnimating) {
            return;
        }

        mEnterAnimating = true;
        PlayEntryUtils.removeView(mPlayTrendsView);
        Animation remindAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);

        super.onCloseAnimation();

        remindAnimation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(remindAnimation);

        // Fill-after keeps the reminder panel transparent after the 200 ms fade.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(200);
        onCloseAnimation(mRemindLayout, animation);

        if (mAddBookshelfView != null) {
            Animation remindAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            mAddBookshelfView.startAnimation(remindAnimation2);
        }
    }

    /**
     * Only top padding is applied; any other padding on the title bar is reset to zero.
     */
    public void setBarPadding(int offset) {
        mTitleBarLayout.setPadding(0, offset, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        mMenuBarListener = listener;
    }

    public void setListenerSeek(ListenerSeek listener) {
        mSeekListener = listener;
    }

    private ListenerSeekBtnClick mSeekBtnListener;

    /**
     * Does not set this window's own click listener; it stores the shared chapter listener, which
     * build then attaches to the previous, next and reset buttons.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mChapterClickListener = listener;
    }

    /**
     * The reset button is bound to mChapterClickListener as it is at call time, so a listener set
     * later does not reach it.
     */
    public void setReadJumpRemind(View dialogView, ImageView resetView, TextView nameView, TextView currJumpView) {
        mResetButton = resetView;
        mChapterNameView = nameView;
        mPageView = currJumpView;
        mResetButton.setTag("Reset");
        mResetButton.setOnClickListener(mChapterClickListener);
    }

    /**
     * Measures with unspecified specs to get the popup's natural size. It is placed so the point
     * 330/500 of the way across it sits under the download button's centre, 10 dp above the
     * button's bottom. Example: a button at x 600 and 80 wide with a 200-wide popup gives x = 600
     * + 40 - 132 = 508. Dismissing it also dismisses mMenuPopup.
     */
    @SuppressLint("RtlHardcoded")
	private void showDownloadGuide() {
        View contentView = inflate(getContext(), R.layout.cartoon_menu_download_guide_layout, null);
        mDownloadGuidePopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mDownloadGuidePopup.setBackgroundDrawable(new BitmapDrawable());

        contentView.measure(0, 0);
        int popWidth = contentView.getMeasuredWidth();
        int popHeight = contentView.getMeasuredHeight();
        // 获取下载按钮在窗口中的位置
        int[] location = new int[2];
        mDownloadButton.measure(0, 0);
        mDownloadButton.getLocationInWindow(location);
        // 获取下载按钮的宽度
        int downloadBtnWidth = mDownloadButton.getWidth();

        mDownloadGuidePopup.setClippingEnabled(true);
        mDownloadGuidePopup.setFocusable(true);

        mDownloadGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != mMenuPopup) {
                    mMenuPopup.dismiss();
                }

                if (null != mDownloadGuidePopup) {
                    mDownloadGuidePopup.dismiss();
                }
            }
        });

        // 显示在下载按钮下方，x、y为窗口坐标
        mDownloadGuidePopup.showAtLocation(mDownloadButton, Gravity.TOP | Gravity.LEFT, location[0] + downloadBtnWidth / 2 - (330 * popWidth) / 500,
                location[1] + mDownloadButton.getHeight() - Util.dipToPixel(APP.getAppContext(), 10));
    }

    //audio
    private PlayTrendsView mPlayTrendsView;
    private PlayTrendsView.IEventListener mAudioEventListener;

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener mIRedPointListener) {
        mRedPointListener = mIRedPointListener;
    }


    /**
     * Registers the audio entry view with PlayEntryUtils; onCloseAnimation removes it again.
     */
    private void initPlayTrendsView() {

        // A fresh Object is stored under the playentryview_jump_activity key; only its presence is
        // set here.
        mPlayTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        mPlayTrendsView.setDefaultPadding();
        mPlayTrendsView.setApplyTheme(false);
        //设置较大的view图片
        mPlayTrendsView.setViewBig();
        mPlayTrendsView.setEventListener(mAudioEventListener);
        PlayEntryUtils.addView(mPlayTrendsView);
    }

    public void setAudioShowClickListener(PlayTrendsView.IEventListener mListener) {
        mAudioEventListener = mListener;
    }

    private boolean mNeedAdjustPadding = false;

    /**
     * Chooses the icon from the general night setting at call time; used by build and
     * refreshWhenNightChanged.
     */
    private Drawable getAddBookshelfIcon() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }

    /**
     * Redraws only the parts that are visible: the reminder panel, the bookshelf icon (replaced
     * for the current mode), and every direct child of the title and bottom bars.
     */
    public void refreshWhenNightChanged() {

        if (mRemindLayout != null && mRemindLayout.getVisibility() == View.VISIBLE) {
            mRemindLayout.invalidate();
        }
        if (mAddBookshelfView != null && mAddBookshelfView.getVisibility() == View.VISIBLE) {
            mAddBookshelfView.setImageDrawable(getAddBookshelfIcon());
        }

        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int len = mTitleBarLayout.getChildCount();
            for (int i = 0; i < len; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }

        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int len = mButtomLayout.getChildCount();
            for (int i = 0; i < len; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    /**
     * Read by build and updateIvAddBookshelf to choose a 40 dp or 60 dp bookshelf top margin.
     */
    public void setNeedAdjustPadding(boolean need) {
        mNeedAdjustPadding = need;
    }

    /**
     * Recomputes the bookshelf top margin with the build formula. It returns early when nothing
     * changed, so setLayoutParams and the layout pass it triggers run only on a real change.
     */
    public void updateIvAddBookshelf() {
        if (mAddBookshelfView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAddBookshelfView.getLayoutParams();
            if (layoutParams == null) {
                return;
            }
            int topMargin = (mNeedAdjustPadding ? Util.dipToPixel2(getContext(), 40) : Util.dipToPixel2(getContext(), 60)) + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            if (layoutParams.topMargin == topMargin) {
                return;
            }
            layoutParams.topMargin = topMargin;
            mAddBookshelfView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The flag only chooses between two backgrounds; the button's visibility itself is not
     * changed.
     */
    public void setResetButtonStatus(boolean visible) {
        if (mResetButton != null) {
            if (visible) {
                mResetButton.setBackgroundResource(R.drawable.menu_read_seek_back);
            } else {
                mResetButton.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }


    /**
     * Callback pair for a menu opening and closing.
     */
    public interface MenuOpenCloseListener {
        public void menuOpen();

        public void menuClose();
    }

}
