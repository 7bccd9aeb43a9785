/*
 * Shows a like icon with a count beside it and flips the like state on request. bind loads the
 * liked flag and the count from an IdeaBean, and toggleLike flips them. Liking plays a scale-in
 * animation whose start callback updates the icon, the count and the bean; unliking updates them
 * at once. Both paths write the new count and flag back into the bean's likeInfo and report
 * through the two optional listeners.
 */
package com.torbedor.iReader.newidea;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;

import feedback.LikeFeedbackUtil;

import idea.IdeaBean;

public class NewLikeView extends LinearLayout {

    public static final int ANIMATION_DURATION = 150;

    public ImageView likeIcon;
    public TextView likeCountView;

    public long likeCount;
    public IdeaBean likeData;
    public AnimatorSet likeAnimator;
    public LikeAnimationListener animationListener;
    public LikeStateListener likeListener;

    public boolean enabled = true;
    public boolean liked = false;
    public Context context;

    public NewLikeView(@NonNull Context context) {
        this(context, null);
    }

    public NewLikeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewLikeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }

    /**
     * Builds the children in code: a 15dp icon that starts with the not-liked image, then a count
     * label with 4dp left padding in the not-liked color.
     */
    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        likeIcon = new ImageView(context);
        likeIcon.setImageResource(R.mipmap.icon_un_like);
        LayoutParams iconParams = new LayoutParams(Util.dipToPixel(context, 15), Util.dipToPixel(context, 15));
        addView(likeIcon, iconParams);

        likeCountView = new TextView(context);
        likeCountView.setPadding(Util.dipToPixel(context, 4), 0, 0, 0);
        likeCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        likeCountView.setTextColor(getResources().getColor(R.color.color_4D171F2B));
        likeCountView.setGravity(Gravity.CENTER_VERTICAL);
        addView(likeCountView);
    }

    // 一万及以上按“w”显示，超过 99999 固定显示 9.9w
    private void updateCountText(long count) {
        // Example: 12345 gives 1.2345, which "#.0" formats as "1.2", so the label shows "1.2w".
        // Counts under 10000 show as digits, and 0 shows the 点赞 label instead.
        if (count >= 10 * 1000) {
            if (count > 99999) {
                likeCountView.setText("9.9w");
                return;
            }
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            likeCountView.setText(decimalFormat.format(count / 10000.0) + "w");
        } else {
            likeCountView.setText(count == 0 ? "点赞" : String.valueOf(count));
        }
    }

    /**
     * data must be non-null. The stored liked flag and count come from data.likeInfo, while the
     * text and the icon are drawn from the liked and likeCount arguments.
     */
    public void bind(IdeaBean data, boolean liked, long likeCount) {
        this.liked = data.likeInfo.liked;
        this.likeCount = data.likeInfo.likeCount;
        this.likeData = data;
        updateCountText(likeCount);
        updateLikeState(liked);
    }

    public void setAnimationListener(LikeAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void setLikeListener(LikeStateListener likeListener) {
        this.likeListener = likeListener;
    }

    /**
     * Only restyles the icon and the text color; it changes neither the liked field nor the count.
     */
    public void updateLikeState(boolean isLiked) {
        if (isLiked) {
            likeIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_liked));
            likeCountView.setTextColor(getResources().getColor(R.color.color_FFEA6464));
        } else {
            likeIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_un_like));
            likeCountView.setTextColor(getResources().getColor(R.color.color_4D171F2B));
        }
    }

    public void toggleLike() {

        // The animator and its listener are built once, on the first toggle, and reused after
        // that.
        if (likeAnimator == null) {
            likeAnimator = new AnimatorSet();
            likeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // liked turns true only when the scale-in finishes, not when it starts.
                    liked = true;
                    if (animationListener != null) {
                        animationListener.onLikeAnimationEnd();
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The count, the icon and the bean are updated as the animation starts, so the
                    // new count shows while the icon scales in.
                    LikeFeedbackUtil.onLike(context);

                    likeIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_liked));
                    likeCountView.setTextColor(getResources().getColor(R.color.color_FFEA6464));
                    updateCountText(++likeCount);
                    // The count is narrowed to int when written back to the bean.
                    likeData.likeInfo.likeCount = (int) likeCount;
                    likeData.likeInfo.liked = true;
                }
            });

            ObjectAnimator oaX = ObjectAnimator.ofFloat(likeIcon, "scaleX", 0f, 1f).setDuration(ANIMATION_DURATION);
            ObjectAnimator oaY = ObjectAnimator.ofFloat(likeIcon, "scaleY", 0f, 1f).setDuration(ANIMATION_DURATION);

            // Puts the pivot at the icon's center so it grows from the middle; the size is read
            // when the animator is first built.
            likeIcon.setPivotX(likeIcon.getWidth() / 2);
            likeIcon.setPivotY(likeIcon.getHeight() / 2);

            likeAnimator.playTogether(oaX, oaY);
        }

        // Two separate checks rather than if/else: liked is set true only in onAnimationEnd, so
        // the unlike block below does not also run right after start().
        if (!liked) {
            likeAnimator.start();
            if (likeListener != null) {
                likeListener.onLikeChanged(true, likeCount);
            }
        }

        // Unliking skips the animation: the icon, the color and the count change at once. The
        // animation-end listener is still notified, so callers get the same end signal in both
        // directions.
        if (liked) {
            likeIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_un_like));
            likeCountView.setTextColor(getResources().getColor(R.color.color_4D171F2B));
            updateCountText(--likeCount);
            likeData.likeInfo.likeCount = (int) likeCount;
            likeData.likeInfo.liked = false;
            liked = false;
            if (animationListener != null) {
                animationListener.onLikeAnimationEnd();
            }
            if (likeListener != null) {
                likeListener.onLikeChanged(false, likeCount);
            }
        }

    }

    /**
     * Fired after the like animation ends and, since unliking has no animation, right after an
     * unlike.
     */
    public interface LikeAnimationListener {
        void onLikeAnimationEnd();
    }

    /**
     * Receives the new liked state and the count held at the time of the call.
     */
    public interface LikeStateListener {
        void onLikeChanged(Boolean isLiked, Long likeCount);
    }

}
