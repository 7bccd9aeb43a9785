/*
 * Builds and drives the reading screen's top menu: a title bar of buttons, an optional
 * add-to-shelf button on the right, and a floating progress-reset reminder near the bottom. Every
 * button shares menuClickListener. It reads the Integer tag set in build and forwards it as the
 * menu id to ListenerMenuBar, so listeners and flags must be set before build runs.
 * onEnterAnimation and onCloseAnimation slide the parts in and out, report the bottom layout
 * height to MenuOpenCloseListener, and attach or detach the audio entry. The gift entry shakes at
 * most once per book per day, tracked in a cache file by markGiftGuideShown.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.relation.PlayEntryUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 阅读页面菜单 Bar + More
 */

@SuppressLint("ViewConstructor")
public class ReadMenu_Bar extends WindowReadMenu {

    private ImageView backButton;

    private ImageView moreButton;
    private Button freeAdButton;    //免广告
    private Button packageOrderButton;   //包月客户端
    private Button magazineHistoryButton;   //杂志历史期
    private ImageView ttsButton;   //TTS
    private ImageView giftButton;   //GIFT
    private ImageView resetButton2;
    /**
     * Read only in build, so it must be set through setAddBkVisible before build to get the
     * add-to-shelf button.
     */
    protected boolean mIsAddBookShelfVisible;

    private WindowMenu_Bar.IRedPointListener redPointListener;
    private View redPointTts;
    private View redPointMore;
    private PlayTrendsView audioEntryView;
    private PlayTrendsView.IEventListener audioShowListener;

    private MenuOpenCloseListener menuOpenCloseListener;
    private ImageView bookShelfButton;
    private boolean nightMode2;
    private ListenerMenuBar listenerMenuBar;
    private NightShadowLinearLayout jumpRemindLayout;
    /**
     * Kept so a running shake can be cancelled when a new one starts or the menu closes.
     */
    private ObjectAnimator giftAnimator; // 礼物动效
    /**
     * Cache file of comma-separated bookId=millis entries, newest first, recording the last time
     * the gift shake ran for each book.
     */
    public static final String EXTRA_GUIDE_SEND_GIFT = PATH.getCacheDirInternal() + ".key_send_gift_history";

    /**
     * Shared by every menu button; each view's tag must be an Integer menu id, or the unboxing
     * cast fails.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int menuId = (Integer) view.getTag();
            // Passed to the listener as the last argument: title bar top plus its top padding,
            // e.g. top 0 and padding 24 gives 24.
            int animationSpeed = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();

            // Skipped when no listener is set or Util.inQuickClick() reports true; the shelf
            // slide-out below runs either way.
            if (listenerMenuBar != null && !Util.inQuickClick()) {
                listenerMenuBar.onMenuBar(getId(), menuId, 0, animationSpeed);
                if (redPointListener != null && redPointMore != null) {
                    // Tag 4 is the more button; its red point view is reported to the listener
                    // again after the click.
                    if (menuId == 4) {
                        redPointListener.onViewShow(4, redPointMore);
                    }
                }
            }

            // Tag 18 is the add-to-shelf button; it slides out and stays hidden through fillAfter
            // until it is removed.
            if (menuId == 18 && bookShelfButton != null) {
                Animation alphaMenuHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                alphaMenuHideAnimation.setFillAfter(true);
                alphaMenuHideAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted to the application handler instead of done inside the
                        // animation callback; nulling the field makes refresh, open and close skip
                        // the button afterwards.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(bookShelfButton);
                                bookShelfButton = null;
                            }
                        });
                    }
                });
                bookShelfButton.startAnimation(alphaMenuHideAnimation);
            }
        }
    };

    public ReadMenu_Bar(Activity activity, AttributeSet attrs, int defStyleAttr) {
        super(activity, attrs, defStyleAttr);
    }

    public ReadMenu_Bar(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    public ReadMenu_Bar(Activity activity) {
        super(activity);
    }

    /**
     * A positive id marks an online book, which startGiftAnimation requires; mBookId also drives
     * the TTS icon choice and the gift history key.
     */
    public ReadMenu_Bar(Activity activity, int id, boolean isNetBook, boolean isGiftSwitchOn) {
        super(activity);
        this.mBookId = id;
        this.mIsOnlineBook = id > 0;
        this.mIsNotCover = isNetBook;
        this.mIsGiftSwitchOn = isGiftSwitchOn;
    }

    /**
     * Only takes effect before build, the one place the shelf button is created.
     */
    public void setAddBkVisible(boolean visible) {
        this.mIsAddBookShelfVisible = visible;
    }

    public void GoneMore() {
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
    }

    public void goneTTS() {
        if (ttsButton != null) {
            ttsButton.setVisibility(View.GONE);
        }
    }

    public void GonePackOrder() {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(View.GONE);
        }
    }

    public void VISIBLEPackOrder() {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(View.VISIBLE);
        }
    }

    public void showFreeAdButton() {
        if (freeAdButton != null) {
            freeAdButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideFreeAdButton() {
        if (freeAdButton != null) {
            freeAdButton.setVisibility(View.GONE);
        }
    }

    /**
     * Must follow the setters for red points, audio events and shelf visibility, because each is
     * read here once.
     */
    @Override
    public void build(int length) {
        super.build(length);
        ViewGroup titlebarGroup = (ViewGroup) mInflater.inflate(R.layout.read_menu_head, null);

        backButton = (ImageView) titlebarGroup.findViewById(R.id.read_back);
        moreButton = (ImageView) titlebarGroup.findViewById(R.id.read_more);
        freeAdButton = (Button) titlebarGroup.findViewById(R.id.menu_head_item_free_ad);
        packageOrderButton = (Button) titlebarGroup.findViewById(R.id.menu_head_item_packageOrder);
        magazineHistoryButton = (Button) titlebarGroup.findViewById(R.id.menu_head_magazine_history);
        ttsButton = (ImageView) titlebarGroup.findViewById(R.id.menu_head_item_tts);
        // In free mode with ads, the TTS icon shows its disabled image for any nonzero book id.
        if (FreeControl.getInstance().isFreeModeAndShowAd() && mBookId != 0) {
            ttsButton.setImageResource(R.drawable.img_tts_disable);
        } else {
            ttsButton.setImageResource(R.drawable.img_tts);
        }
        giftButton = (ImageView) titlebarGroup.findViewById(R.id.menu_head_item_gift);

        redPointMore = titlebarGroup.findViewById(R.id.redpoint_more);
        redPointTts = titlebarGroup.findViewById(R.id.redpoint_tts);
        redPointTts = titlebarGroup.findViewById(R.id.redpoint_tts);
        // Only reports if setIRedPointListener ran before build; ids 9 and 4 match the TTS and
        // more button tags.
        if (redPointListener != null) {
            redPointListener.onViewShow(9, redPointTts);
            redPointListener.onViewShow(4, redPointMore);
        }

        audioEntryView = (PlayTrendsView) titlebarGroup.findViewById(R.id.audio_playentry_read_txt);
        // Uses audioShowListener as it is now; setting it after build does not reach the view.
        initAudioEntry();
        backButton.setOnClickListener(menuClickListener);
        moreButton.setOnClickListener(menuClickListener);
        freeAdButton.setOnClickListener(menuClickListener);
        packageOrderButton.setOnClickListener(menuClickListener);
        magazineHistoryButton.setOnClickListener(menuClickListener);
        ttsButton.setOnClickListener(menuClickListener);
        giftButton.setOnClickListener(menuClickListener);

        // These tags are the menu ids menuClickListener forwards: 1 back, 4 more, 39 free ad, 6
        // package order, 10 magazine history, 9 TTS, 38 gift.
        backButton.setTag(1);
        moreButton.setTag(4);
        freeAdButton.setTag(39);
        packageOrderButton.setTag(6);
        magazineHistoryButton.setTag(10);
        ttsButton.setTag(9);
        giftButton.setTag(38);

        addTitleBar(titlebarGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 重置按钮
        try {
            // Any failure while building the reminder is swallowed, which can leave
            // jumpRemindLayout and resetButton2 null; setResetButtonStatus and
            // refreshWhenNightChanged check for that.
            jumpRemindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind, null);
            // Rounds the reminder's corners with a 6 dp radius on both axes.
            jumpRemindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
            jumpRemindLayout.setVisibility(View.GONE);
            resetButton2 = (ImageView) jumpRemindLayout.findViewById(R.id.read_jump_reset);
            TextView chapNumberJumpView = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_currJump);
            TextView chapNameMiddleView = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_Name);
            setReadJumpRemind(jumpRemindLayout, resetButton2, chapNameMiddleView, chapNumberJumpView);
            // 底部居中调整
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.leftMargin = Util.dipToPixel2(20);
            params.rightMargin = params.leftMargin;
            // Placed 149 dp above the bottom. When immersive mode is both supported and enabled,
            // the navigation bar height is added, e.g. 447 px plus a 126 px bar gives 573 px.
            int bottomMargin = Util.dipToPixel(getContext(), 149);
            int realBottomMargin = bottomMargin;

            if (DeviceInfor.isCanImmersive(APP.getAppContext())) {
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
                    realBottomMargin = realBottomMargin + DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                }
            }
            params.bottomMargin = realBottomMargin;
            addView(jumpRemindLayout, params);
        } catch (Throwable e) {
        }
        if (mIsAddBookShelfVisible) {
            //加入书架
            bookShelfButton = new ImageView(getContext());
            bookShelfButton.setImageDrawable(getBookShelfDrawable());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The shelf button sits against the right edge, 60 dp below the menu head height; tag
            // 18 routes its click to the slide-out in menuClickListener.
            int extra = Util.dipToPixel2(getContext(), 60);
            params.topMargin = extra + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            bookShelfButton.setLayoutParams(params);
            bookShelfButton.setOnClickListener(menuClickListener);
            bookShelfButton.setTag(18);
            addView(bookShelfButton, params);
        }
        Util.setContentDesc(titlebarGroup, "window_title_bar");
        Util.setContentDesc(backButton, "back_button");
        Util.setContentDesc(moreButton, "more_button");
        Util.setContentDesc(ttsButton, "TTS");
        Util.setContentDesc(freeAdButton, "free_ad");
        Util.setContentDesc(packageOrderButton, "order");
        Util.setContentDesc(resetButton2, "progress_restore_button");
        // The gift entry starts hidden, so isGiftShown returns false and startGiftAnimation
        // returns early while it stays hidden.
        giftButton.setVisibility(View.GONE);
    }

    @Override
    public void setNightCheck(boolean mEnableNight) {
        super.setNightCheck(mEnableNight);
        // Stored separately; getBookShelfDrawable reads the night flag from ConfigMgr instead.
        this.nightMode2 = mEnableNight;
    }

    private ListenerBright brightListener;

    public void setListenerBright(ListenerBright listener) {
        this.brightListener = listener;
    }

    /**
     * Redraws the visible parts after a night mode switch. The reminder and bar children are only
     * invalidated, while the shelf and idea drawables are fetched again because they are separate
     * day and night images.
     */
    public void refreshWhenNightChanged() {
        if (jumpRemindLayout != null && jumpRemindLayout.getVisibility() == View.VISIBLE) {
            jumpRemindLayout.invalidate();
        }
        if (bookShelfButton != null && bookShelfButton.getVisibility() == View.VISIBLE) {
            bookShelfButton.setImageDrawable(getBookShelfDrawable());
        }
        if (mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == View.VISIBLE) {
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
        }

        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int count = mTitleBarLayout.getChildCount();
            for (int index = 0; index < count; index++) {
                mTitleBarLayout.getChildAt(index).invalidate();
            }
        }

        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int count = mButtomLayout.getChildCount();
            for (int index = 0; index < count; index++) {
                mButtomLayout.getChildAt(index).invalidate();
            }
        }

    }

    // 是否展示了礼物入口
    public boolean isGiftShown() {
        return (giftButton != null && giftButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Shakes the gift button sideways only for an online book whose gift entry is not gone, and
     * only when markGiftGuideShown reports it has not run today for this book.
     */
    private void startGiftAnimation() {
        // 非线上书不展示动效
        if (!mIsOnlineBook || giftButton.getVisibility() == View.GONE) {
            return;
        }

        if (!markGiftGuideShown(mBookId))
            return;

        // The shake distance reuses a shadow dimension; the keyframes 0, -r, r, -r, 0 end with the
        // button back at its start position.
        int rangeX = getResources().getDimensionPixelOffset(
                R.dimen.item_book_shadow_top);
        // Cancels any earlier shake so two animators never move the same view.
        if (giftAnimator != null) {
            giftAnimator.cancel();
            giftAnimator = null;
        }
        giftAnimator = ObjectAnimator.ofFloat(giftButton, "translationX",
                new float[]{0F, -rangeX, rangeX, -rangeX, 0F});
        giftAnimator.setDuration(300);
        giftAnimator.setStartDelay(200);
        giftAnimator.start();
    }

    /**
     * Returns true and records the current time when this book has no entry from today; the file
     * is rewritten in every case. Example: for history 7=yesterday,12=today and bookId 7, the
     * stale 7 entry is removed, 7=now is prepended and the result is true. For bookId 12 the
     * result is false and the list is written back unchanged.
     */
    private boolean markGiftGuideShown(int bookId) {
        boolean needShow = true;
        String history = FILE.read(EXTRA_GUIDE_SEND_GIFT);
        List<String> historys = new ArrayList<String>();
        // An empty or blank file gives an empty list instead of one empty entry.
        if (!StringUtil.isEmpty(history) && !StringUtil.isEmpty(history.trim()))
            historys.addAll(Arrays.asList(history.split(",")));
        Iterator<String> it = historys.iterator();

        while (it.hasNext()) {
            String next = it.next();
            String[] kv = next.split("=");
            // Entries without exactly one '=' are kept in the list but never matched.
            if (kv.length != 2)
                continue;
            if (kv[0].equals(String.valueOf(bookId))
                    && !StringUtil.isEmpty(kv[1])) {
                if (isToday(Long.parseLong(kv[1])))
                    needShow = false;
                else
                    historys.remove(next);
                // Stops at the first match, which also keeps the iterator from being advanced
                // after remove changed the list.
                break;
            }
        }

        if (needShow) {
            // Caps the list at 100 entries by dropping the 100th, the oldest, before prepending
            // the new one.
            if (historys.size() >= 100) {
                historys.remove(99);
            }
            historys.add(0, bookId + "=" + System.currentTimeMillis());
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < historys.size(); i++) {
            if (i != 0)
                value.append(",");
            value.append(historys.get(i));
        }
        FILE.writeFile(value.toString().getBytes(), EXTRA_GUIDE_SEND_GIFT);
        return needShow;
    }


    /**
     * Compares calendar days as yyyy-MM-dd strings in the device's default time zone, so a time
     * late yesterday evening is not today.
     */
    public boolean isToday(long when) {
        Date date = new Date(when);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date1 = sdf.format(date);
        String date2 = sdf.format(new Date());
        if (date1.equals(date2))
            return true;
        else
            return false;
    }

    @Override
    public void onEnterAnimation() {
        // Ignored while a menu animation is already running.
        if (animing) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        super.onEnterAnimation();
        onStartTitleAnimation(animation);
        jumpRemindLayout.setVisibility(View.GONE);

        // Posted so the bottom layout has been measured before its height goes to the listener;
        // menuOpenCloseListener must be set by then, as it is not null-checked.
        mButtomLayout.post(new Runnable() {
            @Override
            public void run() {
                int height = mButtomLayout.getMeasuredHeight();
                menuOpenCloseListener.menuOpen(height);
                startGiftAnimation();
            }
        });

        if (bookShelfButton != null) {
            Animation shelfButtonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            bookShelfButton.startAnimation(shelfButtonAnimation);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (animing) {
            return;
        }
        // Pairs with attachPlayEntry in initAudioEntry.
        PlayEntryUtils.detachPlayEntry(audioEntryView);
        int height = mButtomLayout.getMeasuredHeight();
        menuOpenCloseListener.menuClose(height);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        // mAnimationListener receives the end of the title slide-out.
        animation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(animation);
        // The reminder fades out over 200 ms while the title slides away.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(jumpRemindLayout, "alpha", 1f, 0f);
        objectAnimator.setDuration(200).start();
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setAlpha(255);
        }

        if (bookShelfButton != null) {
            Animation shelfButtonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            bookShelfButton.startAnimation(shelfButtonAnimation);
        }

        // Stops a shake still running so the button does not keep moving after the menu closes.
        if (giftAnimator != null) {
            giftAnimator.cancel();
        }
    }

    /**
     * Replaces all padding with a top inset only; left, right and bottom become zero.
     */
    public void setBarPadding(int paddingTop) {
        mTitleBarLayout.setPadding(0, paddingTop, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar listenerMenuBar) {
        this.listenerMenuBar = listenerMenuBar;
    }

    public void setAudioShowClickListener(PlayTrendsView.IEventListener audioListener) {
        this.audioShowListener = audioListener;
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener listener) {
        this.redPointListener = listener;
    }

    public void setMenuOpenCloseListener(MenuOpenCloseListener onMenuOpenListener) {
        this.menuOpenCloseListener = onMenuOpenListener;
    }

    /**
     * Shows the magazine history button only for a magazine; before build there is no button to
     * change.
     */
    public void isMagazine(boolean isMag) {
        if (magazineHistoryButton == null) {
            return;
        } else {
            if (isMag) {
                magazineHistoryButton.setVisibility(View.VISIBLE);
            } else {
                magazineHistoryButton.setVisibility(View.GONE);
            }
        }
    }

    public interface MenuOpenCloseListener {
        void menuOpen(int menuHeight);

        void menuClose(int menuHeight);
    }

    /**
     * Stores a new Object under the playentryview_jump_activity tag and sets padding, theme and
     * size. It then hands the view to PlayEntryUtils.attachPlayEntry, which onCloseAnimation
     * undoes.
     */
    private void initAudioEntry() {
        audioEntryView.setTag(R.id.playentryview_jump_activity, new Object());
        audioEntryView.setDefaultPadding();
        audioEntryView.setApplyTheme(false);
        audioEntryView.setViewBig();
        audioEntryView.setEventListener(audioShowListener);
        PlayEntryUtils.attachPlayEntry(audioEntryView);
    }

    /**
     * Chooses the day or night image from the general config's night flag at call time.
     */
    private Drawable getBookShelfDrawable() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(
                    R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }

    /**
     * Does nothing unless the reset button exists and is on screen; true selects
     * menu_read_seek_back, false selects menu_read_seek_back2.
     */
    public void setResetButtonStatus(boolean isShow) {
        if (resetButton2 != null && resetButton2.isShown()) {
            if (isShow) {
                resetButton2.setBackgroundResource(R.drawable.menu_read_seek_back);
            } else {
                resetButton2.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }

}
