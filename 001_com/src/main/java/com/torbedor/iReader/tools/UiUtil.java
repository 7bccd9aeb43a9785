/*
 * Groups small view helpers: keyboard calls forwarded to Util, a two-state pressed background, and
 * text placement. The placement code computes baselines from Paint font metrics so text sits by
 * gravity inside a view or rectangle.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

/**
 * 界面小工具: 软键盘, 按下态背景, 文字定位
 */
public class UiUtil {

    public static void requestVirtualKeyboard(Context context, View view) {
        Util.showVirtualKeyboard(context, view);
    }

    public static void hideVirtualKeyboard(Context context, View view) {
        Util.hideVirtualKeyboard(context, view);
    }

    public static StateListDrawable getPressedStatesDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the pressed entry has to
        // come before the empty catch-all.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /** 文字在视图里竖直居中时的基线 */
    public static int getVerticalBaseLineY(View view, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        int contentHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // fm.top is negative and fm.bottom positive, so subtracting both centres the glyph box.
        // With content height 100, top -40 and bottom 10, the baseline is padding + 65.
        return (int) (view.getPaddingTop() + (contentHeight - fm.bottom - fm.top) / 2);
    }

    /** 在 rect 里按 gravity 画一行文字, 四周留 padding, 放不下时截断加省略号 */
    public static void drawTextLine(Canvas canvas, String text, RectF rect, int gravity, Paint paint, float padding) {
        if (TextUtils.isEmpty(text)) return;
        float width = rect.width() - padding * 2;
        // Ellipsizing runs only when the available width is positive and the text is wider. If the
        // padding leaves no room, the full text is drawn.
        String line = width > 0 && paint.measureText(text) > width
                ? TextUtils.ellipsize(text, new android.text.TextPaint(paint), width, TextUtils.TruncateAt.END).toString() : text;
        float textWidth = paint.measureText(line);
        float x;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            x = rect.left + padding;
        } else if (horizontal == Gravity.RIGHT) {
            x = rect.right - padding - textWidth;
        } else {
            x = rect.centerX() - textWidth / 2;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) {
            // TOP puts the ascent edge at the padded top by subtracting the negative fm.top, and
            // BOTTOM rests the descent edge on the padded bottom.
            y = rect.top + padding - fm.top;
        } else if (vertical == Gravity.BOTTOM) {
            y = rect.bottom - padding - fm.bottom;
        } else {
            y = rect.centerY() - (fm.bottom + fm.top) / 2;
        }
        Paint.Align align = paint.getTextAlign();
        // x is the left edge of the text, so alignment is forced to LEFT for the draw and the
        // caller's alignment is restored afterwards.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(line, x, y, paint);
        paint.setTextAlign(align);
    }
}
