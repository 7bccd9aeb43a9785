/*
 * Draws a pill-shaped download button over a TextView: a rounded outline, a left-to-right progress
 * fill, a centred label and, when the label is the "in use" text, a check icon to its left.
 * setDownload picks the label and stroke colour from the state code and stores state and progress.
 * draw then runs applyTextColor, drawProgress, drawOutline, drawText and drawUsingIcon in that
 * order, with a translucent overlay while pressed. applyTextColor sets clipBounds for the later
 * steps, drawOutline sets rect, and drawText sets textCenterX, which drawUsingIcon reads;
 * setDownload must run before the first draw, since those steps call text.equals.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class UIDownloadRoundTextView extends TextView {

    public static final int STATE_DOWNLOAD = 10000;
    /**
     * Converted from dp once, when the class loads, using the application context: a 1dp stroke
     * and an 8dp gap between the icon and the text.
     */
    private static int strokeWidthPx = Util.dipToPixel(APP.getAppContext(), 1);
    private static int iconPaddingPx = Util.dipToPixel(APP.getAppContext(), 8);
    private TextPaint textPaint;
    private Paint strokePaint;
    private String text;
    private int state;
    /**
     * Treated as a fraction of the width to fill; 0 shows no fill.
     */
    private double progress;
    private int strokeColor;
    private boolean pressed;
    private boolean using;
    /**
     * Label for each state code; setDownload reads from it, and setStateText can override any
     * entry.
     */
    private SparseArray<String> stateTexts;
    private RectF rect = new RectF();
    private Rect bounds = new Rect();
    private Bitmap usingIcon;
    private Rect clipBounds;
    private float textCenterX;

    public UIDownloadRoundTextView(Context context) {
        super(context);
        initPaints();
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        //使用软件绘制层
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidthPx);
        rect = new RectF();
        bounds = new Rect();
        // Its width shifts the label in drawText and places the icon in drawUsingIcon.
        usingIcon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.using);
        Context context = getContext();
        stateTexts = new SparseArray<String>();
        stateTexts.put(4, context.getString(R.string.skin_list_use));
        stateTexts.put(2, context.getString(R.string.theme_list_resume));
        stateTexts.put(1, context.getString(R.string.skin_list_pause));
        stateTexts.put(6, context.getString(R.string.plugin_installed));
        stateTexts.put(7, context.getString(R.string.plugin_Update));
        stateTexts.put(5, context.getString(R.string.plugin_install));
        stateTexts.put(STATE_DOWNLOAD, context.getString(R.string.skin_download_now));
    }

    public void setStateText(int state, String text) {
        stateTexts.put(state, text);
    }

    /**
     * The state code selects the label from stateTexts, and unknown codes fall back to the
     * STATE_DOWNLOAD label.
     */
    public void setDownload(int state, double progress, String cacheKey, boolean using) {
        this.using = using;
        Context context = getContext();
        Resources resources = context.getResources();
        strokeColor = resources.getColor(R.color.color_theme_download_state);
        switch (state) {
            case 6:
                strokeColor = resources.getColor(R.color.color_theme_download_state);
            case 1:
            case 2:
            case 4:
                stateTexts.put(1, cacheKey);
            case 5:
            case 7:
                text = stateTexts.get(state);
                break;
            default:
                text = stateTexts.get(STATE_DOWNLOAD);
                strokeColor = resources.getColor(R.color.color_theme_download_state);
                break;
        }
        // For example, using=true with progress 0.5 keeps the state label, while progress 0 or 1
        // shows the "in use" text.
        if (using && (progress == 0 || progress == 1)) {
            text = context.getString(R.string.skin_list_useing);
            strokeColor = resources.getColor(R.color.color_theme_download_state);
        }
        this.state = state;
        this.progress = progress;
        setGravity(Gravity.CENTER);
        setPadding(1, 1, 1, 1);
        if (!TextUtils.isEmpty(text)) invalidate();
    }

    public void setStokeColor(int color) {
        strokeColor = color;
    }

    @Override
    public void draw(Canvas canvas) {
        // The base TextView draws first, and every step below paints over it.
        super.draw(canvas);
        applyTextColor(canvas);
        //先绘制进度颜色, 避免文字被遮挡
        drawProgress(canvas);
        drawOutline(canvas);
        drawText(canvas);
        drawUsingIcon(canvas);
        // No pressed overlay on the "in use" label; the overlay fills rect, the outline bounds set
        // by drawOutline.
        if (pressed && !text.equals(APP.getString(R.string.skin_list_useing))) {
            strokePaint.setARGB(0x1e, 0, 0, 0);//半透黑色
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, strokePaint);
        }
    }

    private void applyTextColor(Canvas canvas) {
        TextPaint panit = getPaint();
        // Saves the canvas clip bounds for every later draw step.
        clipBounds = canvas.getClipBounds();
        textPaint.setTextSize(panit.getTextSize());
        strokePaint.setColor(strokeColor);
        // Only the "in use" label in state 4 gets a filled pill with white text; otherwise the
        // outline and the text both use strokeColor.
        if (text.equals(APP.getString(R.string.skin_list_useing)) && state == 4) {
            strokePaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            setTextColor(Color.WHITE);
        } else {
            strokePaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(strokeColor);
            setTextColor(strokeColor);
        }
    }

    private void drawOutline(Canvas canvas) {
        canvas.save();
        // Insets the outline so the stroke stays within the clip, and a corner radius of half the
        // height gives round ends. For example, a clip of 0,0,200,60 with a 2px stroke gives
        // 1,1,198,58.
        rect.set(clipBounds.left + strokeWidthPx / 2, clipBounds.top + strokeWidthPx / 2, clipBounds.right - strokeWidthPx, clipBounds.bottom - strokeWidthPx);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, strokePaint);
        canvas.restore();
    }

    private void drawUsingIcon(Canvas canvas) {
        if (text.equals(APP.getString(R.string.skin_list_useing))) {
            // The icon's right edge sits half the text width plus iconPaddingPx to the left of
            // textCenterX, and the icon is centred vertically on the clip.
            float iconLeft = textCenterX - (textPaint.measureText(text) / 2 + iconPaddingPx) - usingIcon.getWidth();
            canvas.drawBitmap(usingIcon, iconLeft, clipBounds.centerY() - usingIcon.getHeight() / 2, strokePaint);//已使用样式 显示勾标
        }
    }

    private void drawProgress(Canvas canvas) {
        Paint.Style style = strokePaint.getStyle();
        // No fill for STATE_DOWNLOAD or for states 0, 4, 6 and 7, and none when progress is 0 or
        // there is no label.
        if (state != STATE_DOWNLOAD && state != 4 && progress != 0 && !TextUtils.isEmpty(text) && state != 6 && state != 7 && state != 0) {
            // For example, a clip with left 0 and width 200 at progress 0.25 gives progressRight
            // 50.
            int progressRight = (int) (clipBounds.left + clipBounds.width() * progress);//获取进度剪切矩形
            // Offscreen layer: the pill is drawn first, then the progress rectangle in SRC_IN mode
            // keeps only the part inside the pill, so the fill has rounded ends.
            int state = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(APP.getResources().getColor(R.color.color_dark_text_primary));
            canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, strokePaint); // 绘制destIn
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            strokePaint.setColor(strokeColor);
            canvas.drawRect(clipBounds.left, clipBounds.top, progressRight, clipBounds.bottom, strokePaint);// 绘制srcIn
            // The transfer mode and style are reset so later steps draw normally with the shared
            // paint.
            strokePaint.setXfermode(null);
            strokePaint.setStyle(style);
            canvas.restoreToCount(state);
        }
    }

    private void drawText(Canvas canvas) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The baseline centres the font box vertically. For example, top 0, bottom 60 and metrics
        // top -20, bottom 5 give 30 - 12.5 + 20 = 37.5.
        float y = clipBounds.top + (clipBounds.bottom - clipBounds.top) / 2 - (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.top;
        // The "in use" label shifts right by half the icon width plus the gap, so the icon and the
        // text are centred together.
        textCenterX = text.equals(APP.getString(R.string.skin_list_useing)) ? clipBounds.centerX() + (usingIcon.getWidth() + iconPaddingPx) / 2 : clipBounds.centerX();
        canvas.drawText(text, textCenterX, y, textPaint);//绘制文字
        int color = textPaint.getColor();
        // Same condition as drawProgress: the label is drawn again in white, clipped to the filled
        // part, so the text over the fill shows white.
        if (state != STATE_DOWNLOAD && state != 4 && progress != 0 && !TextUtils.isEmpty(text) && state != 6 && state != 7 && state != 0) {

            int progressRight = (int) (clipBounds.left + clipBounds.width() * progress);//获取进度剪切矩形

            canvas.save();
            canvas.clipRect(clipBounds.left, clipBounds.top, progressRight, clipBounds.bottom);//裁剪绘制
            textPaint.setColor(Color.WHITE);//更换颜色
            canvas.drawText(text, textCenterX, y, textPaint);//绘制文字
            textPaint.setColor(color);//重置颜色
            canvas.restore();
        }
    }

    @Override
    public void setPressed(boolean isPressed) {
        super.setPressed(isPressed);
        // Cached for the overlay in draw; postInvalidate redraws the view so the overlay appears
        // and clears with the touch.
        pressed = isPressed;
        postInvalidate();
    }
}
