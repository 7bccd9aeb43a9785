/*
 * Draws a bookshelf cover in layers: an optional background image framed around the content, then
 * the cover bitmap (or an accent fill with a default cover when none is set), then a wrapped and
 * shortened name, and last a corner badge when selected. initAttributes reads the styled
 * attributes and loads the badge, background and default cover. onMeasure derives contentRect by
 * insetting the view by the corner offsets and the background padding, and every drawing step
 * positions itself from that rectangle. setFont must be called before any name is drawn.
 * setPressed swaps a colour filter onto the cover paint, and getDrawBitmap crops the drawing cache
 * to the content area.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.BitmapUtil2;

/**
 * 书籍封面视图,绘制底图、封面、书名以及选择角标
 *
 */
public class SelectedView extends ImageView {

    /** 原始图片 **/
    private Bitmap srcBitmap;
    /** 绘制原始图片的矩形 **/
    private Rect srcRect;
    /** 底内容的原始图片 **/
    private Bitmap bgBitmap;
    /** 绘制底内容原始图片的矩形 **/
    private Rect bgSrcRect;
    /** 绘制底图的矩形 **/
    private Rect bgDrawRect;
    /** 绘制图片的矩形 **/
    private Rect contentRect;
    /** 选择标志 **/
    private Bitmap cornerBitmap;
    /** 选择标志原始矩形区间 **/
    private Rect cornerRect;
    /** 是否已选择 **/
    private boolean selected;
    /** 画笔 **/
    private Paint paint;
    /** 按下时的颜色过滤器 **/
    private ColorMatrixColorFilter grayFilter;
    /** 底图的外扩边距,有底图时生效 **/
    private int bgPadding;
    /** 是否绘制底内容 **/
    private boolean drawDefaultBg;
    /** 由于四个角都有底内容,在原来高度和宽度上增加的量 **/
    private int cornerOffsetX;
    /**
     * Each corner offset is a quarter of the badge bitmap's size, and stays 0 when showBg is
     * false.
     */
    private int cornerOffsetY;
    /** 选择标志的显示位置 **/
    private int selectedGravity;

    /** 默认封面 **/
    private Bitmap defaultCover;

    /** 文件名相关 **/
    private int namePadding;
    private String name;
    private int nameTextSize;
    /**
     * Baseline y of the first name line: one font line height plus twice cornerOffsetY, plus any
     * setNameTopPadding amount.
     */
    private int nameHeight;
    private int nameMaxWidth;
    private TextPaint namePaint;

    public SelectedView(Context context) {
        this(context, null);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public SelectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    @SuppressLint("RtlHardcoded")
    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        drawDefaultBg = false;
        int corner = 0;
        int bg = 0;
        boolean showBg = false;
        try {
            TypedArray typeArray = context.obtainStyledAttributes(attrs,
                    R.styleable.selectView, defStyle, 0);
            // 属性下标: 2 角标, 0 底图, 1 是否显示底图偏移
            corner = typeArray.getResourceId(2, 0);
            bg = typeArray.getResourceId(0, 0);
            // When the attribute is absent, showBg defaults to true, so the corner offsets are
            // applied.
            showBg = typeArray.getBoolean(1,
                    true);
            typeArray.recycle();
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // The corner attribute only acts as a switch; the badge bitmap always comes from the fixed
        // bookshelf_edit_unselected drawable, whatever resource id is given.
        if (corner != 0) {
            BitmapDrawable cornerB = (BitmapDrawable) ThemeManager.getInstance()
                    .getDrawable(R.drawable.bookshelf_edit_unselected);
            cornerBitmap = cornerB.getBitmap();
        }
        if (bg != 0) {
            bgBitmap = VolleyLoader.getInstance().get(getContext(), bg);
        }
        // The background frame is enabled by the presence of the badge, not of the background
        // bitmap; draw still skips it while bgBitmap is null or recycled.
        if (cornerBitmap != null) {
            drawDefaultBg = true;
        }
        cornerRect = new Rect(0, 0,
                cornerBitmap == null ? 0 : cornerBitmap.getWidth(),
                cornerBitmap == null ? 0 : cornerBitmap.getHeight());
        selectedGravity = Gravity.RIGHT | Gravity.BOTTOM;
        if (showBg) {
            // Example: a 48x48 badge gives offsets of 12px, letting the badge overhang the cover
            // by that much.
            cornerOffsetX = cornerRect.width() >> 2;
            cornerOffsetY = cornerRect.height() >> 2;
        }

        defaultCover = VolleyLoader.getInstance().get(context,
                R.drawable.cover_default_new);

        initGrayFilter();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // bgPadding becomes 5 only when a usable background exists; otherwise it stays 0 and the
        // content fills the view minus the corner offsets.
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgPadding = 5;
            bgSrcRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
        }
        int wOffset = cornerOffsetX + bgPadding;
        int hOffset = cornerOffsetY + bgPadding;
        // Example: a 200x280 view with offsets of 12 and padding of 5 gives contentRect (17, 17,
        // 183, 263).
        contentRect = new Rect(wOffset, hOffset,
                MeasureSpec.getSize(widthMeasureSpec) - wOffset,
                MeasureSpec.getSize(heightMeasureSpec) - hOffset);
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            // The background rectangle is contentRect grown by bgPadding on every side, framing
            // the cover.
            bgDrawRect = new Rect(contentRect.left - bgPadding, contentRect.top
                    - bgPadding, contentRect.right + bgPadding,
                    contentRect.bottom + bgPadding);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The filter is set on the shared paint, so it tints the cover bitmap, or the accent fill
        // when there is no cover.
        if (pressed) {
            paint.setColorFilter(grayFilter);
        } else {
            paint.setColorFilter(null);
        }
        postInvalidate();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        // Overrides the whole draw without calling super, so the ImageView's own drawable and
        // background are not painted; only these layers appear, in this order.
        if (!BitmapUtil2.isRecycled(bgBitmap) && drawDefaultBg) {
            canvas.drawBitmap(bgBitmap, bgSrcRect, bgDrawRect, null);
        }

        if (!BitmapUtil2.isRecycled(srcBitmap)) {
            canvas.drawBitmap(srcBitmap, srcRect, contentRect, paint);
        } else {
            // Fallback when no usable cover bitmap is set: an accent-coloured rectangle, with the
            // default cover bitmap scaled over it if it loaded.
            paint.setColor(getResources().getColor(R.color.color_common_accent));
            canvas.drawRect(contentRect, paint);
            if (defaultCover != null) {
                canvas.drawBitmap(defaultCover, null, contentRect, null);
            }
        }

        drawName(canvas);

        drawCorner(canvas);
    }

    public void disableDrawDefaultBG() {
        drawDefaultBg = false;
    }

    public void enableDrawDefaultBG() {
        drawDefaultBg = true;
    }

    /**
     * 设置原始的图片
     *
     * @param bitmap
     */
    public void setSrcBitmap(Bitmap bitmap) {
        // A fresh paint drops any pressed colour filter and fill colour left from earlier draws.
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        srcBitmap = bitmap;
        if (!BitmapUtil2.isRecycled(srcBitmap)) {
            // srcRect is only replaced for a usable bitmap; draw ignores it otherwise and takes
            // the fallback path.
            srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        }
        postInvalidate();
    }

    public void setFont(String name, int color) {
        this.name = name;
        // An empty name is still stored, which makes drawName skip drawing.
        if (TextUtils.isEmpty(this.name)) {
            return;
        }

        nameTextSize = BookCoverDrawable.titleTextSize;
        namePadding = BookCoverDrawable.smallBoxSize;

        namePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        namePaint.setColor(color == 0 ? getResources().getColor(
                R.color.color_common_text_tertiary) : color);

        namePaint.setTextSize(nameTextSize);

        Paint.FontMetricsInt metrics = namePaint.getFontMetricsInt();
        // Example: font top -30 and bottom 8 give 38, and with cornerOffsetY 12 the first baseline
        // is at 62.
        nameHeight = (metrics.bottom - metrics.top) + (cornerOffsetY << 1);
    }

    public void setNameTopPadding(int padding) {
        // Adds to the current value, so repeated calls accumulate until setFont recomputes
        // nameHeight.
        nameHeight += padding;
    }

    /**
     * 设置选择标志的显示位置
     *
     * @param gravity
     */
    public void setSelectedGravity(int gravity) {
        // drawCorner handles RIGHT|TOP and LEFT|TOP; any other value places the badge at the
        // bottom right.
        selectedGravity = gravity;
    }

    /**
     * 修改是否已选择的状态
     *
     * @param selected
     */
    public void changeSelectedStatus(boolean selected) {
        // Only stores the flag; the badge appears or disappears on the next redraw.
        this.selected = selected;
    }

    /**
     * 获取内容区域的bitmap
     *
     * @return
     */
    public Bitmap getDrawBitmap() {
        // Clears selection and the pressed filter so the captured image has no badge and no grey
        // tint.
        selected = false;
        setPressed(false);
        invalidate();

        setDrawingCacheEnabled(true);
        Bitmap bitmap = getDrawingCache();
        Bitmap drawbitmap = null;

        // Crops symmetrically by contentRect.left and contentRect.top on each side; for a 200x280
        // view with 17px insets this gives a 166x246 bitmap starting at (17, 17).
        drawbitmap = Bitmap.createBitmap(bitmap, contentRect.left,
                contentRect.top, bitmap.getWidth() - (contentRect.left << 1),
                bitmap.getHeight() - (contentRect.top << 1));
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        setDrawingCacheEnabled(false);
        return drawbitmap;
    }

    /**
     * 初始化按下时的滤镜
     */
    private final void initGrayFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] { 0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0,
                0.8f, 0, 0.7f, 0, 0, 0, 1, 0 });

        grayFilter = new ColorMatrixColorFilter(cm);
    }

    /**
     * 画角标
     *
     * @param canvas
     */
    @SuppressLint("RtlHardcoded")
    private void drawCorner(Canvas canvas) {
        // The badge is drawn only while selected is true.
        if (!selected)
            return;
        if (!BitmapUtil2.isRecycled(cornerBitmap)) {
            int left = 0;
            int top = 0;

            // Example: contentRect.right 183, badge width 48 and offset 12 give left 147, so the
            // badge sticks out 12px past the cover's right edge.
            int rightVal = contentRect.right - cornerRect.right + cornerOffsetX;
            int bottomVal = contentRect.bottom - cornerRect.bottom
                    + cornerOffsetY;

            switch (selectedGravity) {
                case Gravity.RIGHT | Gravity.TOP:
                    left = rightVal;
                    top = contentRect.top - cornerOffsetY;
                    break;
                case Gravity.LEFT | Gravity.TOP:
                    left = contentRect.left - cornerOffsetX;
                    top = contentRect.top - cornerOffsetY;
                    break;
                default:
                    left = rightVal;
                    top = bottomVal;
                    break;
            }
            canvas.drawBitmap(cornerBitmap, left, top, null);
        }
    }

    private void drawName(Canvas canvas) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // Usable line width is the content width minus 5/3 of the box size taken from
        // BookCoverDrawable.
        nameMaxWidth = contentRect.width() - (namePadding * 5 / 3);
        StringBuilder nameStr = new StringBuilder(name);

        int end = nameStr.length();
        float[] widths = new float[end];

        // Per-character widths let the loop below measure each line one character at a time.
        namePaint.getTextWidths(name, widths);
        Paint.FontMetricsInt metrics = namePaint.getFontMetricsInt();

        int lineHeight = metrics.bottom - metrics.top;

        int x = namePadding + contentRect.left;
        int y = nameHeight;
        float lineWidth = 0;
        int brk = -1;
        int start = 0;
        // Lines are drawn only while the baseline stays above this limit, which keeps two line
        // heights plus nameHeight clear at the bottom of the content.
        int bottom = contentRect.bottom - nameHeight - (lineHeight << 1);
        // Adds character widths until a line overflows, then either wraps to a new line or, when
        // no further line fits, ends the text with dots.
        for (int i = 0; i < widths.length; ++i) {
            if (y >= bottom)
                break;
            char word = nameStr.charAt(i);

            lineWidth += widths[i];
            if (lineWidth > nameMaxWidth) {
                // 换行
                int top = y + lineHeight;
                if (top > bottom) {
                    // 放不下了

                    float remWidth = lineWidth - nameMaxWidth;
                    // If the overflow is more than half of this character's width, the dots start
                    // one character earlier so the line still fits.
                    if (remWidth > widths[i] / 2) {
                        // 检查多余的宽度是否超过当前字符宽度的一半
                        --i;
                    }

                    // Two dots are written at positions i and i+1, appending one if the name ends
                    // there, and the text is drawn up to and including them.
                    end = i + 1;
                    nameStr.setCharAt(i, '.');

                    // 检查是否要补.到末尾
                    if (end < nameStr.length()) {
                        nameStr.setCharAt(end, '.');
                    } else {
                        nameStr.append('.');
                    }
                    ++end;
                    canvas.drawText(nameStr, start, end, x, y, namePaint);
                    start = end;
                } else {
                    // A line breaks before the current character when that character is a space or
                    // no break point is known; otherwise it breaks just after the last space.
                    if (word == ' ' || brk < 0) {
                        canvas.drawText(nameStr, start, i, x, y, namePaint);
                        start = i;
                    } else if (brk > start) {
                        canvas.drawText(nameStr, start, brk, x, y, namePaint);
                        start = brk;
                    } else {
                        word = nameStr.charAt(start);
                    }
                }
                // 从新行的起始字符重新计算
                i = start - 1;
                // Setting i to start - 1 makes the loop restart measuring from the first character
                // of the new line at the next baseline.
                y = top;
                brk = -1;
                lineWidth = 0;
            }

            // brk marks the position after a space; characters above 255, such as CJK text, clear
            // it so those lines break at the overflowing character instead.
            if (word == ' ') {
                brk = i + 1;
            } else if (word > 255) {
                brk = -1;
            }
        }

        // Draws the remaining text when the loop ended without filling the line and the baseline
        // is still above the limit.
        if (start < end && y < bottom) {
            canvas.drawText(nameStr, start, end, x, y, namePaint);
        }
    }
}
