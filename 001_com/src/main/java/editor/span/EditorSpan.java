/*
 * Base for editor spans that replace their text with a fixed-size block drawn across the line,
 * centered horizontally, with a close bitmap in the top-right corner and a tint while selected.
 * getSize reports the full available width and widens the line's font metrics to fit the block
 * height plus padding. draw positions the block, records its bounds, calls the subclass's
 * drawSpan, then overlays the close bitmap and selection tint. The bounds from the last draw are
 * what hitCloseButton and tryClose test against, and the listener is told about selection changes
 * and close taps.
 */
package editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.ReplacementSpan;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotEditorUtil;

/**
 * 编辑器Span基类，该类扩展ReplacementSpan
 */
public abstract class EditorSpan extends ReplacementSpan {
    /** 关闭按钮到右边的距离 */
    public abstract int getMarginRight();

    /** 关闭按钮到顶部的距离 */
    public abstract int getMarginLeft();
    /** 上下空出的间距，防止粘连 */
    private final static int verticalPadding2 = Util.dipToPixel2(6);
    /** descent 减小4，防止与底部 baseline 粘连 */
    private final static int descentOffset = Util.dipToPixel2(4);

    /**
     * 两侧间隔宽度
     */
    protected final static int horizontalMargin = Util.dipToPixel2(20);

    /** 供子类使用的间距 */
    protected final static int smallGap = Util.dipToPixel2(3);

    /** 供子类使用的间距 */
    protected final static int innerPadding = Util.dipToPixel2(5);

    /**
     * Receives onStateChanged and onClose; while it is null, close hits are never reported.
     */
    protected InteractiveSpanListener listener;

    private boolean selected;

    /** getSize中保存的画笔字体度量 */
    private Paint.FontMetricsInt fontMetrics;

    /**
     * Horizontal shift that centers the block inside spanWidth, set by computeOffset.
     */
    private int offsetX;

    /**
     * span占用的宽度：屏幕可用宽度减去两侧间隔
     */
    public int spanWidth = EmotEditorUtil.getScreenSpan() - horizontalMargin * 2 - 1;

    /**
     * Block rectangle in canvas coordinates, refreshed on each draw; hit tests use these values,
     * so they are only meaningful after a draw.
     */
    protected Rect bounds;

    private Paint selectedPaint;

    /**关闭按钮*/
    private Bitmap closeBitmap;

    public EditorSpan() {
        // The spanWidth initializer has already run, but computeOffset calls the subclass's
        // getSpanWidth before the subclass constructor body has run; computeOffset is public so it
        // can be called again once that width is known.
        computeOffset();
        bounds = new Rect();
        selectedPaint = new Paint();
        selectedPaint.setColor(APP.getResources().getColor(R.color.color_264a90e2));

        closeBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.zyeditor_span_close);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void computeOffset() {
        // With spanWidth 1000 and a block width of 600, offsetX is 200. A block as wide as or
        // wider than spanWidth is drawn from the left edge.
        if (spanWidth > getSpanWidth()) {
            offsetX = (spanWidth - getSpanWidth()) / 2;
        } else {
            offsetX = 0;
        }
    }

    public void setListener(InteractiveSpanListener listener) {
        this.listener = listener;
    }

    public void setSelected(boolean selected) {
        // The listener is notified only on an actual change, so repeated calls with the same value
        // are silent.
        if (this.selected != selected) {
            this.selected = selected;
            if (this.listener != null) {
                listener.onStateChanged(this);
            }
        }
    }

    /**
     * @param x 手指点击的X坐标
     * @param y 手指点击的Y坐标
     * @return 是否点击到关闭按钮上
     */
    private boolean isInsideReload(int x, int y) {
        // The hit area reaches from the block's right edge leftward past the bitmap by twice
        // getMarginRight, and from the block top down past the bitmap by twice getMarginLeft, a
        // little larger than where draw puts the bitmap.
        return closeBitmap != null && x > bounds.right - getMarginRight() * 2 - closeBitmap.getWidth()
            && x < bounds.right
            && y > bounds.top
            && y < bounds.top + getMarginLeft() * 2 + closeBitmap.getHeight();
    }

    /**
     * 是否点击到关闭按钮上
     */
    public boolean hitCloseButton(int x, int y) {
        return listener != null && isInsideReload(x, y);
    }

    /**
     * Unlike hitCloseButton, this also calls onClose when the point hits.
     */
    public boolean tryClose(int x, int y) {
        boolean hit = false;
        // 点击关闭按钮
        if (listener != null && isInsideReload(x, y)) {
            hit = true;
            listener.onClose(this);
        }
        return hit;
    }

    /**
     * Returns the width of the span.
     *
     * @param paint   the work paint
     * @param text    the entire text
     * @param start   the start of the text
     * @param end     the end of the text
     * @param fm      the fontmetrics
     * @return the width of the span
     */
    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, @Nullable Paint.FontMetricsInt fm) {
        // save paint metrics
        fontMetrics = paint.getFontMetricsInt();
        if (fm != null) {
            int ascent = getSpanHeight() / 2 + verticalPadding2;
            int descent = getSpanHeight() / 2 + verticalPadding2 - descentOffset;
            fm.top = fm.ascent = -ascent;
            fm.bottom = descent;
            fm.descent = descent;
        }
        // Always claims the full span width, whatever the block width, so the block sits on a line
        // of its own width.
        return spanWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        // move y
        int dy = y;
        // move dy (requires stored version of the font metrics)
        if (fontMetrics == null) {
            fontMetrics = paint.getFontMetricsInt();
        }
        // Puts the block's bottom on the stored descent below the baseline, then clamps so it
        // never starts above the line top.
        dy = dy + fontMetrics.descent - getSpanHeight();
        if (dy < top) {
            dy = top;
        }

        // move dy down by padding
        dy += verticalPadding2;

        // Translation makes drawSpan, the close bitmap and the tint draw in block-local
        // coordinates with (0,0) at the block's top-left; restore undoes it for the rest of the
        // text.
        canvas.save();
        canvas.translate(x + offsetX, dy);

        bounds.left = (int) (x + offsetX);
        bounds.top = dy;
        bounds.right = bounds.left + getSpanWidth();
        bounds.bottom = bounds.top + getSpanHeight();

        // The subclass content is drawn first, so the close bitmap and selection tint appear over
        // it.
        drawSpan(canvas, text, start, end, x, top, y, bottom, paint);

        if (closeBitmap != null && !closeBitmap.isRecycled()) {
            canvas.drawBitmap(closeBitmap, getSpanWidth() - getMarginRight() - closeBitmap.getWidth(), getMarginLeft(), paint);
        }
        if (selected) {
            // The tint covers the whole block, close bitmap included.
            canvas.drawRect(0, 0, getSpanWidth(), getSpanHeight(), selectedPaint);
        }
        canvas.restore();
    }
    /**
     * 主体高度
     */
    public abstract int getSpanHeight();

    /**
     * 主体宽度
     */
    public abstract int getSpanWidth();

    /**
     * 具体内容的绘画
     */
    public abstract void drawSpan(@NonNull Canvas canvas, CharSequence text,
                                     @IntRange(from = 0) int start,
                                     @IntRange(from = 0) int end, float x, int top,
                                     int y, int bottom, @NonNull Paint paint);


    public interface InteractiveSpanListener {
        public void onStateChanged(EditorSpan span);

        public void onClose(EditorSpan image);
    }
}
