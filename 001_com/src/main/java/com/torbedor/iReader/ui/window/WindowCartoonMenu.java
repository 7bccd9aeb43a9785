/*
 * Builds the comic reader's pop-up menu on top of WindowBase. It has a bottom panel with a chapter
 * seek bar and previous/next buttons, a strip of menu items, a top title bar, a jump-reminder box
 * and a floating night toggle. The column count, the menus, the listeners and the progress values
 * are read once by build, so they must be set before it runs. Top-bar and night-toggle clicks
 * reach ListenerMenuBar with an integer tag, menu items reach IWindowMenu with their MenuItem, and
 * Pre/Next/Reset reach the listener given to setOnClickListener. Progress values are kept
 * multiplied by MAX_PROGRESS_PERCENT.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightAnimateLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_EX_TH;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class WindowCartoonMenu extends WindowBase {
    /**
     * Receives the integer type of each top-bar or night-toggle click; it may stay null, and
     * clicks are then ignored.
     */
    private ListenerMenuBar menuBarListener;
    private ListenerSeek seekListener;
    private ListenerSeekBtnClick seekBtnListener;
    private ListenerChangeSeek itemListener;
    private ListenerBright brightListener;

    /**
     * Must be non-null before build, which calls size() on it; an empty list builds an item strip
     * with no children.
     */
    private ArrayList<MenuItem> menus;
    private IWindowMenu menuListener;
    /**
     * Must be positive before build, which divides the item count by it.
     */
    private int columnCount;

    /**
     * Held here instead of being registered on the window itself. build gives it to the Pre/Next
     * buttons and setReadJumpRemind gives it to the Reset button, so it has to be set before
     * build.
     */
    private View.OnClickListener clickListener;
    /**
     * Shared by the back, more, download, catalog, add-to-shelf and night-toggle views. Each
     * carries an Integer tag (33, 36, 34, 35, 18, 19), which is cast here, so a view without an
     * Integer tag must not use this listener.
     */
    private View.OnClickListener topBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int typeId = (Integer) v.getTag();
            // The top of the title bar's content, for example a bar at top 0 with a padding of 48
            // gives 48. setBarPadding changes this value.
            int barTop = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (menuBarListener != null)
                menuBarListener.onMenuBar(getId(), typeId, 0, barTop);
            // catalog button clears the bbs point badge
            if (typeId == 35 && bbsPointText != null) {
                bbsPointText.setText("");
                bbsPointText.setVisibility(GONE);
            }
        }
    };
    /**
     * Each item view carries its MenuItem as its tag, which createMenuItemView sets, so the
     * listener gets the item without needing a lookup.
     */
    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MenuItem menu = (MenuItem) v.getTag();
            if (menuListener != null)
                menuListener.onClickItem(menu, v);
        }
    };

    /**
     * Created anew on each onEnterAnimation and played by setRemindVisible when the reminder
     * appears.
     */
    private AlphaAnimation remindAnimation;

    /**
     * Set while an enter or close animation runs, so a second call returns at once; the enter
     * animation's end listener clears it.
     */
    private boolean isAnimating = false;

    /**
     * The scale factor between the caller's progress units and the seek bar's units.
     */
    public final int MAX_PROGRESS_PERCENT = 100;
    /**
     * The step taken by the seek bar's side buttons, stored without scaling.
     */
    protected int mMuilt = 1;
    protected int mMaxValue;
    protected int mMinValue;
    /**
     * Stays -1 until initWindowReadProgress or setProgressParam stores a scaled value.
     */
    protected int mCurProgress = -1;

    private Line_SeekBar progressSeekBar;
    private boolean isNightMode;
    private SeekBar disableSeekBar;
    private View remindView;

    private TextView chapNameText, pagePercentText;
    private ImageView addBkButton;
    private ImageView resetButton;
    private TextView preChapButton;
    private TextView nextChapButton;
    private TextView modeText;
    private ImageView_EX_TH modeIcon;
    private ImageView backButton, moreButton, downloadButton, catalogButton;
    private NightAnimateLayout nightLayout;

    public int cataPointCount = 0;
    private int bbsPointCount;
    private TextView bbsPointText;
    private UIPointFrameLayout downloadPoint;

    public WindowCartoonMenu(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
    }

    public WindowCartoonMenu(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    public WindowCartoonMenu(Activity activity) {
        super(activity);
    }

    public void setIWindowMenu(IWindowMenu menuListener) {
        this.menuListener = menuListener;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menus = menus;
    }

    public void setCol(int col) {
        this.columnCount = col;
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int style) {
        enableAnimation();
        super.build(style);
        int menus_length = menus.size();
        int col = columnCount;
        // Rounds up. For example, 5 items in 4 columns gives 5 / 4 = 1, and the remainder of 1
        // adds a second row, for 2.
        int row = menus.size() / col;
        int h = 0;
        if (menus.size() % col != 0)
            row++;

        // 调整
        ViewGroup skbLayout = (ViewGroup) mInflater.inflate(
                R.layout.cartoon_pop_adjust_view, null);
        skbLayout.setBackgroundColor(APP
                .getResources()
                .getColor(R.color.read_menu_bg));
        progressSeekBar = (Line_SeekBar) skbLayout
                .findViewById(R.id.read_jump_group_id);

        // The two Aliquot values carry -mMuilt and +mMuilt into initSeek, so with the default
        // mMuilt of 1 they are -1 and +1.
        Aliquot left = new Aliquot(0, 0, 1);
        Aliquot right = new Aliquot(0, 0, 0);

        left.mAliquotValue = -mMuilt;
        right.mAliquotValue = mMuilt;
        disableSeekBar = (SeekBar) skbLayout
                .findViewById(R.id.disable_skbProgress);
        // Uses the scaled values already stored, so initWindowReadProgress has to run before build
        // for the seek bar to start at the right place.
        progressSeekBar.initSeek(mMaxValue, mMinValue, mCurProgress,
                left, right, true);
        // This second bar is only for display: its thumb is transparent and it takes no touch.
        disableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        disableSeekBar.setEnabled(false);
        progressSeekBar.setListenerSeek(seekListener);
        progressSeekBar.setListenerBtnSeek(seekBtnListener);

        nextChapButton = (TextView) skbLayout.findViewById(R.id.read_next_Chap);
        preChapButton = (TextView) skbLayout.findViewById(R.id.read_pre_Chap);

        nextChapButton.setOnClickListener(clickListener);
        preChapButton.setOnClickListener(clickListener);

        // The string tags let the one shared clickListener tell Pre, Next and Reset apart.
        preChapButton.setTag("Pre");
        nextChapButton.setTag("Next");

        Util.setContentDesc(preChapButton, "pre_chapter_button");
        Util.setContentDesc(nextChapButton, "next_chapter_button");

        addButtom(skbLayout);

        // 生成菜单的位置

        LinearLayout menu_item_ll = new LinearLayout(getContext());
        menu_item_ll.setBackgroundColor(APP.getResources().getColor(
                R.color.read_menu_bg));
        menu_item_ll.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dp_20), 0,
                getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
        menu_item_ll.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_60)));
        // A width of 0 with a weight of 1 gives every item an equal share of the strip's width.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1);
        View tempView;
        int index;
        // All rows go into the same horizontal LinearLayout, so 5 items in 4 columns still sit
        // side by side as 5 equal cells. The row split only decides the order of the indexes.
        while (h < row) { // 添加多行菜单 **
            int index1 = 0;
            index = h * col; // 索引数加上对应的行数 row*col
            while (index1 < col && index < menus_length) {
                // 添加多列菜单选项
                tempView = createMenuItemView(menus.get(index));
                // The item's position in the list becomes its view id.
                tempView.setId(index);
                tempView.setOnClickListener(menuItemClickListener); // 只有一个监听器
                // The index passed equals the number of children added so far, because items are
                // added in order 0, 1, 2 and so on.
                menu_item_ll.addView(tempView, index, param);
                index1++;
                index++;
            }
            h++;
        }
        addButtom(menu_item_ll);

        ViewGroup topBarLayout = (ViewGroup) mInflater.inflate(
                R.layout.cartoon_read_menu_head, null);
        backButton = (ImageView) topBarLayout
                .findViewById(R.id.read_back);
        moreButton = (ImageView) topBarLayout.findViewById(R.id.read_more);
        downloadButton = (ImageView) topBarLayout.findViewById(R.id.menu_head_item_download);
        downloadPoint = (UIPointFrameLayout) topBarLayout.findViewById(R.id.point_down_num);

        // The head has no bbs badge, catalog or add-to-shelf view, so these stay null and are
        // skipped, as setAddBkVisible and the click listener already skip them.
        if (bbsPointText != null) {
            // Counts above 100 show "99+", counts from 1 to 100 show the number, and 0 or less
            // hides the badge.
            if (bbsPointCount > 0) {
                bbsPointText.setVisibility(View.VISIBLE);
                bbsPointText.setText(bbsPointCount > 100 ? "99+" : String.valueOf(bbsPointCount));
            } else {
                bbsPointText.setVisibility(View.GONE);
            }
        }

        backButton.setOnClickListener(topBarClickListener);
        moreButton.setOnClickListener(topBarClickListener);
        downloadButton.setOnClickListener(topBarClickListener);
        if (catalogButton != null)
            catalogButton.setOnClickListener(topBarClickListener);
        if (addBkButton != null)
            addBkButton.setOnClickListener(topBarClickListener);

        // These integer tags are the type ids that topBarClickListener passes to onMenuBar.
        backButton.setTag(33);
        moreButton.setTag(36);
        downloadButton.setTag(34);
        if (catalogButton != null)
            catalogButton.setTag(35);
        if (addBkButton != null)
            addBkButton.setTag(18);

        addTitleBar(topBarLayout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 跳转提示框
        remindView = inflate(getContext(), R.layout.read_jump_remind, null);
        remindView.setVisibility(GONE);
        ImageView resetBtn = (ImageView) remindView
                .findViewById(R.id.read_jump_reset);
        TextView percentText = (TextView) remindView
                .findViewById(R.id.read_chap_currJump);
        TextView chapNameTV = (TextView) remindView
                .findViewById(R.id.read_chap_Name);
        // Keeps the reminder's text views for setChapName and setPagePercent, and connects its
        // reset button to clickListener.
        setReadJumpRemind(remindView, resetBtn, chapNameTV, percentText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Util.dipToPixel(getContext(), 200), LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = Util.dipToPixel(getContext(), 180);
        addView(remindView, params);
        nightLayout = new NightAnimateLayout(getContext());
        // Tag 19 routes the night toggle through topBarClickListener, so its click reaches
        // onMenuBar as type 19.
        nightLayout.setTag(19);
        nightLayout.setOnClickListener(topBarClickListener);

        // A 53dp square, placed 13dp from the right edge and 120dp above the bottom.
        params = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(getContext(), 53),
                Util.dipToPixel2(getContext(), 53));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = Util.dipToPixel(getContext(), 13);
        params.bottomMargin = Util.dipToPixel(getContext(), 120);
        addView(nightLayout, params);
    }

    public void setAddBkVisible() {
        if (addBkButton != null)
            addBkButton.setVisibility(View.VISIBLE);
    }

    /**
     * downloadPoint exists only after build, so this must not run before it.
     */
    public void changeDownloadNum(int num) {
        downloadPoint.setPoint(num);
    }

    public void setChapName(String chapName) {
        if (chapNameText != null)
            chapNameText.setText(chapName);
    }

    /**
     * Shows the text as "current/max", for example 3/20. Before build it does nothing.
     */
    public void setPagePercent(int currJump, int maxValue) {
        if (pagePercentText != null)
            pagePercentText.setText(currJump + "/" + maxValue);
    }

    public void setProgress(int p) {
        // Scales the value to seek-bar units, so a p of 7 becomes 700. The seek bar exists only
        // after build.
        progressSeekBar.setProgress(p * MAX_PROGRESS_PERCENT);
    }

    /**
     * Stores the scaled values and pushes them to the existing seek bar, so it needs build to have
     * run. A maxValue of 20 becomes 2000.
     */
    public void setProgressParam(int maxValue, int minValue, int progress) {
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
        mCurProgress = progress * MAX_PROGRESS_PERCENT;
        progressSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
    }

    /**
     * Only stores the values; build passes them to initSeek. muilt is kept unscaled as the step
     * for the side buttons.
     */
    public void initWindowReadProgress(int maxValue, int minValue, int curProgress, int muilt) {
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mCurProgress = curProgress * MAX_PROGRESS_PERCENT;
        mMuilt = muilt;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
    }

    /**
     * Inflates one menu cell. The catalog item (mId 1) uses the red-point layout while
     * cataPointCount is above 0. Items 14 and 15 change the MenuItem's own name or image before it
     * is shown, and the returned view carries the MenuItem as its tag.
     */
    @SuppressLint("InflateParams")
    private View createMenuItemView(MenuItem menu) {
        if (menu == null)
            return null;
        LinearLayout ll = (LinearLayout) mInflater.inflate(
                R.layout.menu_item, null);
        if (menu.mId == 1
                && cataPointCount > 0) {
            ll = (LinearLayout) mInflater.inflate(
                    R.layout.menu_item_red_point, null);
            UIPointFrameLayout point = (UIPointFrameLayout) ll.findViewById(R.id.menu_item_point);
            point.setVisibility(View.VISIBLE);
            point.setPoint(cataPointCount);
        }
        TextView tv = (TextView) ll.findViewById(R.id.menu_item_text);
        ImageView_EX_TH icon = (ImageView_EX_TH) ll.findViewById(R.id.menu_item_image);
        switch (menu.mId) {
            case 1:
                Util.setContentDesc(ll, "catalogue_button");
                break;
            case 4:
                Util.setContentDesc(ll, "settings_button");
                break;
            case 14:
                // The item shows the mode the user would switch to: the night label and icon while
                // in day mode, and the reverse at night. This overwrites the MenuItem's name and
                // image. The mode is the reader's night setting, as the comic reader's menu takes it.
                isNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                if (!isNightMode) {
                    menu.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    menu.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(ll, "night_mode_button");
                } else {
                    menu.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    menu.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(ll, "daylight_mode_button");
                }
                // Keeps the night item's icon and text views.
                modeIcon = icon;
                modeText = tv;
                break;
            case 15:
                // Picks the danmu icon from the read config's current open state each time the
                // item is built.
                if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened())
                    menu.mImageId = R.drawable.menu_danmu_open;
                else
                    menu.mImageId = R.drawable.menu_danmu_close;
                break;
            default:
                break;
        }

        tv.setText(menu.mName);
        icon.setImageResource(menu.mImageId);
        ll.setTag(menu);
        // mVISIBLE is passed straight to setVisibility, so it must hold a View visibility
        // constant.
        ll.setVisibility(menu.mVISIBLE);

        return ll;
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        this.menuBarListener = listener;
    }

    public void setListenerSeek(ListenerSeek listener) {
        this.seekListener = listener;
    }

    /**
     * Fades in only on a change from GONE to VISIBLE; any other call just sets the visibility.
     */
    public void setRemindVisible(int visible) {
        if (remindView != null && remindView.getVisibility() == GONE && visible == View.VISIBLE) {
            remindView.startAnimation(remindAnimation);
        }
        if (remindView != null)
            remindView.setVisibility(visible);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void startNightAnim(boolean isNight) {
        nightLayout.animateSwitch(isNight);
    }

    /**
     * Slides the title bar in, builds a fresh 200ms fade-in for the reminder, hides the reminder
     * and shows the night toggle.
     */
    @Override
    public void onEnterAnimation() {
        if (isAnimating)
            return;
        isAnimating = true;
        Animation slide_in_top = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_in_top);
        slide_in_top.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }
        });
        super.onEnterAnimation();
        onStartTitleAnimation(slide_in_top);

        remindAnimation = new AlphaAnimation(0, 1);
        remindAnimation.setFillAfter(true);
        remindAnimation.setDuration(200);
        remindView.setVisibility(GONE);
        nightLayout.showAnimation();
    }

    /**
     * Slides the title bar out using the base's mAnimationListener, fades the reminder out over
     * 200ms and hides the night toggle.
     */
    @Override
    public void onCloseAnimation() {
        if (isAnimating)
            return;
        isAnimating = true;
        Animation slide_out_top = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_top);
        super.onCloseAnimation();
        slide_out_top.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(slide_out_top);

        AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setFillAfter(true);
        hideAnimation.setDuration(200);
        onCloseAnimation(remindView, hideAnimation);
        nightLayout.hideAnimation();
    }

    /**
     * Only the top padding is set, and the left, right and bottom are zeroed. This also shifts the
     * barTop value reported on top-bar clicks.
     */
    public void setBarPadding(int padding) {
        mTitleBarLayout.setPadding(0, padding, 0, 0);
    }

    /**
     * 设置重置阅读进度的提示框
     *
     * @param menuBar     提示框
     * @param resetButton 重置按钮
     * @param chapName    章节信息textview
     * @param percent    页码比例
     */
    public void setReadJumpRemind(View menuBar, ImageView resetButton,
                                  TextView chapName, TextView percent) {
        // clickListener is attached at call time, so setOnClickListener must be called earlier.
        this.resetButton = resetButton;
        chapNameText = chapName;
        pagePercentText = percent;
        this.resetButton.setTag("Reset");
        this.resetButton.setOnClickListener(clickListener);
    }

    public void setBbsPointCount(int bbsPointCount) {
        this.bbsPointCount = bbsPointCount;
    }

    public interface MenuOpenCloseListener {
        void menuOpen();

        void menuClose();
    }
}
