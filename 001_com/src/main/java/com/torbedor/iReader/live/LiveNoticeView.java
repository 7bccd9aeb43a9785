/*
 * Builds a live-stream notice banner entirely in code: an avatar with a tag overlapping it, a
 * title and subtitle, and a right arrow. setNotice fills the views from a LiveNotice, saves one of
 * its values in SPHelper, slides the banner down, and schedules a dismissal after 5000 ms.
 * slideOut animates the banner up and removes it from its parent when the animation ends or is
 * cancelled. A tap opens the live room page with values from the stored notice, then dismisses the
 * banner.
 */
package com.torbedor.iReader.live;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BoderRoundImageView;
import com.torbedor.iReader.ui.view.widget.LivingStreamerView;

public class LiveNoticeView extends RelativeLayout {

    public BoderRoundImageView mAvatarView;
    public LivingStreamerView mLivingTagView;
    public TextView mTitleView;
    public TextView mSubtitleView;
    public ImageView mArrowView;

    public LiveNotice mNotice;

    public LiveNoticeView(Context context) {
        this(context, null);
    }

    public LiveNoticeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveNoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundResource(R.drawable.live_notice_bg);

        buildViews();
    }

    private void buildViews() {
        // Each child gets a fresh LayoutParams, because rules added to a shared instance would
        // apply to every view holding it.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // mAvatarView
        mAvatarView = new BoderRoundImageView(getContext());
        mAvatarView.setId(R.id.id_streamer_head);
        mAvatarView.setImageResource(R.drawable.default_avatar);
        // The avatar gets a 2dp pink border.
        mAvatarView.setBorder(getResources().getColor(R.color.color_FE4E87), Util.dipToPixel(PluginRely.getAppContext(), 2));
        params.addRule(CENTER_VERTICAL);
        params.width = (int) Util.dipToPixel4(50);
        params.height = (int) Util.dipToPixel4(50);
        params.topMargin = (int) Util.dipToPixel4(12);
        params.bottomMargin = (int) Util.dipToPixel4(12);
        params.leftMargin = (int) Util.dipToPixel4(12);
        addView(mAvatarView, params);

        // mLivingTagView
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mLivingTagView = new LivingStreamerView(getContext());
        mLivingTagView.setId(R.id.id_living_tag);
        params.addRule(ALIGN_BOTTOM, R.id.id_streamer_head);
        // The avatar spans 12dp to 62dp from the left, so a 37dp margin makes the tag overlap the
        // avatar's lower right.
        params.leftMargin = (int)Util.dipToPixel4(37);
        addView(mLivingTagView, params);

        // The title and subtitle get a fixed width of the display width minus 140dp. Ellipsize END
        // truncates longer text on its single line.
        int w = (int) (PluginRely.getDisplayWidth() - Util.dipToPixel4(140));
        params = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
        mTitleView = new TextView(getContext());
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setId(R.id.id_live_notice_title);
        mTitleView.setTextColor(getResources().getColor(R.color.white));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTitleView.getPaint().setFakeBoldText(true);
        params.addRule(RIGHT_OF, R.id.id_living_tag);
        // The arrow's id is added later. RelativeLayout resolves rules by id at layout time, so
        // the order of addView calls does not matter.
        params.addRule(LEFT_OF, R.id.id_live_notice_arrow);
        params.topMargin = (int) Util.dipToPixel4(12);
        params.leftMargin = (int)Util.dipToPixel4(10);
        addView(mTitleView, params);

        params = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
        mSubtitleView = new TextView(getContext());
        mSubtitleView.setSingleLine();
        mSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        mSubtitleView.setTextColor(getResources().getColor(R.color.white));
        mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        params.addRule(RIGHT_OF, R.id.id_living_tag);
        params.addRule(LEFT_OF, R.id.id_live_notice_arrow);
        params.addRule(BELOW, R.id.id_live_notice_title);
        params.topMargin = (int) Util.dipToPixel4(7);
        params.leftMargin = (int)Util.dipToPixel4(10);
        addView(mSubtitleView, params);

        params = new LayoutParams((int)Util.dipToPixel4(9), (int)Util.dipToPixel4(16));
        mArrowView = new ImageView(getContext());
        mArrowView.setId(R.id.id_live_notice_arrow);
        // FIT_XY stretches the arrow image to exactly 9 by 16dp.
        mArrowView.setScaleType(ImageView.ScaleType.FIT_XY);
        mArrowView.setImageResource(R.drawable.icon_pink_arrow_right);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        params.rightMargin = (int) Util.dipToPixel4(25);
        addView(mArrowView,params);

        // The banner is given FrameLayout params, placed just below the status bar. It is the
        // display width minus 20dp, with a 10dp left margin, which leaves 10dp on each side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = PluginRely.getStatusBarHeight();
        layoutParams.width = (int) (PluginRely.getDisplayWidth() - Util.dipToPixel4(20));
        layoutParams.leftMargin = (int)Util.dipToPixel4(10);
        setLayoutParams(layoutParams);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored while PluginRely.inQuickClick() returns true.
                if(PluginRely.inQuickClick()) return;
                if(mNotice == null) return;
                Bundle data = new Bundle();
                data.putString("page_source", "notice");
                // A tap arriving after setNotice(null) finds mNotice null and is ignored above.
                data.putString("room_id", mNotice.c);
                data.putString("anchor_num", mNotice.a);
                PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), "plugin://pluginwebdiff_live/AudienceLiveRoomFragment", data);
                dismiss(LiveNoticeView.this);
            }
        });
    }

    private void slideIn() {
        // The banner starts above the top edge by the status bar height plus its own height. With
        // a 60px status bar and 200px height, it slides from -260 to 0 over 200 ms.
        ObjectAnimator slide = ObjectAnimator.ofFloat(this, "translationY", -PluginRely.getStatusBarHeight() - getHeight(), 0);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setDuration(200);
        slide.start();
    }

    private void slideOut() {
        ObjectAnimator slide = ObjectAnimator.ofFloat(this, "translationY", 0, -PluginRely.getStatusBarHeight()-getHeight());
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setDuration(200);
        slide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A tap and the 5000 ms timer can both call dismiss. The parent check makes only
                // the first finished animation remove the view.
                if(getContext()!=null && getParent()!=null){
                    ((ViewGroup)getParent()).removeView(LiveNoticeView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled slide also removes the view, so it is not left partly visible.
                if(getContext()!=null && getParent()!=null){
                    ((ViewGroup)getParent()).removeView(LiveNoticeView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slide.start();
    }

    public static void dismiss(LiveNoticeView noticeView) {
        noticeView.slideOut();
    }

    public static LiveNotice getNotice(LiveNoticeView noticeView){
        return noticeView.mNotice;
    }

    /**
     * Passing null stores null and slides the banner out.
     */
    public void setNotice(LiveNotice notice){
        mNotice = notice;
        if(notice==null){
            slideOut();
            return;
        }

        // The avatar image is loaded from notice.e into mAvatarView, replacing the default avatar.
        ZyImageLoader.getInstance().get(mAvatarView, notice.e, 0, 0, null);
        mTitleView.setText(notice.d);
        // With no subtitle text, the title's top margin is removed and it is centred vertically.
        // The subtitle is left untouched.
        if(TextUtils.isEmpty(notice.f)){
            LayoutParams layoutParams = (LayoutParams) mTitleView.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.addRule(CENTER_VERTICAL);
            mTitleView.setLayoutParams(layoutParams);
        } else {
            mSubtitleView.setText(notice.f);
        }
        // notice.b is saved under "key_live_notice_rtn" in SPHelper and logged.
        SPHelper.getInstance().setLong("key_live_notice_rtn", notice.b);
        LOG.D("MainTabFragment", "setData timeST = "+notice.b);
        slideIn();
        // The banner dismisses itself 5000 ms after being shown, unless a tap has already removed
        // it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss(LiveNoticeView.this);
            }
        }, 5000);
    }
}
