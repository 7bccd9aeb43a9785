/*
 * Static one-call helpers over Android's two animation systems. The view-animation helpers build a
 * TranslateAnimation, ScaleAnimation, AlphaAnimation or ViewAnimation, give it a duration,
 * fill-after flag and listener, and start it on the view at once; these only change how the view
 * is drawn. The ObjectAnimator helpers write the view's translationX, translationY and alpha
 * properties through an AnimatorSet, which they return. No state is kept between calls.
 */
package app.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.torbedor.iReader.ui.animation.ViewAnimation;

public class AnimationHelper {

    // ===================== Translate动画 =================
    public static void startRelativeTranslate(View mView,
                                              int fromXType,
                                              float fromXValue,
                                              int toXType,
                                              float toXValue,
                                              int fromYType,
                                              float fromYValue,
                                              int toYType,
                                              float toYValue,
                                              long duration,
                                              Animation.AnimationListener animationListener) {
        // Each *Type argument is Animation.ABSOLUTE, RELATIVE_TO_SELF or RELATIVE_TO_PARENT and
        // decides whether its value is pixels or a fraction; RELATIVE_TO_SELF with 1.0f moves by
        // the view's own width. Fill-after stays at its default of false, so the view snaps back
        // at the end.
        TranslateAnimation mTranslateAnim = new TranslateAnimation(fromXType,
                                                                   fromXValue,
                                                                   toXType,
                                                                   toXValue,
                                                                   fromYType,
                                                                   fromYValue,
                                                                   toYType,
                                                                   toYValue);
        mTranslateAnim.setDuration(duration);
        mTranslateAnim.setAnimationListener(animationListener);
        mView.startAnimation(mTranslateAnim);
    }

    public static void startViewAnimation(View mView,float Start, float End, long durationMillis, Boolean FillAfter, Animation.AnimationListener mListener){
        // The helper only configures ViewAnimation and starts it, which replaces any animation
        // already running on the view.
        ViewAnimation mViewAnimation = new ViewAnimation(mView,Start, End);
        mViewAnimation.setDuration(durationMillis);
        mViewAnimation.setFillAfter(FillAfter);
        mViewAnimation.setAnimationListener(mListener);
        mView.startAnimation(mViewAnimation);
    }

    public static AnimatorSet animateTranslationXY(View view, float startX, float endX, float startY, float endY,Boolean FillAfter) {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "translationX", startX, endX);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
        AnimatorSet animatorSet = new AnimatorSet();
        // Both animators run in parallel. The set is returned unstarted and with no duration set,
        // so the caller must call start().
        animatorSet.playTogether(animatorX, animatorY);
        return animatorSet;
    }

    public static AnimatorSet fadeAndSlide(View view, float fromAlpha, float toAlpha, float fromTranslationY, float toTranslationY, long duration, Animator.AnimatorListener listener) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha);
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(view, "translationY", fromTranslationY, toTranslationY);
        AnimatorSet animatorSet = new AnimatorSet();
        // Duration set on the set applies to both children. The set is started before it is
        // returned, so the caller gets a running set it can cancel.
        animatorSet.playTogether(fadeAnimator, slideAnimator);
        animatorSet.setDuration(duration);
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
        return animatorSet;
    }

    public static void startTranslate(View mView, float Start, float End,float xp, float p_y, long durationMillis, Boolean FillAfter, Animation.AnimationListener mAnimationListener){
        // This constructor takes absolute pixel deltas in the order fromX, toX, fromY, toY, so
        // Start and End form the X range and xp and p_y form the Y range.
        TranslateAnimation mTranslateAnim = new TranslateAnimation(Start,End,xp,p_y);
        mTranslateAnim.setDuration(durationMillis);
        mTranslateAnim.setFillAfter(FillAfter);
        mTranslateAnim.setAnimationListener(mAnimationListener);
        mView.startAnimation(mTranslateAnim);
    }

    public static void  startScale(View mView, float fromX,float toX , float fromY, float toY,long durationMillis, Boolean FillAfter, Animation.AnimationListener mAnimationListener) {
        // Both pivots are RELATIVE_TO_SELF 0.5f, so scaling happens about the view's centre; fromX
        // 1 with toX 0.5 narrows the view toward its middle.
        Animation aa = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        aa.setDuration(durationMillis);
        aa.setFillAfter(FillAfter);
        aa.setAnimationListener(mAnimationListener);
        mView.startAnimation(aa);
    }

    public static void  startAlpha(View mView, float fromalpha, float toalpha, long durationMillis, Boolean FillAfter, Animation.AnimationListener mAnimationListener) {
        Animation aa = new AlphaAnimation(fromalpha, toalpha);
        aa.setDuration(durationMillis);
        aa.setFillAfter(FillAfter);
        aa.setAnimationListener(mAnimationListener);
        mView.startAnimation(aa);
    }

}
