/*
 * Shows one-off guide hints over the app's screens, mostly as popups anchored to a given view and
 * once as a bottom dialog for free mode. postShow is the main entry: it drops the request while a
 * guide is already visible, then picks a show method by tag. Each popup show method replaces
 * mGuidePop, and most of them record a flag in SPHelperTemp under the guide key so the hint is not
 * offered again. setListener ties dismissal to mIDismissListener and clears mGuidePop. isShowing,
 * dismiss and getGuideSN read the same mGuidePop and mDialog fields, so a visible guide blocks
 * postShow and showGuideReaderCenter until it closes.
 */
package com.torbedor.iReader.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.booklibrary.VoiceChannelGuideView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class GuideUI implements View.OnTouchListener {
    private Dialog mDialog;
    /**
     * The one popup this object currently owns; each show method overwrites it, and the dismiss
     * listener installed by setListener sets it back to null, which isShowing and getGuideSN
     * depend on.
     */
    private AnimatedPopupWindow mGuidePop;
    private DismissListener mIDismissListener;
    private ZYDialog mFreeModeGuideDialog;
    private ViewGroup mFreeModeUserGuideView;
    /**
     * Static, so it is shared by every instance; postShow increments it each time it starts the
     * folder guide, and the dialog dismiss listener in setListener decrements it.
     */
    public static int mShowCount;

    public void postShow(Activity activity, View anchorView, int[] sharedelements, String viewTag) {
        if (activity == null || anchorView == null) {
            return;
        }

        // Only one guide at a time: a request made while the popup or dialog is visible is
        // dropped, not queued.
        if (isShowing()) {
            return;
        }

        if (GuideUtil.GUIDE_BOOKSHELF_FOLDER.equals(viewTag)) {
            // With 0 or 1 recorded runs it returns before any flag is stored, so the folder guide
            // stays eligible for a later call.
            if (SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0) < 2) {
                // 至少打开过2次APP
                return;
            }

            // Raised before the guide is recorded; the dismiss listener from setListener resets it
            // when that listener was created with the folder key.
            GlobalFieldRely.isShowingFolderGuide = true;
            showFolderGuide(activity, anchorView, sharedelements);
            mShowCount++;
        } else if (GuideUtil.GUIDE_BOOK_LEFT_SLIDE.equals(viewTag)) {
            showReadSettingGuide(anchorView);
        } else if (GuideUtil.GUIDE_CIRCEL_COMMUNICATION_WINDOW.equals(viewTag)) {
            showGuideCommunicateIdea(activity, anchorView);
        } else if (GuideUtil.GUIDE_SEND_GIFT_WINDOW.equals(viewTag) || GuideUtil.GUIDE_SEND_GIFT_WINDOW_CARTOON.equals(viewTag)) {
            showSendGift(activity, anchorView, viewTag);
        } else if (GuideUtil.GUIDE_FREE_CHANNEL.equals(viewTag)) {
            showChannelGuide(activity, anchorView);
        } else if (GuideUtil.GUIDE_LONG_PRESS_HIDE_DANMU.equals(viewTag)) {
            showHideDanmu(activity, anchorView);
        }
    }

    public void postShow(Activity activity, View anchorView, String viewTag) {
        // Overload for tags that do not use shared-element coordinates; it passes a zeroed
        // two-element array.
        postShow(activity, anchorView, new int[2], viewTag);
    }

    public void showGuideReaderCenter(Activity activity, String viewTag) {
        // Unlike postShow, no anchor view is needed; the popup is placed at the bottom of the
        // activity's decor view.
        if (isShowing() || activity == null) {
            return;
        }
        View layout = BasePopupWindow.inflateView(activity, R.layout.guide_read_center_remind);
        mGuidePop = new AnimatedPopupWindow(layout);

        mGuidePop.setClippingEnabled(false);
        mGuidePop.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // The read-center flag is stored as soon as the popup appears, not on dismiss, so it
        // counts as shown even if it is closed at once.
        SPHelperTemp.getInstance().setBoolean(GuideUtil.GUIDE_CLICK_READCENTER, true);

        setListener(viewTag);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showFolderGuide(Activity activity, View anchorView, int[] sharedelements) {
    	// Only records the folder guide as shown; no popup is created, so mGuidePop and isShowing
    	// are unaffected.
    	SPHelperTemp.getInstance().setBoolean(GuideUtil.GUIDE_BOOKSHELF_FOLDER, true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showGuideCommunicateIdea(Activity activity, View anchorView) {
        ViewGroup layout2 = (ViewGroup) BasePopupWindow.inflateView(activity, R.layout.guide_circle_entry);

        TextView textView = (TextView) layout2.findViewById(R.id.tv_tip);
        // Night mode in the general config selects the dark bubble background.
        Drawable drawable = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? APP.getResources().getDrawable(R.drawable.guide_tip_night_bg) : APP.getResources().getDrawable(R.drawable.guide_tip_bg);
        textView.setBackgroundDrawable(drawable);
        mGuidePop = new AnimatedPopupWindow(layout2);
        mGuidePop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mGuidePop.setFocusable(true);
        mGuidePop.setOutsideTouchable(true);
        mGuidePop.setTouchable(false);
        mGuidePop.setClippingEnabled(false);
        mGuidePop.showAtLocation(anchorView, Gravity.TOP, 0, 0);
        // Makes the bubble bob: it moves up from its place by 15% of its own height over 800 ms,
        // then reverses, repeating forever, with no horizontal movement.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -0.15f);
        animation.setDuration(800);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        textView.startAnimation(animation);

        setListener(GuideUtil.GUIDE_CIRCEL_COMMUNICATION_WINDOW);
        // Stored at show time, so the bubble counts as seen even if it is dismissed straight away.
        SPHelperTemp.getInstance().setBoolean(GuideUtil.GUIDE_CIRCEL_COMMUNICATION_WINDOW, true);
    }

    /**
     * showSendGift引导
     *
     * @param activity
     * @param anchorView
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showSendGift(Activity activity, View anchorView, String viewTag) {
        ViewGroup layout2 = (ViewGroup) BasePopupWindow.inflateView(activity, R.layout.guide_send_gift);

        TextView textView = (TextView) layout2.findViewById(R.id.tv_tip);
        Drawable drawable = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? APP.getResources().getDrawable(R.drawable.icon_gift_guide) : APP.getResources().getDrawable(R.drawable.icon_gift_guide);
        textView.setBackgroundDrawable(drawable);

        mGuidePop = new AnimatedPopupWindow(layout2);
        mGuidePop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mGuidePop.setFocusable(true);
        mGuidePop.setOutsideTouchable(true);
        mGuidePop.setTouchable(false);
        mGuidePop.setClippingEnabled(false);
        int x_offset;
        // The plain gift tag shifts the bubble 56 dp left of its top placement on the anchor; the
        // cartoon tag shifts it only 2 dp.
        if (GuideUtil.GUIDE_SEND_GIFT_WINDOW.equals(viewTag)) {
            x_offset =
                    -Util.dipToPixel2(activity, 56);
        } else {
            x_offset =
                    -Util.dipToPixel2(activity, 2);
        }
        mGuidePop.showAtLocation(anchorView, Gravity.TOP, x_offset, 0);

        setListener(viewTag);
        // Both gift tags store this same key, so showing the cartoon variant also marks the plain
        // gift guide as shown.
        SPHelperTemp.getInstance().setBoolean(GuideUtil.GUIDE_SEND_GIFT_WINDOW, true);
    }

    private void showChannelGuide(Activity activity, View anchorView) {
        if (null == activity || null == anchorView || activity.isFinishing()) {
            return;
        }
        final VoiceChannelGuideView guideView = new VoiceChannelGuideView(activity);
        // This popup is not passed through setListener, so its own dismiss listener below stops
        // the animation and stores the flag, and mGuidePop is not reset to null when it closes.
        mGuidePop = new AnimatedPopupWindow(guideView) {
            @Override
            public boolean getAnimated() {
                return false;
            }
        };
        mGuidePop.setBackgroundDrawable(null);
        mGuidePop.setFocusable(false);
        mGuidePop.setOutsideTouchable(false);
        mGuidePop.setTouchable(false);
        mGuidePop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mGuidePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        int root_xoffset = getChannelXOffset(anchorView);//以频道入口为中心

        int guide_view_x_diff = Util.dipToPixel(activity, 6);
        int guide_view_flag_width = Util.dipToPixel(activity, 9);

        // Default placement puts the bubble's left part before the center point: the 6 dp gap plus
        // half the 9 dp marker width, using integer division.
        int xOffset = root_xoffset - (guide_view_x_diff + guide_view_flag_width / 2);//左边

        // Near the right edge the bubble flips to extend left. Example on a 1080 px screen where
        // 160 dp is 480 px, 6 dp is 18 px and 9 dp is 27 px: a root offset of 573 is not above
        // 600, giving 573 - (18 + 13) = 542; a root offset of 700 is above 600, giving 700 - 480 =
        // 220.
        if (root_xoffset > PluginRely.getDisplayWidth() - Util.dipToPixel(activity, 160)) {
            guide_view_x_diff = Util.dipToPixel(activity, 160);
            xOffset = root_xoffset - guide_view_x_diff;//右边
            LOG.I("Guide", "xOffset 右边" + xOffset);
        } else {
            LOG.I("Guide", "xOffset 左边" + xOffset);
        }
        guideView.setXOffset(guide_view_x_diff);
        // A negative offset would start the bubble before the left edge; the guide is then
        // skipped, and because the flag is only stored on dismiss, it stays eligible.
        if (xOffset < 0) {
            return;
        }
        // Shown below the anchor at the computed offset and raised by 10 dp.
        mGuidePop.showAsDropDown(anchorView, xOffset, -Util.dipToPixel(activity, 10));
        mGuidePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                guideView.stopAnimation();
                SPHelperTemp.getInstance().setBoolean(GuideUtil.GUIDE_FREE_CHANNEL, true);
            }
        });

        //5秒消失
        anchorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGuidePop.dismiss();
            }
        }, 5000);
    }

    /**
     * Gives the horizontal point the channel bubble is centred on: the parent's measured width
     * minus 9 dp when the anchor has a parent, otherwise the anchor's own measured width; both
     * read 0 before a layout pass has measured the views.
     */
    private int getChannelXOffset(View anchorView) {
        int offset = 0;
        if (anchorView.getParent() != null) {
            return ((View) anchorView.getParent()).getMeasuredWidth() - Util.dipToPixel2(APP.getAppContext(), 9);
        } else {
            offset = anchorView.getMeasuredWidth();
        }
        return offset;
    }

    public void showReadSettingGuide(View anchorView) {
        // Inflated with the application context rather than the activity; no guide flag or dismiss
        // listener is set here, so the caller decides when this hint counts as shown.
        RelativeLayout parent = (RelativeLayout) BasePopupWindow.inflateView(APP.getAppContext(), R.layout.guide_read_setting);
        ImageView icon = (ImageView) parent.findViewById(R.id.iv_slide_to_right);
        icon.setImageResource(R.drawable.guide_slide_left);
        ((AnimationDrawable) icon.getDrawable()).start();

        mGuidePop = new AnimatedPopupWindow(parent);
        mGuidePop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mGuidePop.setTouchable(false);
        // 19 equals GuideUtil.GUIDE_BOOK_LEFT_SLIDE_ID; getGuideSN reports it while this popup is
        // visible.
        mGuidePop.pageIndex = 19;
        mGuidePop.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 长按隐藏弹幕
     *
     * @param anchorView
     */
    public void showHideDanmu(Activity activity, View anchorView) {
        ViewGroup layout = (ViewGroup) BasePopupWindow.inflateView(activity, R.layout.guide_long_press_hide_danmu);
        mGuidePop = new AnimatedPopupWindow(layout);
        mGuidePop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mGuidePop.setFocusable(true);
        mGuidePop.setOutsideTouchable(false);
        mGuidePop.setTouchable(false);
        mGuidePop.setClippingEnabled(false);
        // Uses its own window animation style for showing and hiding.
        mGuidePop.setAnimationStyle(R.style.guide_hide_danmu_animation);
        mGuidePop.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        setListener(GuideUtil.GUIDE_LONG_PRESS_HIDE_DANMU);
        SPHelperTemp.getInstance().setBoolean(GuideUtil.GUIDE_LONG_PRESS_HIDE_DANMU, true);
    }

    /**
     * Wires the current popup so that closing it notifies mIDismissListener with guideKey and
     * frees mGuidePop for the next guide; it must run after mGuidePop is assigned, otherwise no
     * popup listeners are attached.
     */
    private void setListener(final String guideKey) {
        if (mGuidePop != null) {
            mGuidePop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (GuideUtil.GUIDE_BOOKSHELF_FOLDER.equals(guideKey)) {
                        GlobalFieldRely.isShowingFolderGuide = false;
                    }

                    if (null != mIDismissListener) {
                        mIDismissListener.onDismiss2(guideKey);
                    }
                    // Clearing the field is what lets isShowing return false, so postShow accepts
                    // a new guide.
                    mGuidePop = null;
                }
            });
        }

        if (mGuidePop != null)
            mGuidePop.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch closes the guide; returning false lets the popup handle the event
                    // as usual.
                    dismiss();
                    return false;
                }
            });

        if (mDialog != null)
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    mShowCount--;
                }
            });
    }

    /**
     * Does nothing for a popup or dialog that is null or already hidden.
     */
    public void dismiss() {
        if (mGuidePop != null && mGuidePop.isShowing()) {
            mGuidePop.dismiss();
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return (mGuidePop != null && mGuidePop.isShowing()) || (mDialog != null && mDialog.isShowing());
    }

    /**
     * Returns the popup's pageIndex while it is visible, otherwise 0; showReadSettingGuide sets it
     * to 19.
     */
    public int getGuideSN() {
        if (mGuidePop != null && mGuidePop.isShowing()) {
            return mGuidePop.pageIndex;
        }

        return 0;
    }

    public interface DismissListener {
        void onDismiss2(String key);
    }

    public void setmIDismissListener(DismissListener mIDismissListener) {
        this.mIDismissListener = mIDismissListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent arg1) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        return false;
    }

    /**
     * 仿新手引导图标活动入口一次性气泡提示
     */
    public void showFreeModeGuide(Activity mActivity) {
        // The key includes the account user name, so each signed-in user gets the free-mode bubble
        // separately.
        final String guideKey = GuideUtil.GUIDE_FREE_MODE + Account.getInstance().getUserName();
        // Shown only in mode 1 and while the per-user key is unset; GUIDE_ALL_USER_ID skips the
        // new/old-user file check.
        if (PluginRely.getCurrentMode() == 1 && GuideUtil.needShowGuide(guideKey, GuideUtil.GUIDE_ALL_USER_ID)) {
            // The content view and the dialog are built once and then reused on later calls.
            if (mFreeModeUserGuideView == null) {
                mFreeModeUserGuideView = (ViewGroup) View.inflate(mActivity, R.layout.free_mode_popup, null);
                View freeModePopupFloatView = mFreeModeUserGuideView.findViewById(R.id.free_mode_float_view);
                mFreeModeUserGuideView.findViewById(R.id.free_mode_close_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SPHelperTemp.getInstance()
                                        .setBoolean(guideKey, true);
                                hideFreeModeGuide();
                            }
                        });

                mFreeModeUserGuideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SPHelperTemp.getInstance().setBoolean(
                                guideKey, true);
                        hideFreeModeGuide();
                        BookEventReporter.clickSwitchSuccessWindow();
                    }
                });

            }
            if (mFreeModeGuideDialog == null) {
                // Height keeps a 204:360 ratio to the display width; for example, a 1080 px width
                // gives 1080 * 204 / 360 = 612 px.
                float height = (PluginRely.getDisplayWidth() * 204.0f / 360.0f);
                mFreeModeGuideDialog = ZYDialog.newDialog(mActivity)
                        .setGravity(Gravity.BOTTOM)
                        .setContent(mFreeModeUserGuideView)
                        .setContentHeight((int) height)
                        .setTransparent(true)
                        .setCanceledOnTouchOutside(true).create();
            }
            if (mFreeModeGuideDialog.isShowing()) {
                return;
            }
            mFreeModeGuideDialog.show();
            // Any dismissal, including a touch outside, stores the key, so later calls fail the
            // needShowGuide check for this user.
            mFreeModeGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SPHelperTemp.getInstance().setBoolean(guideKey, true);

                }
            });
            // Reported only when the dialog is actually shown, after the already-showing check.
            BookEventReporter.showSwitchSuccessWindow();
        }
    }

    public void hideFreeModeGuide() {
        if (mFreeModeGuideDialog != null && mFreeModeGuideDialog.isShowing()) {
            mFreeModeGuideDialog.dismiss();
        }
    }

    public ColorMatrixColorFilter getNightModeColorFilter() {
        return Util.getNightModeColorFilter();
    }

    @Deprecated
    public void showGuideMenuIdea(Activity activity, View anchorView) {

    }
}
