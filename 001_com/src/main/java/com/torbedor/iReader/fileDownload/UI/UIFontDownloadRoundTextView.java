/*
 * Draws a pill-shaped status button for a downloadable item, with an optional progress bar and a
 * "using" icon. setState chooses the label from the labels map (or the "using" string), stores
 * state and progress, and invalidates. draw then runs prepareDraw, drawBackground, drawProgress,
 * drawIcon and drawText in that order. These steps share paint, rect, bounds and clipBounds:
 * prepareDraw must run first, and drawProgress reuses the rect that drawBackground leaves set.
 * draw reads the text field, so setState has to be called before the first draw.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import theme.ColorUtil;

public class UIFontDownloadRoundTextView extends AppCompatTextView {
    public TextPaint textPaint;
    public Paint linePaint;
    public Paint paint;
    public String text;
    public boolean pressed, using;
    public int color;
    public SparseArray<String> labels;
    public RectF rect = new RectF();
    public Bitmap icon;
    public Rect bounds;
    public Rect textBounds = new Rect();
    public double progress;
    public int state;
    public Rect clipBounds;

    public float textX;

    /**
     * Pixel sizes are computed once, when the class loads, from the app context. Rects are inset
     * by half of STROKE_WIDTH so the stroke is not cut off at the edges.
     */
    public static int STROKE_WIDTH = Util.dipToPixel(APP.getAppContext(), 1);
    public static int ICON_SPACING = Util.dipToPixel(APP.getAppContext(), 8);
    public static int ICON_MARGIN = Util.dipToPixel(APP.getAppContext(), 16);

    /**
     * This padding is in raw pixels, not dp, and is subtracted from each side of the clip bounds
     * to form bounds.
     */
    public final int padding = 6;

    public UIFontDownloadRoundTextView(Context context) {
        super(context);
        initPaints();
    }

    public UIFontDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public UIFontDownloadRoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // drawProgress composites with a PorterDuff transfer mode inside a saved layer, and this
        // view draws through a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // 边框画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(STROKE_WIDTH);

        // 文字画笔
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 同一个画笔绘制背景和进度两个矩形
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);

        rect = new RectF();
        textBounds = new Rect();

        // The icon is loaded once per instance; its width also shifts the text in drawText.
        icon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.using);

        Context context = getContext();

        // Labels are keyed by state. setState reads keys 1, 2, 4, 5, 6, 7 and STATUS_DOWNLOAD_NOW,
        // and it overwrites key 1 with the item name for states 1, 2, 4 and 6.
        labels = new SparseArray<>();
        labels.put(4, context.getString(R.string.skin_list_use));
        labels.put(2, context.getString(R.string.theme_list_resume));
        labels.put(1, context.getString(R.string.skin_list_pause));
        labels.put(6, context.getString(R.string.plugin_installed));
        labels.put(7, context.getString(R.string.plugin_Update));
        labels.put(5, context.getString(R.string.plugin_install));
        labels.put(STATUS_DOWNLOAD_NOW, context.getString(R.string.skin_download_now));
    }

    /**
     * setState falls back to this key for any state it does not handle explicitly.
     */
    public static final int STATUS_DOWNLOAD_NOW = 10000;

    /**
     * A label added or replaced here is only shown if its key is one that setState reads.
     */
    public void putLabel(int key, String value) {
        labels.put(key, value);
    }

    @Override
    public void draw(Canvas canvas) {
        // The custom layers below are painted over whatever the base TextView draws.
        super.draw(canvas);

        prepareDraw(canvas);

        drawBackground(canvas);
        drawProgress(canvas);
        drawIcon(canvas);
        drawText(canvas);

        // In state 4 with the "using" text, an accent outline is drawn last so it sits above the
        // fill, icon and text. It is sized from clipBounds, not the padded bounds, so it lies at
        // the outer edge.
        if (text.equals(APP.getString(R.string.skin_list_useing)) && state == 4) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ColorUtil.getAccentColor(1f));
            rect.set(clipBounds.left + STROKE_WIDTH / 2, clipBounds.top + STROKE_WIDTH / 2, clipBounds.right - STROKE_WIDTH, clipBounds.bottom - STROKE_WIDTH);
            canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
        }
    }

    private void prepareDraw(Canvas canvas) {
        // The TextView's own paint supplies the text size, so setTextSize on this view also sizes
        // textPaint. For example, a clip of (0,0,200,60) gives bounds of (6,6,194,54).
        TextPaint textPaint = getPaint();

        clipBounds = canvas.getClipBounds();
        bounds = new Rect(clipBounds.left + padding,
                clipBounds.top + padding,
                clipBounds.right - padding,
                clipBounds.bottom - padding);

        this.textPaint.setTextSize(textPaint.getTextSize());

        paint.setColor(color);
        // The text is white in state 4 when the "using" string is shown; otherwise it uses the
        // color given to setColor.
        if (text.equals(APP.getString(R.string.skin_list_useing)) && state == 4) {
            paint.setStyle(Paint.Style.FILL);

            this.textPaint.setColor(Color.WHITE);
            setTextColor(Color.WHITE);
        } else {
            paint.setStyle(Paint.Style.STROKE);

            this.textPaint.setColor(color);
            setTextColor(color);
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        boolean nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        // In night mode the fill color is drawn at half alpha.
        paint.setColor(ColorUtil.applyAlpha(ColorUtil.getFillColor(), nightMode ? 0.5f : 1.0f));
        // Using half the rect height as the corner radius gives a pill. With STROKE_WIDTH 2 and
        // bounds (6,6,194,54), the rect is (7,7,192,52) and the radius is 22.5. drawProgress
        // reuses this rect.
        rect.set(bounds.left + STROKE_WIDTH / 2,
                bounds.top + STROKE_WIDTH / 2,
                bounds.right - STROKE_WIDTH,
                bounds.bottom - STROKE_WIDTH);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
        canvas.restore();
    }

    private void drawIcon(Canvas canvas) {
        if (text.equals(APP.getString(R.string.skin_list_useing))) {
            // The SRC_ATOP filter tints only the icon's opaque pixels with the accent color. The
            // filter is cleared right after so later uses of paint are not tinted.
            paint.setColorFilter(new PorterDuffColorFilter(ColorUtil.getAccentColor(1f), PorterDuff.Mode.SRC_ATOP));
            // The icon is placed ICON_MARGIN in from the right of bounds and centred vertically.
            // It depends only on the text, not on the state.
            canvas.drawBitmap(icon, bounds.right - icon.getWidth() - ICON_MARGIN, bounds.centerY() - icon.getHeight() / 2, paint);
            paint.setColorFilter(null);
        }
    }

    private void drawProgress(Canvas canvas) {
        Paint.Style style = paint.getStyle();

        // No bar is drawn for STATUS_DOWNLOAD_NOW, for states 0, 4, 6 and 7, at zero progress, or
        // with empty text. drawText uses the same test for its white overlay, so the two stay in
        // step.
        if (state == STATUS_DOWNLOAD_NOW || state == 4 || progress == 0 || TextUtils.isEmpty(text)
                || state == 6 || state == 7 || state == 0) return;

        // Progress is scaled across the bounds width. With bounds.left 6, width 188 and progress
        // 0.5, p is 100.
        final int p = (int) (bounds.left + bounds.width() * progress);
        // The pill is painted into a separate layer first. SRC_IN then keeps the progress
        // rectangle only where pill pixels exist, so the bar takes on the rounded ends.
        final int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        paint.setStyle(Paint.Style.FILL);
        boolean nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        paint.setColor(ColorUtil.applyAlpha(ColorUtil.getFillColor(), nightMode ? 0.35f : 1.0f));

        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        paint.setColor(color);

        paint.setColor(ColorUtil.getAccentColor(0.1f));

        canvas.drawRect(bounds.left, bounds.top, p, bounds.bottom, paint);

        paint.setXfermode(null);
        // The transfer mode and style are reset so that later draws with the shared paint are
        // unaffected.
        paint.setStyle(style);
        canvas.restoreToCount(saved);
    }

    private void drawText(Canvas canvas) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        // Subtracting metrics.top, which is negative, moves the baseline so the font's full height
        // is centred within bounds.
        float yPos = bounds.top + (bounds.bottom - bounds.top) / 2 - (metrics.bottom - metrics.top) / 2 - metrics.top;
        // When the "using" icon is shown, the text moves right by half of the icon width plus the
        // spacing. textX is kept for the second pass.
        float xPos = textX = (text.equals(APP.getString(R.string.skin_list_useing)) ? bounds.centerX() + (icon.getWidth() + ICON_SPACING) / 2 : bounds.centerX());
        canvas.drawText(text, xPos, yPos, textPaint);

        int color = textPaint.getColor();

        // The second pass redraws the same text in white, clipped to the filled part of the bar.
        // Text over the bar therefore reads white while the rest keeps its color.
        if (state == STATUS_DOWNLOAD_NOW || state == 4 || progress == 0 || TextUtils.isEmpty(text)
                || state == 6 || state == 7 || state == 0) return;

        int p = (int) (bounds.left + bounds.width() * progress);

        canvas.save();
        canvas.clipRect(bounds.left, bounds.top, p, bounds.bottom);

        textPaint.setColor(Color.WHITE);
        canvas.drawText(text, textX, yPos, textPaint);

        // textPaint is shared across frames, so its original color is restored.
        textPaint.setColor(color);
        canvas.restore();

    }

    public String getStatusText() {
        return text;
    }

    public void setState(int state, double progress, String name, final boolean isUse) {
        using = isUse;

        Context context = getContext();
        Resources r = context.getResources();

        // For state 1 the name is stored and then read back under key 1, so the name itself
        // becomes the label.
        if (state == 1 || state == 2 || state == 4) {
            labels.put(1, name);
            text = labels.get(state);
        } else {
            switch (state) {
                case 5:
                    text = labels.get(state);
                    break;
                case 6:
                    labels.put(1, name);
                    text = labels.get(state);
                    break;
                case 7:
                    text = labels.get(state);
                    break;
                default:
                    text = labels.get(STATUS_DOWNLOAD_NOW);
                    break;
            }
        }

        // When isUse is true and progress is exactly 0 or 1, the "using" string replaces the
        // label. This brings in the icon, and in state 4 also the filled pill.
        if (using) {
            if (progress == 0 || progress == 1)
                text = r.getString(R.string.skin_list_useing);
        }

        this.state = state;
        this.progress = progress;

        setGravity(Gravity.CENTER);
        setPadding(1, 1, 1, 1);

        // SparseArray returns null for a missing key, and TextUtils.isEmpty treats null as empty,
        // so no redraw is requested then.
        if (!TextUtils.isEmpty(text))
            invalidate();
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        postInvalidate();
    }
}
