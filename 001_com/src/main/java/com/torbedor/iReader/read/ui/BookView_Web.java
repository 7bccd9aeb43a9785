/*
 * WebView whose loadUrl decides how each URL is shown. An empty URL, or the local server's base
 * URL, becomes an inline page that prints the URL. Other URLs that contain the base URL but not
 * "b10/app" are loaded through the DNS manager's resolver with a zoom applied. Anything else is
 * handed to another app with ACTION_VIEW. Scroll position can be read and restored as fractions of
 * the scroll range.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.Util;

import app.dns.DnsManager;
import server.LocalServer;

public class BookView_Web extends WebView {

    /**
     * 初始放大比例<p>
     * <0: 沿用当前放大比例<p>
     * >=0: 设置放大比例
     */
    private int initialScale;

    public BookView_Web(Context context) {
        super(context);
        Util.disableAccessibility(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BookView_Web(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Util.disableAccessibility(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BookView_Web(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.disableAccessibility(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void loadUrl(String url) {
        LocalServer local = LocalServer.getInstance();

        // An empty URL, or one equal to the local base URL, shows the URL text centred as a page
        // instead of loading it.
        if (url == null || url.length() < 1 || local.getBaseUrl().equalsIgnoreCase(url)) {
        // String.format prints a null URL as "null".
        loadDataWithBaseURL(null, "<html><body><table width='100%25' height='100%25' border=0><tr><td align=center valign=middle><b><br><br>"
        + String.format("%s", url) + "</b></td></tr></table></body></html>", "text/html", "UTF-8",
        null);
        return;
        }

        if (url != null
                && !url.toLowerCase().contains("b10/app")
                && url.toLowerCase().contains(local.getBaseUrl())) {
            // A pending scale is used once and then reset to -1; otherwise the current scale is
            // carried over, so getScale() 1.5 gives setInitialScale(150).
            if (initialScale >= 0) {
                setInitialScale(initialScale);
                initialScale = -1;
            } else {
                setInitialScale((int)(getScale() * 100));
            }
            super.loadUrl(DnsManager.getInstance().resolveUrl(url));
            return;
        }

        try {
            // Every other URL goes to an outside app. Exceptions are printed and ignored.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得水平滚动进度比例
     */
    public float getHorizontalScrollProgress() {
        float f = 0.0f;
        int range = computeHorizontalScrollRange(); // 滚动范围
        int extent = getScrollX(); // 当前滚动位置
        // Ratio of scroll position to scroll range: scrollX 500 in a range of 2000 gives 0.25. The
        // result is 0 when either value is not positive.
        if (range > 0 && extent > 0) {
            f = (float)extent / (float)range;
        }
        return f;
    }

    /**
     * 获得垂直滚动进度比例
     */
    public float getVerticalScrollProgress() {
        float f = 0.0f;
        int y = getScrollY();
        int range = computeVerticalScrollRange(); // 滚动范围
        if (y > 0 && range > 0) {
            f = (float)y / (float)range;
        }
        return f;
    }

    /**
     * 滚动到指定进度比例
     */
    public void scrollToProgress(float horizontal, float vertical) {
        // Inverse of the progress getters: 0.25 of a range of 2000 scrolls to 500, and the int
        // cast drops any fraction.
        int x = (int)(computeHorizontalScrollRange() * horizontal);
        int y = (int)(computeVerticalScrollRange() * vertical);
        scrollTo(x, y);
        invalidate();
    }

    /**
     * Only the next loadUrl of a local URL reads this value; a negative value keeps the current
     * scale. The field starts at 0, so before any call the first such load sets scale 0.
     */
    public void setZoom(int initialScale) {
        this.initialScale = initialScale;
    }

    public void reset() {

    }

}
