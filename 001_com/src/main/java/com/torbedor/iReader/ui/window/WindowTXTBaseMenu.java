/*
 * Builds and drives the bottom reading menu for a text book: a jump panel with a seek bar and
 * previous/next chapter buttons, a row of menu item views, and floating night-mode and idea
 * buttons. The reading position comes from the `core` passed to `initWindowReadProgress`, as a
 * page index in page mode or otherwise as a percent scaled to 10000. Callers must call `setMenus`,
 * `initWindowReadProgress` and the listener setters before `build()`, because `build` reads those
 * fields once when wiring the views. After that, seek events update `mCurProgress`, the chapter
 * label and the progress text. Menu clicks either toggle night mode in place or close the window,
 * then go to the `IWindowMenu` listener.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightAnimateLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_EX_TH;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;

import app.reader.helper.ThemeColorHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WindowTXTBaseMenu extends WindowBase {

    /**
     * Scale used in percent mode: a position fraction of 0.375 becomes progress 3750, and `adjust`
     * divides by 10000 again to look up the chapter.
     */
    private final int maxProgress = 10000;
    private Line_SeekBar jumpSeekBar;
    private ListenerChangeSeek changeSeekListener;
    private SeekBar disableProgressBar;
    protected ViewGroup mSeekLayout;
    protected LinearLayout mMenuLayout;
    private ListenerSeekBtnClick seekBtnClickListener;
    private IWindowMenu windowMenuListener;
    private ArrayList<MenuItem> menuItems;
    protected NightAnimateLayout mNightLayout;
    protected ImageView mIdeaEntranceView;
    /**
     * Step of the seek bar's two side buttons; `build` gives the left aliquot `-mMuilt` and the
     * right one `+mMuilt`.
     */
    protected int mMuilt = 1;
    protected int mMinValue;
    protected int mMaxValue;
    /**
     * Stays -1 until `initWindowReadProgress` or `onChangeDivideStatus` computes it from the book
     * core.
     */
    protected int mCurProgress = -1;
    /**
     * Chosen once in `initWindowReadProgress`; true means progress is a 0-based page index, false
     * means a value out of `maxProgress`.
     */
    private boolean isPageMode;
    /**
     * Mirrors `bookCore.isDividePageFinished()`; while false, page mode shows the disabled bar,
     * and `adjust` skips the progress text and the jump reminder.
     */
    private boolean isPageDivided = true;
    private TextView nextChapterView, preChapterView, chapterNameView, progressView;
    private ImageView resetView;
    private DecimalFormat percentFormat;
    private View.OnClickListener preNextClickListener, buttonClickListener;
    private View jumpRemindView;
    private String currentChapterName;
    private boolean isNightMode;
    private core bookCore;
    protected boolean mIsOnlineBook;
    protected boolean mIsNotCover;

    public WindowTXTBaseMenu(Context context) {
        super(context);
    }

    public WindowTXTBaseMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowTXTBaseMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void build(int animationID) {
        // `mMaxValue`, `mMinValue`, `mCurProgress` and `mMuilt` must already be set by
        // `initWindowReadProgress`, since `initSeek` below takes them as the initial range and
        // position.
        super.build(animationID);
        enableAnimation();
        mSeekLayout = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);// 添加自定义模板seekbar
        jumpSeekBar = (Line_SeekBar) mSeekLayout.findViewById(R.id.read_jump_group_id);
        jumpSeekBar.setIsJustDownThumb(true);
        Aliquot leftAliquot = new Aliquot(0, 0, 1);
        Aliquot rightAliquot = new Aliquot(0, 0, 0);
        leftAliquot.mAliquotValue = -mMuilt;
        rightAliquot.mAliquotValue = mMuilt;
        disableProgressBar = (SeekBar) mSeekLayout.findViewById(R.id.disable_skbProgress);
        jumpSeekBar.initSeek(mMaxValue, mMinValue, mCurProgress, leftAliquot, rightAliquot, false);
        // The disabled bar only displays pagination progress: its thumb is made transparent and
        // touch is turned off.
        if (disableProgressBar != null) {
            disableProgressBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            disableProgressBar.setEnabled(false);
        }
        // These listener fields are copied into the views now, so setting them after `build` does
        // not reach the seek bar or the chapter buttons.
        jumpSeekBar.setListenerSeek(seekListener);
        jumpSeekBar.setListenerBtnSeek(seekBtnClickListener);
        nextChapterView = (TextView) mSeekLayout.findViewById(R.id.read_next_Chap);
        preChapterView = (TextView) mSeekLayout.findViewById(R.id.read_pre_Chap);
        nextChapterView.setOnClickListener(preNextClickListener);
        preChapterView.setOnClickListener(preNextClickListener);
        // The previous, next and reset views share `preNextClickListener`, which can tell them
        // apart by the tags "Pre", "Next" and "Reset".
        preChapterView.setTag("Pre");
        nextChapterView.setTag("Next");
        addButtom(mSeekLayout);

        // `menuItems` must be set through `setMenus` before `build`; calling `size()` on a null
        // list throws.
        int size = menuItems.size();
        mMenuLayout = new LinearLayout(getContext());
        int paddingSize = getResources().getDimensionPixelSize(R.dimen.dp_20);
        mMenuLayout.setPadding(paddingSize, 0, paddingSize, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_60));
        mMenuLayout.setLayoutParams(params);
        // Zero width with weight 1 gives each item an equal share of the row.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        for (int i = 0; i < size; i++) {
            View view = createMenuItemView(menuItems.get(i));
            // Each item view's id is its index in the menu list, and its tag is the `MenuItem` set
            // by `createMenuItemView`.
            view.setId(i);
            view.setOnClickListener(menuItemClickListener);
            mMenuLayout.addView(view, i, itemParams);
        }
        addButtom(mMenuLayout);
        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapterView, "pre_chapter_button");
        Util.setContentDesc(nextChapterView, "next_chapter_button");

        //添加右下角的按钮
        mNightLayout = new NightAnimateLayout(getContext());
        // Tag 19 here and tag 20 on the idea button let the shared `buttonClickListener` tell the
        // two floating buttons apart.
        mNightLayout.setTag(19);
        mNightLayout.setOnClickListener(buttonClickListener);
        RelativeLayout.LayoutParams paramsNight = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(getContext(), 53), Util.dipToPixel2(getContext(), 53));
        paramsNight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsNight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsNight.rightMargin = Util.dipToPixel(getContext(), 13);
        paramsNight.bottomMargin = Util.dipToPixel(getContext(), 120);
        addView(mNightLayout, paramsNight);
        // The content description follows `isNightMode` as given by `setNightCheck` before
        // `build`.
        if (!isNightMode) {
            Util.setContentDesc(mNightLayout, "night_mode_button");
        } else {
            Util.setContentDesc(mNightLayout, "daylight_mode_button");
        }

        //添加想法按钮，仅在线书籍可用
        if (mIsOnlineBook) {
            mIdeaEntranceView = new ImageView(getContext());
            mIdeaEntranceView.setTag(20);
            mIdeaEntranceView.setImageResource(R.drawable.icon_idea_enter);
            RelativeLayout.LayoutParams paramsIdea = new RelativeLayout.LayoutParams(
                    Util.dipToPixel2(getContext(), 53), Util.dipToPixel2(getContext(), 53));
            paramsIdea.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsIdea.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsIdea.rightMargin = Util.dipToPixel(getContext(), 13);
            // The idea button's bottom margin is 173 dp, 53 dp higher than the night button's 120
            // dp, which matches the 53 dp button size, so it sits directly above.
            paramsIdea.bottomMargin = Util.dipToPixel(getContext(), 173);
            mIdeaEntranceView.setOnClickListener(buttonClickListener);
            addView(mIdeaEntranceView, paramsIdea);
            Util.setContentDesc(mIdeaEntranceView, "ideas_button");
            // `INVISIBLE` rather than `GONE` hides the button while keeping its place in the
            // layout.
            setIdeaEntranceVisibility(mIsNotCover ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Left empty so that no background is added here; `setTheme` paints the seek and menu layouts
     * instead.
     */
    @Override
    protected void addBottomBackground(View view) {
    }

    /**
     * Must run after `build`, because it themes the views that `build` creates.
     */
    protected void setTheme() {
        jumpSeekBar.setSeekBarTheme();
        ThemeColorHelper.applyTextColor(nextChapterView);
        ThemeColorHelper.applyTextColor(preChapterView);
        int bgColor = APP.getResources().getColor(R.color.read_menu_bg);
        mSeekLayout.setBackgroundColor(bgColor);
        ThemeColorHelper.applyBackground(mSeekLayout);
        mMenuLayout.setBackgroundColor(bgColor);
        ThemeColorHelper.applyBackground(mMenuLayout);
        for (int i = 0; i < mMenuLayout.getChildCount(); i++) {
            // Assumes each menu item view has its icon as child 0 and its label as child 1, the
            // same layout the click listener relies on.
            ImageView image = (ImageView) (((ViewGroup) mMenuLayout.getChildAt(i)).getChildAt(0));
            TextView name = (TextView) (((ViewGroup) mMenuLayout.getChildAt(i)).getChildAt(1));
            ThemeColorHelper.applyTint(image);
            ThemeColorHelper.applyTextColor(name);
        }
    }

    public void startNightAnim(boolean isCheck) {
        mNightLayout.animateSwitch(isCheck);
    }

    /**
     * 设置 跳频laoyout
     */
    public void setReadJumpRemind(View remindView, ImageView reset, TextView chapterName, TextView progress) {
        jumpRemindView = remindView;
        resetView = reset;
        chapterNameView = chapterName;
        progressView = progress;
        resetView.setTag("Reset");
        resetView.setOnClickListener(preNextClickListener);
        // Refreshes the labels at once with pagination progress 0, so `initWindowReadProgress`
        // must have supplied `bookCore` first.
        onChangeDivideStatus(0);
    }

    /**
     * `progress` is used only for the disabled bar during pagination, on a 0 to 99 scale. For
     * example, in page mode with 120 pages at index 4 this sets max 119 and cur 4; in percent mode
     * at fraction 0.375 it sets max 10000 and cur 3750.
     */
    public void onChangeDivideStatus(int progress) {
        if (isPageMode) {
            mMaxValue = bookCore.getBookPageCount() - 1;
            mCurProgress = bookCore.getPageIndexCur();
        } else {
            mMaxValue = maxProgress;
            mCurProgress = (int) (bookCore.getPositionPercent() * maxProgress);
        }
        isPageDivided = bookCore.isDividePageFinished();
        if (!isPageDivided && isPageMode) {
            jumpSeekBar.setVisibility(View.GONE);
            disableProgressBar.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            progressView.setText(APP.getString(R.string.being_paged));
            disableProgressBar.setMax(99);
            disableProgressBar.setProgress(progress);
        } else {
            jumpSeekBar.setVisibility(View.VISIBLE);
            disableProgressBar.setVisibility(View.GONE);
            // For a temporary chapter the progress text is hidden, the label reads "附章", and the
            // seek bar range is left as it was.
            if (bookCore.isTempChapterCur()) {
                progressView.setVisibility(View.GONE);
                showChapterName("附章");
            } else {
                showProgressText(mCurProgress, mMaxValue);
                jumpSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
                currentChapterName = bookCore.getChapterNameCur();
                if (currentChapterName == null) {
                    currentChapterName = "附章";
                }
                showChapterName(currentChapterName);
                jumpSeekBar.setVisibility(View.VISIBLE);
                if (chapterNameView != null) {
                    chapterNameView.setVisibility(View.VISIBLE);
                }
                // With no pages, max is 0 - 1 = -1, so the progress text is hidden but still takes
                // up its space.
                if (mMaxValue >= 0) {
                    progressView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setMenus(ArrayList<MenuItem> mMenuItems) {
        this.menuItems = mMenuItems;
    }

    public void setIWindowMenu(IWindowMenu mListener) {
        this.windowMenuListener = mListener;
    }

    /**
     * Returns null for a null item. Item 14 is the day/night toggle: its name and icon are
     * rewritten from `isNightMode`, so the item offers the opposite mode. Ids 7 and 5 only get
     * content descriptions.
     */
    private View createMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        TextView name = (TextView) layout.findViewById(R.id.menu_item_text);
        ImageView_EX_TH image = (ImageView_EX_TH) layout.findViewById(R.id.menu_item_image);
        switch (item.mId) {
            case 7:
                Util.setContentDesc(layout, "settings_button");
                break;
            case 5:
                //目录
                Util.setContentDesc(layout, "catalogue_button");
                break;
            case 14:
                //换日夜间模式
                if (!isNightMode) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(layout, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(layout, "daylight_mode_button");
                }
                break;
        }

        name.setText(item.mName);
        image.setImageResource(item.mImageId);
        layout.setTag(item);
        // Each item's own `mVISIBLE` value decides whether it shows; hidden items still hold their
        // index and id.
        layout.setVisibility(item.mVISIBLE);
        ThemeColorHelper.applyTint(image);
        ThemeColorHelper.applyTextColor(name);
        return layout;
    }

    /**
     * Item 14 flips `isNightMode` and updates its own icon, text and description without closing
     * the menu. Any other item closes the window first. In both cases the `IWindowMenu` listener
     * is then told of the click.
     */
    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            if (item.mId == 14) {
                isNightMode = !isNightMode;
                ViewGroup layout = (ViewGroup) v;
                ((ImageView) layout.getChildAt(0)).setImageResource(isNightMode ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
                ((TextView) layout.getChildAt(1)).setText(isNightMode ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);
                Util.setContentDesc(v, isNightMode ? "daylight_mode_button" : "night_mode_button");
            } else {
                close();
            }
            if (windowMenuListener != null) {
                windowMenuListener.onClickItem(item, v);
            }
        }
    };

    private ListenerSeek seekListener = new ListenerSeek() {
        public void onSeek(View v, int pos, int data) {
            // `mCurProgress` is updated before `changeSeekListener` is told, so the listener and
            // later reads see the new position.
            mCurProgress = pos;
            if (changeSeekListener != null) {
                changeSeekListener.onSeekChange(v, mCurProgress);
            }
            // The name is read after the listener runs, so a jump that the listener made in the
            // book core shows in the label; a null name clears the label.
            String chapterName = bookCore.getChapterNameCur();
            if (chapterName != null) {
                currentChapterName = chapterName;
                showChapterName(currentChapterName);
            } else {
                showChapterName("");
            }
        }

        @Override
        public void adjust(View v, int progress, int max) {
            // Ignores negative progress and any max of 0 or less, so a one-page book (max 0) gets
            // no label update while dragging.
            if (progress < 0 || max <= 0) {
                return;
            }
            if (isPageDivided) {
                showProgressText(progress, max);
                // The jump reminder fades in over 400 ms the first time progress leaves 0 while it
                // is `GONE`; `setFillAfter` keeps it fully opaque after the fade.
                if (progress != 0 && jumpRemindView != null && jumpRemindView.getVisibility() == View.GONE) {
                    jumpRemindView.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnim.setFillAfter(true);
                    alphaAnim.setDuration(400);
                    jumpRemindView.startAnimation(alphaAnim);
                }
            }
            // In percent mode, progress 2500 is looked up as fraction 0.25; in page mode progress
            // is the page index itself.
            String name = isPageMode ? bookCore.getChapterNameByPageIndex(progress) : bookCore.getChapterNameByPercent(progress / 10000f);
            if (name != null) {
                currentChapterName = name;
                showChapterName(currentChapterName);
            } else {
                showChapterName("");
            }
        }
    };

    public void setListenerChangeSeek(ListenerChangeSeek l) {
        changeSeekListener = l;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick c) {
        seekBtnClickListener = c;
    }

    private void showChapterName(String name) {
        if (chapterNameView != null) {
            // Text is converted only when the read config's `mLanguage` flag is set and the name
            // is not empty. Nothing happens until `setReadJumpRemind` supplies the label view.
            if (!TextUtils.isEmpty(name) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
                name = core.convertStrFanJian(name, 1);
            }
            chapterNameView.setText(name);
        }
    }

    @SuppressLint("SetTextI18n")
    private void showProgressText(int progress, int max) {
        if (progressView != null) {
            // Page mode shows 1-based numbers: progress 4 with max 119 reads "5/120".
            if (isPageMode) {
                progressView.setText((progress + 1) + "/" + (max + 1));
            } else {
                // The percent is scaled by 100 and floored before dividing, which truncates to two
                // decimals instead of rounding. For example, progress 2 with max 3 gives 6666.67,
                // floored to 6666, shown as "66.66%". `percentFormat` comes from
                // `initWindowReadProgress`.
                double percent = progress * 10000.0f / max;
                percent = Math.floor(percent );
                progressView.setText(percentFormat.format(percent/100) + "%");
            }
        }
    }

    public void setPreNextClickListener(View.OnClickListener l) {
        preNextClickListener = l;
    }

    public void setButtonClickListener(View.OnClickListener l) {
        buttonClickListener = l;
    }

    public void initWindowReadProgress(core bookCore, boolean isPageMode, int minVal, int muilt) {
        // Uses the same mode-dependent range calculation as `onChangeDivideStatus`, and also
        // stores the side-button step and the minimum that `build` passes to the seek bar.
        percentFormat = new DecimalFormat("0.00");
        this.bookCore = bookCore;
        this.isPageMode = isPageMode;
        if (isPageMode) {
            mMaxValue = this.bookCore.getBookPageCount() - 1;
            mCurProgress = this.bookCore.getPageIndexCur();
        } else {
            mMaxValue = maxProgress;
            mCurProgress = (int) (this.bookCore.getPositionPercent() * maxProgress);
        }
        isPageDivided = this.bookCore.isDividePageFinished();
        // `muilt` becomes the magnitude of the side-button steps when `build` creates the
        // aliquots.
        mMuilt = muilt;
        mMinValue = minVal;
    }

    /**
     * Read by `build` and `createMenuItemView` for the initial labels, and flipped later by the
     * toggle item's click.
     */
    public void setNightCheck(boolean b) {
        isNightMode = b;
    }

    @Override
    protected boolean contains(float x, float y) {
        // Delegates unchanged to the base class hit test.
        return super.contains(x, y);
    }

    /**
     * 想法入口按钮
     */
    public void setIdeaEntranceVisibility(int visibility) {
        // The view exists only for online books built through `build`, so for other books this
        // does nothing.
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visibility);
        }
    }
}
