/*
 * Holds the reader theme colours and applies the current text and background colours to views and
 * drawables. textColor and backgroundColor are shared static state set by callers; 0 equals
 * Color.TRANSPARENT, which the apply methods treat as "no theme", and they then leave the view
 * untouched. resetColors() returns both colours to that state. getThemeColor maps theme names to
 * fixed background colours, and the drawable builders make rounded shapes, with or without a
 * selected state, for themed backgrounds.
 */
package app.reader.helper;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

/**
 * 主题颜色帮助类
 */

public class ThemeColorHelper {

	public final static int COLOR_BG2 = 0xFFF5F4F0;
	public final static int COLOR_TEXT_BG2 = 0xFF8B572A;
	public final static int COLOR_BG_PAGER = 0xFFEFD6C0;
	public final static int COLOR_TEXT_PAGER = 0xFF8B572A;
	public final static int COLOR_BG1 = 0xFF3A3131;
	public final static int COLOR_TEXT_BG1 = 0xFFC9A482;
	public final static int COLOR_BG_HUYAN = 0xFFCCE8CF;
	public final static int COLOR_TEXT_HUYAN = 0xFF653C61;
	public final static int COLOR_BG3 = 0xFF022535;
	public final static int COLOR_TEXT_BG3 = 0xFF788593;
	public final static int COLOR_YEJIAN = 0xF5181922;
	public final static int COLOR_TEXT_YEJIAN = 0xFFBABABD;
	public final static int COLOR_NONE = Color.TRANSPARENT; //透明色

	/**
	 * 0 (COLOR_NONE) means unset; most apply and tint methods return without changes while it
	 * holds.
	 */
	public static int textColor = 0;

	public static int backgroundColor = 0;

	public ThemeColorHelper() {

	}

	public static void resetColors() {
		textColor = 0;
		backgroundColor = 0;
	}

	/**
	 * String constants are compared with equals on the literal, so a null theme is allowed;
	 * unknown or null names fall back to the read_menu_bg resource colour.
	 */
	public static int getThemeColor(String theme) {
		if ("theme_pager".equals(theme)) {
			return COLOR_BG_PAGER;
		}
		if ("theme_bg2".equals(theme)) {
			return COLOR_BG2;
		}
		if ("theme_bg1".equals(theme)) {
			return COLOR_BG1;
		}
		if ("theme_bg_huyan".equals(theme)) {
			return COLOR_BG_HUYAN;
		}
		if ("theme_bg_yejian7".equals(theme)) {
			return COLOR_YEJIAN;
		}
		if ("theme_bg3".equals(theme)) {
			return COLOR_BG3;
		}
		return APP.getResources().getColor(R.color.read_menu_bg);
    }

	public static void applyTint(final ImageView imageView) {
		if (textColor == COLOR_NONE || imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		tintDrawable(drawable);
	}

	public static Drawable tintDrawable(Drawable drawable) {
		if (textColor == COLOR_NONE || drawable == null) {
			return drawable;
		}
		// mutate() gives this drawable its own state, so the colour filter does not spread to
		// other drawables loaded from the same resource.
		drawable = drawable.mutate();
		// SRC_IN keeps the drawable's alpha shape and replaces its colour with textColor.
		drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	public static void tintDrawableAlpha(Drawable drawable, float alpha) {
		if (textColor == COLOR_NONE || drawable == null) {
			return;
		}
		int alphaColor = withAlpha(textColor, alpha);
		drawable.setColorFilter(alphaColor, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * 带有透明度颜色
	 * @param color
	 * @param alphaRate
	 * @return
	 */
	public static int withAlpha(int color, float alphaRate) {
		// The alpha channel is scaled and the cast truncates: for example, 0xFF8B572A at rate 0.5
		// gives alpha 255 * 0.5 = 127.5 → 127, so the result is 0x7F8B572A.
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		a = (int) (a * alphaRate);
		return Color.argb(a, r, g, b);
	}

	public static void applyTextColor(TextView textView) {
		if (textColor == COLOR_NONE || textView == null) {
			return;
		}
		textView.setTextColor(textColor);
	}

	/**
	 * @param textView
	 * @param color 主题色
	 * @param alphaRate   透明度 取值 0-1  1代表不透明
	 */
	public static void applyTextColorAlpha(TextView textView, int color, float alphaRate) {
		// When no theme text colour is set, the caller's colour is used with the given alpha
		// instead, so the text always gets a colour here.
		if (textColor == COLOR_NONE) {
			textView.setTextColor(withAlpha(color, alphaRate));
			return;
		}
		textView.setTextColor(withAlpha(textColor, alphaRate));
	}

	public static void applyBackground(View view) {
		if (backgroundColor == COLOR_NONE || view == null) {
			return;
		}
		view.setBackgroundColor(backgroundColor);
	}

	public static void applyBackgroundAlpha(View view, float alpha) {
		if (backgroundColor == COLOR_NONE || view == null) {
			return;
		}
		view.setBackgroundColor(withAlpha(backgroundColor, alpha));
	}

	/**
	 * The selected state gets the accent colour at the selected stroke width; the normal state
	 * gets a 2px stroke in the text colour at 25% alpha, both with 16dp corners.
	 */
	public static void applySelectedBackground(View view) {
		if (textColor == COLOR_NONE || view == null) {
			return;
		}

		Resources resources = APP.getResources();
		Drawable back = createSelectorDrawable(
				Color.TRANSPARENT,
				resources.getColor(R.color.color_common_text_accent),
				withAlpha(textColor, 0.25f),
				resources.getDimensionPixelSize(R.dimen.shape_selected_stroke_width),
				2,
				resources.getDimensionPixelSize(R.dimen.dp_16));
		view.setBackgroundDrawable(back);
	}

	/**
	 * Draws a 2px stroke in the given colour with 16dp corners and a transparent fill, applied
	 * only while a theme text colour is set.
	 */
	public static void applyRoundBackground(View view, int storkColor) {
		if (textColor == COLOR_NONE || view == null) {
			return;
		}

		Resources resources = APP.getResources();
		Drawable back = createRoundDrawable(
				Color.TRANSPARENT,
				storkColor,
				2,
				resources.getDimensionPixelSize(R.dimen.dp_16));
		view.setBackgroundDrawable(back);
	}

	/**
	 * 边框与圆角
	 * @param solidColor 填充色
	 * @param stroke 边框
	 * @param strokeWidth 边框宽度
	 * @param corners 圆角
	 * @return
	 */
	public static Drawable createRoundDrawable(int solidColor, int stroke, int strokeWidth, float corners) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(solidColor);
		shape.setStroke(strokeWidth, stroke);
		shape.setCornerRadius(corners);
		return shape;
	}

	/**
	 * 边框与圆角
	 * @param solidColor 填充色
	 * @param strokeOn 选中边框
	 * @param strokeOff 未选中
	 * @param strokeWidthOn 选中边框宽度
	 * @param strokeWidthOff 未选中边框宽度
	 * @param corners 圆角
	 * @return
	 */
	public static Drawable createSelectorDrawable(int solidColor, int strokeOn, int strokeOff, int strokeWidthOn, int strokeWidthOff, float corners) {
		StateListDrawable drawable = new StateListDrawable();

		GradientDrawable shapeOn = new GradientDrawable();
		shapeOn.setColor(solidColor);
		shapeOn.setStroke(strokeWidthOn, strokeOn);
		shapeOn.setCornerRadius(corners);

		GradientDrawable shapeOff = new GradientDrawable();
		shapeOff.setColor(solidColor);
		shapeOff.setStroke(strokeWidthOff, strokeOff);
		shapeOff.setCornerRadius(corners);

		// The selected state must be added before the empty state set, because a StateListDrawable
		// uses the first matching entry and an empty set matches every state.
		drawable.addState(new int[] {android.R.attr.state_selected}, shapeOn);
		drawable.addState(new int[] {}, shapeOff);
		return drawable;
	}
}
