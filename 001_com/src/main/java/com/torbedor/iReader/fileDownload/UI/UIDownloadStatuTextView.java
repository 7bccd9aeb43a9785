/*
 * Draws a rectangular download button on a TextView. setDownload maps a state code to a label from
 * stateTexts and to a stroke colour, sets both as the view's own text and colour, and stores state
 * and progress for draw. draw adds a rectangle outline, a left-to-right filled progress area with
 * the label drawn again in white inside it, and a translucent overlay while pressed. Whenever
 * using is true, the "in use" label and the secondary colour replace the state's own label and
 * colour.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

public class UIDownloadStatuTextView extends TextView {

    public static final int STATE_DOWNLOAD = 10000;
    private TextPaint textPaint;
    private Paint strokePaint;
    private String text;
    private int state;
    private double progress;
    private int strokeColor;
    private boolean pressed;
    private boolean using;
    private SparseArray<String> stateTexts;

    public UIDownloadStatuTextView(Context context) {
        super(context);
        initPaints();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A fixed 3px width, not converted from dp.
        strokePaint.setStrokeWidth(3);

        Context context = getContext();
        stateTexts = new SparseArray<String>();
        stateTexts.put(4, context.getString(R.string.skin_list_use));
        stateTexts.put(2, context.getString(R.string.skin_list_resume));
        stateTexts.put(1, context.getString(R.string.skin_list_pause));
        stateTexts.put(6, context.getString(R.string.plugin_installed));
        stateTexts.put(7, context.getString(R.string.plugin_Update));// 升级
        stateTexts.put(5, context.getString(R.string.plugin_install));
        stateTexts.put(STATE_DOWNLOAD, context.getString(R.string.skin_list_free_download));//免费下载
    }

    public void setStateText(int state, String text) {
        stateTexts.put(state, text);
    }

    /**
     * Codes 1, 2, 4, 5, 6 and 7 take their own label, and code 6 also switches to the secondary
     * colour. Any other code uses the STATE_DOWNLOAD label in the accent colour.
     */
    public void setDownload(int state, double progress, boolean using) {
        this.using = using;
        Context context = getContext();
        Resources resources = context.getResources();
        strokeColor = resources.getColor(R.color.colorOther4);
        switch (state) {
            case 6:
                strokeColor = resources.getColor(R.color.color_common_text_secondary);
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
                text = stateTexts.get(state);
                break;
            default:
                text = stateTexts.get(STATE_DOWNLOAD);
                strokeColor = resources.getColor(R.color.color_common_accent);
                break;
        }
        // Here using replaces the label whatever the progress value.
        if (using) {
            text = context.getString(R.string.skin_list_useing);
            strokeColor = resources.getColor(R.color.color_common_text_secondary);
        }

        this.state = state;
        this.progress = progress;
        this.setGravity(Gravity.CENTER);
        setTextColor(strokeColor);
        // An empty or missing label leaves the earlier view text in place.
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
        invalidate();
    }

    public void setStokeColor(int color) {
        strokeColor = color;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        TextPaint panit = getPaint();
        // The outline and the fill cover the canvas clip bounds.
        Rect clipBounds = canvas.getClipBounds();

        textPaint.setTextSize(panit.getTextSize());
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.save();
        canvas.drawRect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom, strokePaint);
        canvas.restore();
        // No fill at zero progress, with no label, or for states 0, 4, 6 and 7.
        if (progress != 0 && !TextUtils.isEmpty(text) && state != 4 && state != 6 && state != 7 && state != 0) {
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.save();
            // For example, a clip with left 10 and width 100 at progress 0.4 gives progressRight
            // 50.
            int progressRight = (int) (clipBounds.left + clipBounds.width() * progress);
            canvas.clipRect(clipBounds.left, clipBounds.top, progressRight, clipBounds.bottom);
            // The fill uses strokeColor, and the clip keeps the white copy of the label inside the
            // filled part.
            canvas.drawRect(clipBounds.left, clipBounds.top, progressRight, clipBounds.bottom, strokePaint);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Baseline that centres the font box vertically within the clip.
            float y = clipBounds.top + (clipBounds.bottom - clipBounds.top) / 2 - (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.top;
            textPaint.setColor(Color.WHITE);
            canvas.drawText(text, clipBounds.centerX(), y, textPaint);
            canvas.restore();
        }
        // The overlay changes the paint colour, and draw restores it from strokeColor on the next
        // pass.
        if (pressed) {
            strokePaint.setARGB(0x1e, 0, 0, 0);//半透黑色
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom, strokePaint);
        }
    }

    @Override
    public void setPressed(boolean isPressed) {
        super.setPressed(isPressed);
        // Cached for the overlay in draw; postInvalidate redraws the view when the touch starts
        // and ends.
        pressed = isPressed;
        postInvalidate();
    }
}
