/*
 * A day/night toggle badge: a 40dp colored circle, centered horizontally, holding a moon with a
 * star and a sun with two clouds, all built in code. At construction, the night setting from
 * ConfigMgr decides which group is hidden and which circle color is used. animateSwitch shows
 * every icon and runs one 300ms progress value from 0 to 1, or from 1 to 0 when forward is false.
 * That value slides and fades the moon group against the sun group and recolors the circle.
 * hideAnimation and showAnimation move the whole layout out and in, and return the running set.
 */
package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class NightAnimateLayout extends RelativeLayout {

    private ImageView starView, moonView, sunView, leftCloudView, rightCloudView;
    private CircleView circleView;
    private int nightColor = 0xFF404373;
    private int dayColor = 0xFF3C4B65;
    /**
     * The current animation position: 0 matches the moon group fully shown, and 1 matches the sun
     * group fully shown. It keeps the last value written by an update.
     */
    private float progress;

    public NightAnimateLayout(Context context) {
        super(context);
        buildLayout();
    }

    public NightAnimateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public NightAnimateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    @SuppressLint("ResourceType")
    private void buildLayout() {
        setClipToPadding(false);
        setBackgroundResource(R.drawable.night_anim_shadow);

        RelativeLayout circleLayout = new RelativeLayout(getContext());
        circleLayout.setClipToPadding(false);
        // Width and height are equal, so the circle is square; CircleView needs this because it
        // takes its radius from the width alone.
        LayoutParams params = new LayoutParams(Util.dipToPixel2(getContext(), 40), Util.dipToPixel2(getContext(), 40));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(circleLayout, params);

        circleView = new CircleView(getContext());
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        circleLayout.addView(circleView, params);

        moonView = new ImageView(getContext());
        // The literal ids let the RelativeLayout rules below align the star to the moon and the
        // clouds to the sun; the lint suppression covers these plain numbers.
        moonView.setId(1);
        moonView.setImageResource(R.drawable.night_anim_moon);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        circleLayout.addView(moonView, params);

        starView = new ImageView(getContext());
        starView.setImageResource(R.drawable.night_anim_star);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_RIGHT, moonView.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, moonView.getId());
        // The negative margins push the star up and out past the moon's top-right corner, and push
        // the clouds past the sun's edges.
        params.topMargin = -Util.dipToPixel2(getContext(), 3);
        params.rightMargin = -Util.dipToPixel2(getContext(), 5);
        circleLayout.addView(starView, params);

        sunView = new ImageView(getContext());
        sunView.setId(2);
        sunView.setImageResource(R.drawable.night_anim_sun);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        circleLayout.addView(sunView, params);

        leftCloudView = new ImageView(getContext());
        leftCloudView.setImageResource(R.drawable.night_anim_left_cloud);
        params = new LayoutParams(Util.dipToPixel2(getContext(), 8), Util.dipToPixel2(getContext(), 5));
        params.addRule(RelativeLayout.ALIGN_LEFT, sunView.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, sunView.getId());
        params.leftMargin = -Util.dipToPixel2(getContext(), 2);
        circleLayout.addView(leftCloudView, params);

        rightCloudView = new ImageView(getContext());
        rightCloudView.setImageResource(R.drawable.night_anim_right_cloud);
        params = new LayoutParams(Util.dipToPixel2(getContext(), 14), Util.dipToPixel2(getContext(), 9));
        params.addRule(RelativeLayout.ALIGN_RIGHT, sunView.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, sunView.getId());
        params.rightMargin = -Util.dipToPixel2(getContext(), 6);
        circleLayout.addView(rightCloudView, params);

        // In night mode the sun group stays visible and the moon group is hidden, which matches
        // progress 1. Day mode is the reverse and matches progress 0.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            circleView.setColor(nightColor);
            moonView.setVisibility(View.INVISIBLE);
            starView.setVisibility(View.INVISIBLE);
        } else {
            circleView.setColor(dayColor);
            sunView.setVisibility(View.INVISIBLE);
            leftCloudView.setVisibility(View.INVISIBLE);
            rightCloudView.setVisibility(View.INVISIBLE);
        }
    }
    
    public void animateSwitch(final boolean forward) {
        // clearAnimation affects view Animations such as those from hideAnimation and
        // showAnimation, not a ValueAnimator started by an earlier call.
        clearAnimation();
        // Construction hid one group, so every icon is made visible here; from now on, alpha alone
        // decides what shows.
        moonView.setVisibility(View.VISIBLE);
        starView.setVisibility(View.VISIBLE);
        sunView.setVisibility(View.VISIBLE);
        leftCloudView.setVisibility(View.VISIBLE);
        rightCloudView.setVisibility(View.VISIBLE);

        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (forward) {
                    progress = (float) animation.getAnimatedValue();
                } else {
                    progress = 1 - (float) animation.getAnimatedValue();
                }
                // Example at progress 0.25: the star rises half its height at alpha 0.75, the moon
                // moves left half its width at alpha 0.5, and the sun sits 1.5 widths to the right
                // at alpha 0.5. The doubled factors fully fade the moon and fully show the sun by
                // progress 0.5, while the clouds fade linearly.
                starView.setTranslationY(-starView.getHeight() * 2 * progress);
                starView.setAlpha(1 - progress);
                moonView.setTranslationX(-moonView.getWidth() * 2 * progress);
                moonView.setAlpha(1 - progress * 2);

                sunView.setTranslationX(sunView.getWidth() * 2 * (1 - progress));
                sunView.setAlpha(progress * 2);
                leftCloudView.setTranslationX(-leftCloudView.getWidth() * 2 * (1 - progress));
                leftCloudView.setAlpha(progress);
                rightCloudView.setTranslationX(1.5f * rightCloudView.getWidth() * (1 - progress));
                rightCloudView.setAlpha(progress);
                // Util.getColor receives the same progress as the icons, so the circle color
                // follows their 0 to 1 position.
                circleView.setColor(Util.getColor(progress, dayColor, nightColor));
            }
        });
        va.start();
    }

    public class CircleView extends View {
        private Paint paint;

        public CircleView(Context context) {
            super(context);
            initPaint();
        }

        public CircleView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaint();
        }

        public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPaint();
        }

        private void initPaint() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }

        public void setColor(int color) {
            paint.setColor(color);
            // postInvalidate requests a redraw from any thread, so the next onDraw uses the new
            // color.
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Halving the width gives both the center and the radius. For example, a 120px square
            // view draws a circle of radius 60 at (60, 60), touching all four edges.
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, getWidth() >> 1, paint);
        }
    }
    
    public Animation hideAnimation() {
        int duration = 300;
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(duration);
        animationSet.addAnimation(new AlphaAnimation(1f, 0));
        // Over 300ms the layout fades out while sliding down by its parent's full height.
        // fillAfter is not set, so the view returns to its place when the set ends; a caller that
        // wants it gone must hide it when the returned animation finishes.
        animationSet.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1f));
        startAnimation(animationSet);
        return animationSet;
    }
    
    public Animation showAnimation() {
        int duration = 300;
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new OvershootInterpolator(1.3f));
        animationSet.setDuration(duration);
        animationSet.addAnimation(new AlphaAnimation(0f, 1f));
        // The layout starts three of its own heights below its place and fades in. The overshoot
        // interpolator, with tension 1.3, carries it slightly past the end point before it
        // settles.
        animationSet.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 3f, Animation.RELATIVE_TO_SELF, 0));
        startAnimation(animationSet);
        
        return animationSet;
    }
}
