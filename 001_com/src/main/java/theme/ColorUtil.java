/*
 * Reads the reading theme's name from the read config on every call, so colours follow a theme
 * change at once, with nothing cached. Six named themes get fixed text colours from
 * ThemeColorHelper, any other theme falls back to the config's day font colour, and the alpha,
 * fill, status, tab and view helpers all build on that font colour. Only getAccentColor takes a
 * resource colour instead.
 */
package theme;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.likan.R;

import app.reader.helper.ThemeColorHelper;

/**
 * Colours of the current reading theme, for the reader's menus, windows and page views: the
 * theme's menu background (ThemeColorHelper) and its font colour, with alpha helpers.
 */
public class ColorUtil {

    private static String getTheme() {
        return ConfigMgr.getInstance().getReadConfig().mUseTheme;
    }

    public static int getBgColor() {
        return ThemeColorHelper.getThemeColor(getTheme());
    }

    public static int getFontColor() {
        return getFontColor(getTheme());
    }

    /** The text colour that goes with the named theme; other themes use the page's font colour. */
    private static int getFontColor(String theme) {
        if ("theme_pager".equals(theme)) return ThemeColorHelper.COLOR_TEXT_PAGER;
        if ("theme_bg2".equals(theme)) return ThemeColorHelper.COLOR_TEXT_BG2;
        if ("theme_bg1".equals(theme)) return ThemeColorHelper.COLOR_TEXT_BG1;
        if ("theme_bg_huyan".equals(theme)) return ThemeColorHelper.COLOR_TEXT_HUYAN;
        if ("theme_bg_yejian7".equals(theme)) return ThemeColorHelper.COLOR_TEXT_YEJIAN;
        if ("theme_bg3".equals(theme)) return ThemeColorHelper.COLOR_TEXT_BG3;
        // This fallback always reads the current config, so getAlphaColor(String, float) with an
        // unnamed theme gives the current page's colour, whatever theme was passed.
        return ConfigMgr.getInstance().getReadConfig().mRead_Theme.dayFontColor;
    }

    public static int applyAlpha(int color, float alpha) {
        return ThemeColorHelper.withAlpha(color, alpha);
    }

    public static int getAlphaColor(float alpha) {
        return applyAlpha(getFontColor(), alpha);
    }

    public static int getAlphaColor(String theme, float alpha) {
        return applyAlpha(getFontColor(theme), alpha);
    }

    public static int getColorWithAlpha(float alpha) {
        return getAlphaColor(alpha);
    }

    /**
     * Same result as getAlphaColor(float) and getColorWithAlpha(float); the three names lead to
     * one computation.
     */
    public static int getFontColorWithAlpha(float alpha) {
        return getAlphaColor(alpha);
    }

    public static int getAccentColor(float alpha) {
        // The accent colour comes from resources and does not change with the reading theme.
        return applyAlpha(APP.getResources().getColor(R.color.color_common_text_accent), alpha);
    }

    /** The fill of a button drawn on the theme's background. */
    public static int getFillColor() {
        return getAlphaColor(0.1f);
    }

    public static int getStatusColor() {
        return getFontColor();
    }

    public static int getTabColor() {
        return getFontColor();
    }

    public static void applyBackground(View view) {
        view.setBackgroundColor(getBgColor());
    }

    public static void applyTextColor(TextView textView) {
        textView.setTextColor(getFontColor());
    }

    public static void applyTextColorAlpha(TextView textView, float alpha) {
        textView.setTextColor(getAlphaColor(alpha));
    }

    public static void applyIconTint(ImageView imageView) {
        // SRC_IN keeps the icon's shape from its own alpha and paints every visible pixel in the
        // font colour.
        imageView.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_IN);
    }

    public static void applyIconColor(ImageView imageView) {
        applyIconTint(imageView);
    }

    public static Drawable tintDrawable(Drawable drawable) {
        // mutate gives this drawable its own state, so the filter does not reach other drawables
        // loaded from the same resource; callers must use the returned drawable, which may be a
        // different object.
        drawable = drawable.mutate();
        drawable.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
