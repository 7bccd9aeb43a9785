/*
 * Builds the notebook reading menu. It has a bottom panel with a chapter-jump seek bar, previous
 * and next chapter buttons and a display-only progress bar; a grid of MenuItem buttons; a top
 * title bar with a back button and a play-trends entry; and a jump-reminder popup showing chapter
 * name and page counts. The setters (menus, column count, progress range, seek, chapter-click,
 * item, menu-bar and audio listeners, padding flag) only store values that build reads once, so
 * they must be called before build. Grid taps go to IWindowMenu with the tapped MenuItem. The back
 * button reports code 1 to ListenerMenuBar. The chapter and reset buttons carry String tags "Pre",
 * "Next" and "Reset" and share the listener given to setOnClickListener. An animating flag keeps
 * enter and close animations from overlapping.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_EX_TH;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.relation.PlayEntryUtils;

import java.util.ArrayList;

// 笔记中间的菜单
@SuppressLint("ViewConstructor")
public class WindowNotebook extends WindowBase {

    private Line_SeekBar lineSeekBar;
    private SeekBar progressSeekBar;
    protected int mMinValue;
    protected int mMaxValue;
    /**
     * -1 is the default when initProgressParam has not been called; it is passed to initSeek
     * unchanged.
     */
    protected int mCurProgress = -1;
    private ListenerSeek seekListener;
    private TextView preChapterView;
    private TextView nextChapterView;
    private OnClickListener chapterClickListener;
    private View jumpRemindView;
    private ImageView resetButton;
    private TextView chapterNameView;
    private TextView pagePercentView;
    private TextView nightModeText;
    private ImageView_EX_TH nightModeIcon;
    private AlphaAnimation remindAnimation;

    private int columnCount;
    private ListenerMenuBar listenerMenuBar;
    private IWindowMenu windowMenu;
    private ArrayList<MenuItem> menuItems;
    /**
     * Set at the start of an enter or close animation; cleared in the enter title animation's end
     * callback.
     */
    private boolean animating = false;
    private boolean nightMode;
    protected String mBookId;
    private PlayTrendsView playTrendsView;
    private ImageView backButton;
    private PlayTrendsView.IEventListener audioEventListener;
    public WindowNotebook(Activity context, String bookId) {
        super(context);
        this.mBookId = bookId;
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int defStyle) {
        // Animation is enabled before the base build runs.
        enableAnimation();
        super.build(defStyle);

        ViewGroup adjustView = (ViewGroup) mInflater.inflate(R.layout.notebook_pop_adjust_view, null);
        lineSeekBar = (Line_SeekBar) adjustView.findViewById(R.id.read_jump_group_id);
        progressSeekBar = (SeekBar) adjustView.findViewById(R.id.disable_skbProgress);
        // A transparent thumb and disabled state leave this bar as display only; the user drags
        // lineSeekBar instead.
        progressSeekBar.setThumb(new ColorDrawable(0));
        progressSeekBar.setEnabled(false);

        Aliquot firstAliquot = new Aliquot(0, 0, 1);
        Aliquot secondAliquot = new Aliquot(0, 0, 0);
        // Argument order is max, min, progress, all taken from initProgressParam.
        lineSeekBar.initSeek(mMaxValue, mMinValue, mCurProgress, firstAliquot, secondAliquot, false);
        lineSeekBar.setListenerSeek(seekListener);

        preChapterView = (TextView) adjustView.findViewById(R.id.read_pre_Chap);
        nextChapterView = (TextView) adjustView.findViewById(R.id.read_next_Chap);
        preChapterView.setOnClickListener(chapterClickListener);
        nextChapterView.setOnClickListener(chapterClickListener);
        // String tags let the single chapterClickListener tell the buttons apart; the reset button
        // adds "Reset".
        preChapterView.setTag("Pre");
        nextChapterView.setTag("Next");
        // 设置上下章内容描述
        Util.setContentDesc(preChapterView, "pre_chapter_button");
        Util.setContentDesc(nextChapterView, "next_chapter_button");
        // Index 0 puts the seek panel first in the bottom area; the item grid goes in at index 1.
        addButtom(adjustView, 0);

        LinearLayout.LayoutParams params_jump_setting_menu = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params_jump_setting_menu.weight = 1.0f;
        params_jump_setting_menu.height = (int) getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);

        // Row count is a ceiling division, e.g. 7 items with 3 columns: 7 / 3 = 2 plus 1 for the
        // remainder gives 3 rows. A column count of 0 would throw here, so setCol must come first.
        int length = menuItems.size();
        int line = (menuItems.size() / columnCount);
        if (menuItems.size() % columnCount != 0) {
            line = line + 1;
        }
        CustomGridLayout gridMenuLayout = new CustomGridLayout(APP.getAppContext());
        gridMenuLayout.setColumnNumber(columnCount);
        gridMenuLayout.setPadding(0, 0, 0, Util.dipToPixel(APP.getAppContext(), 17));
        for (int i = 0; i < line; i++) {
            // Row i covers indexes i*columnCount up to the next row's start, cut at length. In the
            // 7-item example, the last row holds only index 6, so each item is added exactly once,
            // in list order.
            for (int j = i * columnCount; j < ((i + 1) * columnCount) && j < length; j++) {
                View menuItemView = createMenuItemView(menuItems.get(j));
                // The view id equals the item's index in menuItems.
                menuItemView.setId(j);
                menuItemView.setOnClickListener(mOnClickListener);
                gridMenuLayout.addView(menuItemView);
            }
        }
        addButtom(gridMenuLayout, 1);

        ViewGroup titleBarLayout = (ViewGroup) mInflater.inflate(R.layout.notebook_read_menu_head, null);
        backButton = (ImageView) titleBarLayout.findViewById(R.id.read_back);
        playTrendsView = (PlayTrendsView) titleBarLayout.findViewById(R.id.audio_playentry_read_cartoon);
        initPlayTrendsView();
        // Unlike WindowMenu_Bar, this back button's listener applies no quick-click check.
        backButton.setOnClickListener(menuClickListener);
        backButton.setTag(Integer.valueOf(1));
        addTitleBar(titleBarLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Starts hidden; setRemindVisible shows it. It is 200dp wide, centred, 180dp above the
        // bottom.
        jumpRemindView = inflate(getContext(), R.layout.read_jump_remind, null);
        jumpRemindView.setVisibility(View.GONE);
        ImageView resetButtonView = (ImageView) jumpRemindView.findViewById(R.id.read_jump_reset);
        TextView chapterNameText = (TextView) jumpRemindView.findViewById(R.id.read_chap_Name);
        TextView pagesPercentText = (TextView) jumpRemindView.findViewById(R.id.read_chap_currJump);
        bindRemindView(jumpRemindView, resetButtonView, chapterNameText, pagesPercentText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dipToPixel2(200), LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = Util.dipToPixel2(180);
        addView(jumpRemindView, params);
        // Read only here, so setNeedAdjustPadding must be called before build. Right padding
        // becomes this window's own right padding plus DisplayUtil.horizontalInset; left and top
        // keep the bottom view's values.
        if (needAdjustPadding) {
            if (getBottomView() != null) {
                getBottomView().setPadding(getBottomView().getPaddingLeft(), getBottomView().getPaddingTop(),
                        getPaddingRight() + DisplayUtil.horizontalInset, getBottomView().getBottom());
            }
        }
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menuItems = menus;
    }

    public void setCol(int column) {
        this.columnCount = column;
    }

    public void setBarPadding(int i) {
        mTitleBarLayout.setPadding(0, i, 0, 0);
    }

    private boolean needAdjustPadding = false;

    /**
     * 设置是否需要调整底部菜单的内边距
     */
    public void setNeedAdjustPadding(boolean needAdjustPadding) {
        this.needAdjustPadding = needAdjustPadding;
    }

    public void setIWindowMenu(IWindowMenu windowMenu) {
        this.windowMenu = windowMenu;
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        listenerMenuBar = listener;
    }

    /**
     * Stores the listener for the chapter and reset buttons instead of registering it on this
     * view; it is bound during build, so setting it afterwards has no effect.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        chapterClickListener = l;
    }

    public void setListenerSeek(ListenerSeek listener) {
        seekListener = listener;
    }

    /**
     * Values are only stored; build passes them to initSeek. After build, use setProgress instead.
     */
    public void initProgressParam(int max, int min, int progress) {
        mMaxValue = max;
        mMinValue = min;
        mCurProgress = progress;
    }

    public void setProgress(int progress) {
        // Requires build to have run, since lineSeekBar is created there.
        lineSeekBar.setProgress(progress);
    }

    public void setRemindVisible(int visible) {
        if (jumpRemindView != null) {
            // The fade runs only on a GONE to VISIBLE change, so showing an already visible or
            // INVISIBLE view does not replay it. It starts before the visibility is set.
            if (jumpRemindView.getVisibility() == View.GONE && visible == View.VISIBLE) {
                jumpRemindView.startAnimation(remindAnimation);
            }
        }
        if (jumpRemindView != null) {
            jumpRemindView.setVisibility(visible);
        }
    }

    public void setResetButtonStatus(boolean status) {
        if (resetButton != null) {
            resetButton.setEnabled(status);
        }
    }

    public void setPagePercent(int cur, int total) {
        if (pagePercentView != null) {
            // Shown as "cur/total", e.g. 3 and 12 give "3/12".
            String pagePercentString = cur + "/" + total;
            pagePercentView.setText(pagePercentString);
        }
    }

    public void setChapName(String chapName) {
        if (chapterNameView == null) {
            return;
        }
        // Null or empty names clear the text and hide the view, so no blank line is left.
        if (!TextUtils.isEmpty(chapName)) {
            chapterNameView.setText(chapName);
            chapterNameView.setVisibility(View.VISIBLE);
        } else {
            chapterNameView.setText("");
            chapterNameView.setVisibility(View.GONE);
        }
    }

    /**
     * The button offers the mode to switch to: in night mode it shows the day icon and text, and
     * the reverse. The content description goes on the icon's parent, the whole item view.
     */
    public void setNightCheck(boolean isNight) {
        nightMode = isNight;
        // The icon and text exist only after build created the item with id 14. Before that only
        // the flag is stored, and createMenuItemView uses it.
        if (nightModeIcon != null && nightModeText != null) {
            View v = (View) nightModeIcon.getParent();
            if (nightMode) {
                nightModeIcon.setImageResource(R.drawable.menu_day_icon);
                nightModeText.setText(R.string.menu_setting_read_mode_day);
                Util.setContentDesc(v, "daylight_mode_button");
            } else {
                nightModeIcon.setImageResource(R.drawable.menu_night_icon);
                nightModeText.setText(R.string.menu_setting_read_mode_night);
                Util.setContentDesc(v, "night_mode_button");
            }
        }
    }

    /**
     * Invalidates only parts that are visible, and only the direct children of the title and
     * bottom layouts.
     */
    public void refreshWhenNightChanged() {
        if (jumpRemindView != null && jumpRemindView.getVisibility() == View.VISIBLE) {
            jumpRemindView.invalidate();
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int count = mTitleBarLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = mTitleBarLayout.getChildAt(i);
                v.invalidate();
            }
        }

        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int count = mButtomLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = mButtomLayout.getChildAt(i);
                v.invalidate();
            }
        }
    }

    private View createMenuItemView(MenuItem item) {

        if (item == null) {
            return null;
        }

        LinearLayout itemMenuView = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        TextView titleText = (TextView) itemMenuView.findViewById(R.id.menu_item_text);
        ImageView_EX_TH menuImage = (ImageView_EX_TH) itemMenuView.findViewById(R.id.menu_item_image);

        // Items 20 and 21 only get content descriptions. Item 14 also has its name and icon
        // rewritten on the passed MenuItem itself from nightMode, and keeps references for
        // setNightCheck.
        switch (item.mId) {
            case 20:
                Util.setContentDesc(itemMenuView, "catalogue_button");
                break;
            case 21:
                Util.setContentDesc(itemMenuView, "settings_button");
                break;
            case 14:
                if (!nightMode) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(itemMenuView, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(itemMenuView, "daylight_mode_button");
                }
                nightModeIcon = menuImage;
                nightModeText = titleText;
                break;
        }

        titleText.setText(item.mName);
        menuImage.setImageResource(item.mImageId);
        itemMenuView.setTag(item);
        // Each item's own mVISIBLE value decides whether its view shows in the grid.
        itemMenuView.setVisibility(item.mVISIBLE);
        return itemMenuView;
    }

    @Override
    public void onEnterAnimation() {
        // Skips the call while an animation is marked running.
        if (animating) {
            return;
        }
        animating = true;

        Animation titleEnterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        titleEnterAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the flag only when the title slide-in finishes.
                animating = false;
                TranslateAnimation mEnterAnimationMenu = new TranslateAnimation(0, 0, Util.dipToPixel2(170), 0);
                mEnterAnimationMenu.setInterpolator(new OvershootInterpolator(2f));
                mEnterAnimationMenu.setDuration(500);
            }
        });
        super.onEnterAnimation();
        onStartTitleAnimation(titleEnterAnimation);

        // Recreated on each enter and used by setRemindVisible. The reminder is hidden here so the
        // next setRemindVisible(VISIBLE) fades it in.
        remindAnimation = new AlphaAnimation(0.0f, 1.0f);
        remindAnimation.setFillAfter(true);
        remindAnimation.setDuration(200);
        jumpRemindView.setVisibility(View.GONE);
    }

    @Override
    public void onCloseAnimation() {
        // Shares the animating flag with onEnterAnimation, so a close asked for while the enter
        // slide is running is ignored.
        if (animating) {
            return;
        }
        animating = true;
        // Unregisters the play-trends view that initPlayTrendsView registered during build.
        PlayEntryUtils.removeView(playTrendsView);
        Animation titleExitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        titleExitAnimation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(titleExitAnimation);

        // This local fade-out shadows the field, so the fade-in kept for setRemindVisible is left
        // unchanged.
        AlphaAnimation remindAnimation = new AlphaAnimation(1, 0);
        remindAnimation.setFillAfter(true);// 设置动画播放完，视图要停留在完成状态
        remindAnimation.setDuration(200);
        onCloseAnimation(jumpRemindView, remindAnimation);
    }

    /**
     * Keeps the reset button, chapter name and page-count views for the later setters. The chapter
     * name starts hidden until setChapName gets a non-empty name.
     */
    private void bindRemindView(View ll_chap_jump_area, ImageView read_jump_reset, TextView read_chap_Name, TextView read_chap_currJump) {
        resetButton = read_jump_reset;
        chapterNameView = read_chap_Name;
        pagePercentView = read_chap_currJump;

        resetButton.setTag("Reset");
        // Uses the chapter listener stored at build time, so setOnClickListener must already have
        // been called.
        resetButton.setOnClickListener(chapterClickListener);
        chapterNameView.setVisibility(GONE);
    }

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the MenuItem set in createMenuItemView; the listener gets it together
            // with the tapped view.
            MenuItem item = (MenuItem) v.getTag();
            if (windowMenu != null) {
                windowMenu.onClickItem(item, v);
            }
        }
    };
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = (Integer) view.getTag();
            int x = 0;
            // x is always 0; y is the title bar's top plus its top padding, as in WindowMenu_Bar.
            int y = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (listenerMenuBar != null) {
                listenerMenuBar.onMenuBar(getId(), tag, x, y);
            }
        }
    };

    /**
     * 加入听书试听入口
     */
    private void initPlayTrendsView() {
        playTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        playTrendsView.setViewBig();
        // Binds whatever setAudioShowClickListener stored before build; a later call is not
        // applied to this view.
        playTrendsView.setEventListener(audioEventListener);
        PlayEntryUtils.addView(playTrendsView);
    }
    public void setAudioShowClickListener(PlayTrendsView.IEventListener listener){
        audioEventListener = listener;
    }

}
