/*
 * Builds and runs the reader's bottom menu. It has a jump panel with a line seek bar, previous,
 * next and reset controls, then a row of menu item buttons, and, for online books, an idea
 * entrance icon. The core reader supplies the page count, page index or position percent and the
 * chapter names; onChangeDivideStatus recalculates the range from it and refreshes the bar and
 * labels. The expected order is initWindowReadProgress, setMenus, setNightCheck and the listener
 * setters, then build, and then setReadJumpRemind, because each step reads what the earlier ones
 * stored. Drag events from Line_SeekBar pass through seekListener, which updates the progress
 * text, the chapter name and the fading progress panel before forwarding to the listener set by
 * setListenerChangeSeek.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_EX_TH;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Read Menu
 */
public class WindowReadMenu extends WindowBase {
    /**
     * Upper bound of the seek range: the last page index (page count minus one) in page mode, or
     * maxPercent in percent mode.
     */
    public int mMaxValue;
    public int mMinValue;
    /**
     * Percent positions are scaled by this so two decimal places survive as integers, e.g. a
     * position fraction of 0.1234 becomes 1234.
     */
    private final int maxPercent = 10000;
    /**
     * Step size for the two Aliquot step buttons in build: the left one gets -mMuilt and the right
     * one +mMuilt.
     */
    public int mMuilt = 1;
    /**
     * Stays -1 until the core reports a non-negative page index or a percent is computed.
     */
    public int mCurProgress = -1;
    /**
     * While false, adjust leaves the progress text alone, and in page mode onChangeDivideStatus
     * shows the paging tip instead of the seek bar.
     */
    private boolean pageDivideFinished = true;
    private boolean usePageIndex;
    private boolean nightMode;

    private SeekBar progressSeekBar;
    private Line_SeekBar lineSeekBar;
    private TextView preChapterView;
    private TextView nextChapterView;
    private TextView chapterNameView;
    private View progressPanel;
    private ImageView resetButton;
    private TextView progressTextView;
    private ArrayList<MenuItem> menuItems;
    private DecimalFormat percentFormat;
    private String chapterName;

    private core readerCore;
    private ListenerChangeSeek progressChangeListener;
    private ListenerSeekBtnClick seekBtnClickListener;
    /**
     * Each row view's tag is the MenuItem that createItemView attached, so the click recovers its
     * item from the view.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MenuItem mi = (MenuItem) v.getTag();
            // 14: day/night read mode toggle
            if (mi.mId == 14) {
                // Child 0 is the icon and child 1 the label of the menu_item layout; both are set
                // to the mode a further tap would switch to, so the menu stays open after this
                // toggle.
                nightMode = !nightMode;
                ViewGroup ll = (ViewGroup) v;
                ll.getChildAt(0).setBackgroundResource(nightMode ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
                ((TextView) ll.getChildAt(1)).setText(nightMode ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);
                Util.setContentDesc(v, nightMode ? "daylight_mode_button" : "night_mode_button");
            } else {
                // Every other item closes the menu before the callback runs.
                close();
            }

            // The callback runs for every item, including the toggle, after nightMode has already
            // flipped.
            if (menuCallback != null) {
                menuCallback.onClickItem(mi, v);
            }
        }
    };
    private View.OnClickListener preNextClickListener;
    private IWindowMenu menuCallback;
    protected ImageView mIdeaEntranceView;
    private View.OnClickListener ideaClickListener;

    protected int mBookId;
    protected boolean mIsGiftSwitchOn;
    protected boolean mIsOnlineBook;
    protected boolean mIsNotCover;


    public WindowReadMenu(Context context) {
        super(context);
    }

    public WindowReadMenu(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public WindowReadMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void build(int style) {
        super.build(style);
        enableAnimation();
        View contentView = mInflater.inflate(R.layout.pop_adjust_jump2, null);
        contentView.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        lineSeekBar = (Line_SeekBar) contentView.findViewById(R.id.read_jump_group_id);
        lineSeekBar.setIsJustDownThumb(true);
        Aliquot mAliquot_l = new Aliquot(0, 0, 1);
        Aliquot mAliquot_r = new Aliquot(0, 0, 0);
        // mMuilt must already be set by initWindowReadProgress here, or the steps keep the default
        // of 1.
        mAliquot_l.mAliquotValue = -mMuilt;
        mAliquot_r.mAliquotValue = mMuilt;
        progressSeekBar = (SeekBar) contentView.findViewById(R.id.disable_skbProgress);
        // The range comes from the stored fields, so mCurProgress may still be -1 when the core
        // reported no page index.
        lineSeekBar.initSeek(mMaxValue, mMinValue, mCurProgress, mAliquot_l, mAliquot_r, false);
        // In page mode, with no page count known yet, mMaxValue is still 0 or less, so the bar is
        // disabled until onChangeDivideStatus enables it.
        if (usePageIndex && mMaxValue <= 0) {
            lineSeekBar.setEnabled(false);
        }
        if (progressSeekBar != null) {
            // This bar gets an invisible thumb and is disabled so it takes no touches;
            // onChangeDivideStatus hides it once the line seek bar is usable.
            progressSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            progressSeekBar.setEnabled(false);
        }
        lineSeekBar.setListenerSeek(seekListener);
        lineSeekBar.setListenerBtnSeek(seekBtnClickListener);
        nextChapterView = (TextView) contentView.findViewById(R.id.read_next_Chap);
        preChapterView = (TextView) contentView.findViewById(R.id.read_pre_Chap);
        nextChapterView.setOnClickListener(preNextClickListener);
        preChapterView.setOnClickListener(preNextClickListener);
        // The "Pre", "Next" and "Reset" tags let the one shared preNextClickListener tell the
        // controls apart, so setPreNextClickListener must come before build.
        preChapterView.setTag("Pre");
        nextChapterView.setTag("Next");
        // The progress row's own reset goes back as the jump panel's does.
        View rowResetView = contentView.findViewById(R.id.read_jump_reset);
        rowResetView.setTag("Reset");
        rowResetView.setOnClickListener(preNextClickListener);
        addButtom(contentView, 0);

        // menuItems must have been set by setMenus; a null list fails here.
        int size = menuItems.size();
        LinearLayout ll = new NightShadowLinearLayout(getContext());
        ll.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0, getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_75)));
        // A width of 0 with weight 1 gives each item an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        for (int i = 0; i < size; i++) {
            View v = createItemView(menuItems.get(i));
            // Each item view's id is its position in menuItems.
            v.setId(i);
            v.setOnClickListener(itemClickListener);
            ll.addView(v, i, lp);
        }
        addButtom(ll, 1);
        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapterView, "pre_chapter_button");
        Util.setContentDesc(nextChapterView, "next_chapter_button");

        if (mIsOnlineBook) {
            mIdeaEntranceView = new ImageView(getContext());
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin = Util.dipToPixel(getContext(), 20);
            layoutParams.bottomMargin = Util.dipToPixel(getContext(), 23);
            mIdeaEntranceView.setLayoutParams(layoutParams);
            mIdeaEntranceView.setOnClickListener(ideaClickListener);
            addButtom(mIdeaEntranceView, 0);
            Util.setContentDesc(mIdeaEntranceView, "ideas_button");
            // INVISIBLE keeps the icon's layout space while hiding it; the icon shows only when
            // mIsNotCover is true.
            setIdeaEntranceVisibility(mIsNotCover ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Must run after build and initWindowReadProgress, because onChangeDivideStatus uses
     * readerCore, both seek bars and progressTextView.
     */
    public void setReadJumpRemind(View progressPanel, ImageView resetButton, TextView chapterNameView, TextView progressTextView) {
        this.progressPanel = progressPanel;
        this.resetButton = resetButton;
        this.chapterNameView = chapterNameView;
        this.progressTextView = progressTextView;
        this.resetButton.setTag("Reset");
        this.resetButton.setOnClickListener(preNextClickListener);
        onChangeDivideStatus(0);
    }

    public void onChangeDivideStatus(int divideStatus) {
        if (usePageIndex) {
            // Values are overwritten only when the core reports valid ones, so the previous range
            // holds while paging is incomplete; with 250 pages, mMaxValue becomes 249.
            if (readerCore.getBookPageCount() > 0) {
                mMaxValue = readerCore.getBookPageCount() - 1;
            }
            if (readerCore.getPageIndexCur() >= 0) {
                mCurProgress = readerCore.getPageIndexCur();
            }
        } else {
            mMaxValue = maxPercent;
            // A position fraction of 0.3456 gives mCurProgress 3456 out of 10000.
            mCurProgress = (int) (readerCore.getPositionPercent() * 10000);
        }
        pageDivideFinished = readerCore.isDividePageFinished();

        //show tip
        if (!pageDivideFinished && usePageIndex) {
            progressTextView.setVisibility(View.VISIBLE);
            progressTextView.setText(APP.getString(R.string.being_paged));
        } else {
            //show seekbar
            lineSeekBar.setEnabled(true);
            progressSeekBar.setVisibility(View.GONE);
            // For a temporary chapter, the progress text is hidden, a fixed fallback name is
            // shown, and the seek bar's range is left unchanged.
            if (readerCore.isTempChapterCur()) {
                progressTextView.setVisibility(View.GONE);
                setChapterName("附章");
            } else {
                updateProgressText(mCurProgress,mMaxValue);
                // The label is updated before the bar takes the new range, current value and
                // minimum.
                lineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
                chapterName = readerCore.getChapterNameCur();
                if (chapterName == null) chapterName = "附章";
                setChapterName(chapterName);
                lineSeekBar.setVisibility(View.VISIBLE);
                if (chapterNameView != null) {
                    chapterNameView.setVisibility(View.VISIBLE);
                }
                // In percent mode mMaxValue is always 10000, so the text shows; in page mode it
                // shows once a page count has been read.
                if (mMaxValue >= 0) {
                    progressTextView.setVisibility(View.VISIBLE);
                } else {
                    progressTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        menuItems = menus;
    }

    public void setIWindowMenu(IWindowMenu callback) {
        menuCallback = callback;
    }

    /**
     * Items 1 and 5 only get accessibility descriptions; item 14 also has its name and icon
     * rewritten from nightMode, which changes the shared MenuItem, so setNightCheck must come
     * before build.
     */
    private View createItemView(MenuItem mi) {
        if (mi == null) return null;
        LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        TextView tv = (TextView) v.findViewById(R.id.menu_item_text);
        ImageView_EX_TH iv = (ImageView_EX_TH) v.findViewById(R.id.menu_item_image);
        switch (mi.mId) {
            case 1:
                Util.setContentDesc(v, "settings_button");
                break;
            case 14:
                if (!nightMode) {
                    mi.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    mi.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(v, "night_mode_button");
                } else {
                    mi.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    mi.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(v, "daylight_mode_button");
                }
                break;
            case 5:
                Util.setContentDesc(v, "catalogue_button");
                break;
            default:
                break;
        }
        tv.setText(mi.mName);
        iv.setBackgroundResource(mi.mImageId);
        v.setTag(mi);
        // mVISIBLE is used directly as the Android visibility constant.
        v.setVisibility(mi.mVISIBLE);
        return v;
    }

    public void setListenerChangeSeek(ListenerChangeSeek seekListener) {
        progressChangeListener = seekListener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick seekListener) {
        seekBtnClickListener = seekListener;
    }
    private void setChapterName(String name) {
        if (chapterNameView != null) {
            // When the read config's mLanguage flag is set, non-empty names are converted with
            // convertStrFanJian in mode 1; empty names are shown as they are.
            if (!TextUtils.isEmpty(name) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
                name = core.convertStrFanJian(name, 1);
            }
            chapterNameView.setText(name);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateProgressText(int progress, int maxPercent) {
        if (progressTextView != null) {
            if (usePageIndex) {
                progressTextView.setText( progress + 1 + "/" + (maxPercent + 1));
            } else {
                double percent = Math.floor(progress * 10000.0f / maxPercent);
                progressTextView.setText(percentFormat.format(percent / 100) + "%");
            }
        }
    }

    public void setPreNextClickListener(View.OnClickListener l) {
        preNextClickListener = l;
    }

    public void setIdeaOnClickListener(View.OnClickListener l) {
        ideaClickListener = l;
    }

    public void initWindowReadProgress(core core, boolean usePageIndex, int min, int muilt1) {
        // updateProgressText relies on this formatter, so percent text can only be drawn after
        // this call.
        percentFormat = new DecimalFormat("0.00");
        this.readerCore = core;
        this.usePageIndex = usePageIndex;

        if (this.usePageIndex) {
            if (readerCore.getBookPageCount() > 0) {
                mMaxValue = readerCore.getBookPageCount() - 1;
            }
            if (readerCore.getPageIndexCur() >= 0) {
                mCurProgress = readerCore.getPageIndexCur();
            }
        } else {
            mMaxValue = maxPercent;
            mCurProgress = (int) (readerCore.getPositionPercent() * 10000);
        }
        pageDivideFinished = readerCore.isDividePageFinished();

        // The step and minimum are stored last; build reads both.
        mMuilt = muilt1;
        mMinValue = min;
    }

    public void setNightCheck(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    protected void addBottomBackground() {
        // do nothing.
    }

    @Override
    protected boolean contains(float x, float y) {
        // For online books, in a band from the bottom layout's top down to 10dp below the idea
        // icon's bottom, a touch counts as outside unless the icon is visible and x is at or right
        // of its left edge, so the empty area beside the icon is not claimed.
        boolean contains = super.contains(x, y);
        if (mIsOnlineBook && contains && mIdeaEntranceView != null && y > mButtomLayout.getTop() && y < mButtomLayout.getTop() + mIdeaEntranceView.getBottom() + Util.dipToPixel(getContext(), 10)) {
            if (mIdeaEntranceView.getVisibility() != View.VISIBLE) {
                return false;
            } else if (x < mIdeaEntranceView.getLeft()) {
                return false;
            }
        }
        return contains;
    }

    public void setIdeaEntranceVisibility(int visibility) {
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visibility);
        }
    }

    @VersionCode(750)
    protected Drawable getIdeaEntranceDrawable() {
        ConfigMgr cm = ConfigMgr.getInstance();
        // The drawable is chosen once, when build creates the icon, from the general config's
        // night flag.
        return cm.getGeneralConfig().mEnableNight ? getResources().getDrawable(R.drawable.icon_idea_enter_night) : getResources().getDrawable(R.drawable.icon_idea_enter_selector);
    }

    /**
     * Does nothing before initWindowReadProgress has set readerCore; the onChangeDivideStatus call
     * afterwards may set the chapter name again.
     */
    public void refreshChapUI() {
        if (readerCore == null) {
            return;
        }
        String name = readerCore.getChapterNameCur();
        if (name != null) {
            chapterName = name;
            setChapterName(name);
        } else {
            setChapterName("");
        }
        onChangeDivideStatus(0);
    }

    /**
     * The values are only stored: build passes them to the seek bar, and the next
     * onChangeDivideStatus recalculates them from the core.
     */
    public void setProgress(int maxValue, int minValue, int curProgress) {
        mMaxValue = maxValue;
        mMinValue = minValue;
        mCurProgress = curProgress;
    }

    /**
     * onSeek delivers the chosen position, while adjust runs for the intermediate positions.
     */
    private ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void onSeek(View v, int curProgress, int delta) {
            mCurProgress = curProgress;
            if (progressChangeListener != null)
                progressChangeListener.onSeekChange(v, mCurProgress);
            if (readerCore.getBookInfo() != null) {
                // A "slide" event with the book's title and id is reported only when the core has
                // book info.
                SettingsEventReporter.clickWithBlock("reading", readerCore.getBookInfo().mTitle, "" + readerCore.getBookInfo().mBookID, "slide", "", "", "", null);
            }
        }

        @Override
        public void adjust(View v, int curProgress, int delta) {
            // delta is passed to updateProgressText as the upper bound for the shown text.
            if (curProgress >= 0 && delta > 0) {
                if (pageDivideFinished) {
                    updateProgressText(curProgress,delta);
                }
                // Any Throwable from the fade is swallowed so the chapter-name lookup below still
                // runs.
                try {
                    // The panel fades in over 400 ms only when it is GONE and the view's tracking
                    // tag is Boolean true, and the visible idea icon fades out at the same time; a
                    // panel already shown is simply set fully opaque. Position 0 skips both.
                    if (curProgress != 0 && progressPanel != null) {
                        if (progressPanel.getVisibility() == View.GONE) {
                            Object obj = v.getTag(R.id.id_read_menu_seekbar_tracking);
                            if (obj != null && obj instanceof Boolean && (boolean) obj) {
                                progressPanel.setAlpha(0);
                                progressPanel.setVisibility(View.VISIBLE);
                                ObjectAnimator animatorIn = ObjectAnimator.ofFloat(progressPanel, "alpha", 0, 1).setDuration(400);
                                animatorIn.start();
                                if (mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == View.VISIBLE) {
                                    ObjectAnimator animatorOut = ObjectAnimator.ofFloat(mIdeaEntranceView, "alpha", 1, 0).setDuration(400);
                                    animatorOut.start();
                                }
                            }
                        } else {
                            progressPanel.setAlpha(1);
                        }
                    }
                } catch (Throwable ignored) { }
                String chapterName = null;
                if (usePageIndex) {
                    chapterName = readerCore.getChapterNameByPageIndex(curProgress);
                } else {
                    // Percent mode turns the integer back into a fraction: 3456 / 10000 = 0.3456.
                    chapterName = readerCore.getChapterNameByPercent((float) curProgress / maxPercent);
                }
                if (chapterName != null) {
                    // The qualified name updates the outer field, because the local variable
                    // shadows it.
                    WindowReadMenu.this.chapterName = chapterName;
                    setChapterName(chapterName);
                } else {
                    setChapterName("");
                }
            }
        }
    };
}
