/*
 * A toast-like banner for VIP book messages. A LightningView fills a rounded dark background, and
 * a single-line centred TextView with a leading icon sits on top. showToast sets the content and
 * then runs two chained animator sets: first a slide from screenHeight to endTranslation combined
 * with a fade-in, then, after HOLD_DELAY, a fade-out. When the fade-out ends, the lightning stops,
 * the view becomes GONE and the hardware layer used during the animation is released.
 */
package com.torbedor.iReader.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.shimmer.LightningView;

/**
 * Description: 会员书Toast提示
 */
public class VIPBookToastView extends NightShadowRelativeLayout {

    public static final int SLIDE_DURATION = 500; // 位移动画时长
    public static final int DISPLAY_DURATION = 500; // 渐显动画时长
    public static final int FADE_DURATION = 500; // 渐隐动画时长
    /**
     * The delay starts when the fade-in ends, because the fade-out set is started from the
     * fade-in's end listener. The banner is therefore visible for about 500 + 2000 + 500 = 3000
     * ms.
     */
    public static final int HOLD_DELAY = 2000; // 渐显动画结束后渐隐动画的延迟

    /**
     * Near-white text at about 65% alpha (0xA6) on black at about 85% alpha (0xD9).
     */
    int textColor = Color.parseColor("#A6FCFCFC");
    int backgroundColor = Color.parseColor("#D9000000");
    int horizontalPadding;
    int verticalPadding;
    int cornerRadius;
    public LightningView lightningView;

    /**
     * Target translationY, measured from the view's laid-out position. With a display height of
     * 1920 it is 1680.
     */
    public int endTranslation;
    public int screenHeight;
    private TextView textView;

    public VIPBookToastView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public VIPBookToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public VIPBookToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init(Context context) {
        screenHeight = DeviceInfor.DisplayHeight(getContext());
        endTranslation = DeviceInfor.DisplayHeight(getContext()) - 240;
        horizontalPadding = Util.dipToPixel(getContext(), 18);
        verticalPadding = Util.dipToPixel(getContext(), 10);
        cornerRadius = Util.dipToPixel(getContext(), 8);
        setBackgroundDrawable(createBackground()); // 设置背景
        // 添加闪电View
        lightningView = new LightningView(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        lightningView.setLayoutParams(params);
        addView(lightningView);
        // 添加文字View
        textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        LayoutParams textParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(textParams);
        addView(textView);
    }

    /**
     * 创建背景
     */
    private Drawable createBackground() {
        // A rounded shape built by Util.getShapeRoundBg with cornerRadius and backgroundColor.
        return Util.getShapeRoundBg(0, 0, cornerRadius, backgroundColor);
    }

    /**
     * 设置显示内容
     *
     * @param s 内容字符串
     */
    public void setContent(String s, String vipType) {
        // vipType must not be null. Only the exact string "vip" picks the VIP icon; any other
        // value picks the other icon.
        int drawableRes = vipType.equals("vip") ? R.drawable.ic_vip_toast : R.drawable.ic_svip_toast;
        textView.setText(s);
        Drawable drawable = getContext().getResources().getDrawable(drawableRes);
        // setCompoundDrawables draws the drawable at its own bounds, so the bounds are set first
        // or the icon would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
        // The corner radius value is reused as the gap between the icon and the text.
        textView.setCompoundDrawablePadding(cornerRadius);
    }

    /**
     * 开启属性动画
     */
    public void startAnimation() {
        // 渐显
        PropertyValuesHolder alpha1 = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
        // 渐隐
        PropertyValuesHolder alpha2 = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        // 位移
        PropertyValuesHolder ty1 = PropertyValuesHolder.ofFloat("translationY", screenHeight, endTranslation);
        // A hardware layer during the alpha and translation animation; it is switched back to none
        // when the fade-out ends.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 创建渐显动画
        ObjectAnimator fadeIn = ObjectAnimator.ofPropertyValuesHolder(this, alpha1, ty1);
        // 创建渐隐动画
        ObjectAnimator fadeOut = ObjectAnimator.ofPropertyValuesHolder(this, alpha2);
        AnimatorSet set1 = new AnimatorSet();
        AnimatorSet set2 = new AnimatorSet();
        set1.play(fadeIn);
        set2.play(fadeOut);
        set1.setDuration(DISPLAY_DURATION);
        set2.setDuration(FADE_DURATION);
        set2.setStartDelay(HOLD_DELAY);
        // The view is made VISIBLE when the fade-in starts, so it may be GONE between toasts. The
        // fade-in's end then starts the lightning and the delayed fade-out.
        fadeIn.addListener(new Animator.AnimatorListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // 显示View
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lightningView != null) {
                    lightningView.startLightning();
                }
                // 开始渐隐动画
                if (set2 != null) {
                    set2.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set2.addListener(new Animator.AnimatorListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Stops the lightning, clears any view Animation, and makes the view GONE so it no
            // longer takes space in the layout.
            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画结束
                if (lightningView != null) {
                    lightningView.stopLightning();
                    clearAnimation(); // 清除所有的animation
                    setVisibility(GONE); // 隐藏view
                }
                setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set1.start();
    }

    /**
     * Content is set before the animation, so the text and icon are in place when the view becomes
     * visible.
     */
    public void showToast(String s, String vipType) {
        setContent(s, vipType);
        startAnimation();
    }

}
