/*
 * Static helpers that build theme-dependent drawables and colors, reading every value from the
 * ThemeManager singleton so results follow whichever theme is currently loaded. Three background
 * getters share one rule: when the theme's gradient flag is set they build a three-stop
 * GradientBackgroundDrawable from the window gradient colors, otherwise they return a theme
 * drawable resource. Attribute colors are instead resolved from a Context's styled attributes, and
 * the checkbox color list combines both sources.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.GradientBackgroundDrawable;

public class ThemeUtil {

    /**
     * A null view is ignored; in gradient themes each call allocates a new
     * GradientBackgroundDrawable, so views never share one drawable instance from this path.
     */
    public static void setViewBackground(View view) {
        if (view == null) {
            return;
        }
        Drawable drawable = getThemeBackground();
        view.setBackgroundDrawable(drawable);
    }

    public static Drawable getThemeBackground() {
        Drawable drawable;
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            drawable = new GradientBackgroundDrawable(
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color));
        } else {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.theme_window_background);
        }
        return drawable;
    }

    /**
     * Currently identical to getThemeBackground, including the non-gradient
     * theme_window_background resource; edit both if window and title bar should stay matched.
     */
    public static Drawable getTitleBarBackground() {
        Drawable drawable;
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            drawable = new GradientBackgroundDrawable(
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color));
        } else {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.theme_window_background);
        }
        return drawable;
    }

    /**
     * Unlike the other backgrounds, this ignores the gradient flag and always returns the status
     * bar drawable resource.
     */
    public static Drawable getStatusBarBackground() {
    	return ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background);
    }

    /** 获取控件背景，例如内容区域 */
    public static Drawable getContentBackground() {
        // Differs from the window background only in the non-gradient case, where it uses
        // theme_content_background; gradient themes get the same window gradient.
        Drawable drawable;
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            drawable = new GradientBackgroundDrawable(
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color));
        } else {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.theme_content_background);
        }
        return drawable;
    }

    public static Drawable getThemeButtonBackground() {
        return ThemeManager.getInstance().getDrawable(R.drawable.button_click_bg_1);
    }

    public static boolean needAddStatusCover() {
        return ThemeManager.getInstance().getBoolean(R.bool.theme_need_add_statuscover);
    }

    /**
     * 获取主题指定属性对应的颜色值
     *
     * @param context 用于获取color值的上下文，一般是一个Activity
     * @param attrRes 需要的主题中指定的属性
     * @return 属性对应的颜色值
     */
    @ColorInt
    public static int getThemeAttrColor(Context context,@AttrRes int attrRes){
        TypedArray typedArray = null;
        try {
            // A null AttributeSet makes the value come from the context's theme alone; index 0 is
            // the single requested attribute.
            typedArray = context.obtainStyledAttributes(null, new int[]{attrRes});
            // If the theme does not define the attribute the default 0 is returned, which as a
            // color int is fully transparent.
            int resId = typedArray.getColor(0, 0);
            return resId;
        } finally {
            // Recycled in finally so the TypedArray is released even when getColor throws; the
            // null check covers obtainStyledAttributes itself failing.
            if (typedArray != null)
                typedArray.recycle();
        }
    }

    public static ColorStateList createCheckboxColorStateList(Activity activity) {
        // States are matched in order: the negated state_checked entry maps unchecked boxes to the
        // theme's colorControlNormal, and checked boxes get the theme font color from
        // ThemeManager.
        return new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}},
                new int[]{
                        ThemeUtil.getThemeAttrColor(activity, com.torbedor.ad.R.attr.colorControlNormal),
                        ThemeManager.getInstance().getColor(R.color.theme_color_font)
                });
    }
}
