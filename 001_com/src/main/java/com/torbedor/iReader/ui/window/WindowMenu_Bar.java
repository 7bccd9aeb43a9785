/*
 * Builds the reader's top title bar (back, more, package-order and TTS buttons plus a play-trends
 * entry view) and a floating eye-protection toggle placed near the bottom-left, on top of
 * WindowMenu. Every tap goes through one shared listener that reads the tapped view's Integer tag
 * (1 back, 4 more, 6 order, 9 TTS, 5 eye) and passes it, with this window's id and a position, to
 * the ListenerMenuBar given to setListenerMenuBar. A long press on the eye icon sends code 7
 * instead. The view fields stay null until build runs, so the hide and refresh helpers do nothing
 * before then. Closing the menu unregisters the play-trends view that build registered with
 * PlayEntryUtils.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.relation.PlayEntryUtils;

// 顶部和底部菜单
@SuppressLint("ViewConstructor")
public class WindowMenu_Bar extends WindowMenu {

    public WindowMenu_Bar(Activity c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    public WindowMenu_Bar(Activity c, AttributeSet attrs) {
        super(c, attrs);
    }

    public WindowMenu_Bar(Activity c) {
        super(c);
    }

    /**
     * The flag is assigned only after super(c) returns, so any code the superclass constructor
     * runs still sees it as false.
     */
    public WindowMenu_Bar(Activity c, boolean useSimpleLayout) {
        super(c);
        this.useSimpleLayout = useSimpleLayout;
    }

    private ImageView backButton;
    private ImageView moreButton;
    private Button packOrderButton;
    private ImageView eyeProtectView;
    private ImageView ttsButton;
    private PlayTrendsView playTrendsView;
    private boolean useSimpleLayout;
    private ListenerMenuBar listenerMenuBar;

    /**
     * GONE rather than INVISIBLE, so the button also gives up its space in the title bar.
     */
    public void GoneMore() {
        if (moreButton != null) {
            moreButton.setVisibility(GONE);
        }
    }

    public void goneTTS() {
        if (ttsButton != null) {
            ttsButton.setVisibility(GONE);
        }
    }

    public void GonePackOrder() {
        if (packOrderButton != null)
            packOrderButton.setVisibility(GONE);
    }

    /**
     * Undoes GonePackOrder; like it, this does nothing before build has run.
     */
    public void VISIBLEPackOrder() {
        if (packOrderButton != null)
            packOrderButton.setVisibility(VISIBLE);
    }

    @Override
    public void build(int defStyle) {
        super.build(defStyle);
        // Inflated with no parent, so the layout params passed to addTitleBar below are the ones
        // the title bar gets.
        ViewGroup titleBarLayout = (ViewGroup) mInflater.inflate(R.layout.read_menu_head, null);
        backButton = (ImageView) titleBarLayout.findViewById(R.id.read_back);
        moreButton = (ImageView) titleBarLayout.findViewById(R.id.read_more);
        packOrderButton = (Button) titleBarLayout.findViewById(R.id.menu_head_item_packageOrder);
        ttsButton = (ImageView) titleBarLayout.findViewById(R.id.menu_head_item_tts);
        playTrendsView = (PlayTrendsView) titleBarLayout.findViewById(R.id.audio_playentry_read_txt);
        // Registers the play-trends view with PlayEntryUtils; onCloseAnimation removes it again.
        initPlayTrendsView();
        backButton.setOnClickListener(onMenuClickListener);
        moreButton.setOnClickListener(onMenuClickListener);
        packOrderButton.setOnClickListener(onMenuClickListener);
        ttsButton.setOnClickListener(onMenuClickListener);
        // Each clickable view needs an Integer tag, because onMenuClickListener unboxes getTag()
        // as an Integer and would fail on a missing or non-Integer tag.
        backButton.setTag(Integer.valueOf(1));
        moreButton.setTag(Integer.valueOf(4));
        packOrderButton.setTag(Integer.valueOf(6));// 购买按钮
        ttsButton.setTag(Integer.valueOf(9));

        addTitleBar(titleBarLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        eyeProtectView = new ImageView(getContext());
        eyeProtectView.setTag(Integer.valueOf(5));
        eyeProtectView.setOnClickListener(onMenuClickListener);
        eyeProtectView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (listenerMenuBar != null) {
                    // Long press reports code 7 with zero coordinates. Returning true consumes the
                    // long press, so the tap listener (code 5) does not fire on
                    // release.
                    listenerMenuBar.onMenuBar(getId(), 7, 0, 0);
                }
                return true;
            }
        });
        // Sets the first icon from the saved config; later state changes need
        // refreshEyeProtectImage or refreshEyes.
        refreshEyeProtectImage();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Left margin is 10dp plus the first safe-area inset, e.g. 30px + 0 = 30px at density 3.
        // The right margin mirrors it, and the bottom margin lifts the icon 180dp above the bottom
        // edge.
        params.leftMargin = Util.dipToPixel(getContext(), 10) + DisplayUtil.getSafeAreaInsets()[0];
        params.bottomMargin = Util.dipToPixel(getContext(), 180);
        params.rightMargin = params.leftMargin;
        addView(eyeProtectView, params);

        //content desc
        Util.setContentDesc(backButton, "back_button");
        Util.setContentDesc(moreButton, "more_button");
        Util.setContentDesc(ttsButton, "TTS");
        Util.setContentDesc(packOrderButton, "order");

    }

    /**
     * Picks one of four icons from two flags: eye protection chooses the "_f" variant, night mode
     * the "_night" variant; e.g. protection on with night off gives icon_item_eye_mode_f.
     */
    public void refreshEyeProtectImage() {
        if (eyeProtectView == null) {
            return;
        }
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            eyeProtectView.setBackgroundResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.drawable.icon_item_eye_mode_f_night
                    : R.drawable.icon_item_eye_mode_f);
            Util.setContentDesc(eyeProtectView, "eye_protect/on");
        } else {
            eyeProtectView.setBackgroundResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.drawable.icon_item_eye_mode_night
                    : R.drawable.icon_item_eye_mode);
            Util.setContentDesc(eyeProtectView, "eye_protect/off");
        }
    }

    @Override
    public void onEnterAnimation() {
        Animation titleEnterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        super.onEnterAnimation();
        onStartTitleAnimation(titleEnterAnimation);

        // Grows from zero to full size around its own centre over 200 ms; fillAfter keeps the
        // final state after it ends.
        ScaleAnimation eyeAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        eyeAnimation.setFillAfter(true);
        eyeAnimation.setDuration(200);
        onOpenAnimation(eyeProtectView, eyeAnimation);
    }

    @Override
    public void onCloseAnimation() {
        PlayEntryUtils.removeView(playTrendsView);
        Animation titleExitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        // Only the title exit carries the base class's mAnimationListener; the eye shrink below
        // has none attached.
        titleExitAnimation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(titleExitAnimation);

        ScaleAnimation eyeAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        eyeAnimation.setFillAfter(true);
        eyeAnimation.setDuration(200);
        onCloseAnimation(eyeProtectView, eyeAnimation);
    }

    /**
     * Replaces all four paddings, so left, right and bottom become 0; mTitleBarLayout must exist,
     * i.e. build has run.
     */
    public void setBarPadding(int i) {
        mTitleBarLayout.setPadding(0, i, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        listenerMenuBar = listener;
    }

    @Override
    public boolean contains(float x, float y) {
        return super.contains(x, y);
    }

    /**
     * Sets any drawable directly, bypassing the config lookup; a later refreshEyeProtectImage call
     * replaces it.
     */
    public void refreshEyes(int resId) {
        if (eyeProtectView != null) {
            eyeProtectView.setBackgroundResource(resId);
            eyeProtectView.invalidate();
        }
    }

    private OnClickListener onMenuClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = (Integer) view.getTag();
            int x = 0;
            // x is always 0; y is the title bar's top plus its top padding, e.g. top 0 and padding
            // 60 give y = 60.
            int y = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            // Taps are dropped when no listener is set or when Util.inQuickClick() returns true.
            if (listenerMenuBar != null && !Util.inQuickClick()) {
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

        PlayEntryUtils.addView(playTrendsView);
    }

    /**
     * 修改保护眼睛的位置
     */
    public void fixProtectEyePosition() {

        // Moves the eye icon so its bottom sits 30dp above the bottom view's top. Example at
        // density 3: eye bottom 1500, bottom view top 1700, target 1700 - 90 = 1610, so dy = 110
        // moves it down 110px.
        if (eyeProtectView != null && getBottomView() != null) {
            int protectEyeTop = eyeProtectView.getBottom();
            int bottomViewTop = getBottomView().getTop() - Util.dipToPixel(getContext(), 30);
            // A value of 0 is taken as not laid out yet, so nothing moves then.
            if (protectEyeTop != 0 && bottomViewTop != 0) {
                int dy = bottomViewTop - protectEyeTop;
                // Shifts the current position directly rather than changing the layout params.
                eyeProtectView.offsetTopAndBottom(dy);
            }
        }
    }

    /**
     * Callback type that receives a view together with an id when that view is shown.
     */
    public interface IRedPointListener {
        void onViewShow(int id, View view);
    }
}
