/*
 * Lays out a string into lines inside a drawable hosted by a View, and draws those lines over an
 * optional background drawable. Setters for text, padding, spacing, size, alignment, typeface and
 * line limits clear the layoutValid flag. The setBounds overloads rebuild the content rect (bounds
 * inset by padding) and, when the flag is clear, ensureLayout runs computeLayout, which needs a
 * callback View and non-empty text. layoutLines splits the text by measured per-character widths
 * into LineIndex records (start index, count, x, baseline), trims the last allowed line to make
 * room for "..." when ellipsizing, and stores the records and size in a TextLayout. draw renders
 * each record from the text's char array with one shared paint; setLayout, setLines and
 * applyLayout can also supply records from outside.
 */
package com.torbedor.iReader.ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制在View中的文本
 *
 */
public class TextLayoutDrawable extends ViewDrawable {
    /* 省略号的标记文字 */
    public static final String ELLIPSIS = "...";

    public static final String HEIGHT_SAMPLE = "i";

    public static final String MARK_TEXT = "阅";

    /**
     * Shared by every instance and refilled on each layout pass, so only the first 500 characters
     * of the text are ever laid out.
     */
    private static float charWidths[] = new float[500];

    /**
     * 背景Drawable
     */
    protected Drawable drawable;

    /**
     * The one paint used both to measure and to draw; setPaint copies into it rather than
     * replacing it.
     */
    protected Paint paint;

    /**
     * draw reads only this object, so its contents may come from computeLayout or be set from
     * outside.
     */
    private TextLayout layout;

    private int baselineY; // 第一行文字基线

    private int layoutMode = 2;

    private String text = "";

    private ColorStateList textColor;

    /**
     * Last color resolved from textColor for the view's state; comparing against it avoids
     * redundant redraws.
     */
    private int currentColor;

    /**
     * Measured lazily on the first ellipsized layout and reused afterwards; 0 means not yet
     * measured.
     */
    private float ellipsisWidth;

    private static int sInstanceCount;

    /**
     * Rebuilt only by the setBounds overloads and applyBounds, so a padding change reaches it only
     * with the next bounds call.
     */
    private Rect contentRect;

    /**
     * Holds the kept width of the ellipsized line; resetLayout does not clear it, and it is read
     * only to place the ellipsis.
     */
    private int lineOffset; // 省略号相对内容区左边的偏移量

    private int lastCharIndex; // 当前能显示的最后一个字的index

    private int paddingLeft;

    private int paddingTop;

    private int paddingRight;

    private int paddingBottom;

    /**
     * contentWidth and contentHeight are written by layoutLines, with height = text height +
     * bottom padding, and are zeroed for empty text.
     */
    private int contentWidth;

    private int contentHeight;

    /**
     * Font bottom minus font top, which is one line's height without spacing.
     */
    private int lineHeight;

    private int ascent; // fontMetrics.top的绝对值

    private int maxLines = Integer.MAX_VALUE;

    /**
     * Combined with the multiplier as (int)(extra * multiplier); the defaults give 1px between
     * lines.
     */
    private int lineSpacingExtra = 1;

    private float lineSpacingMultiplier = 1;

    private int maxHeight = Integer.MAX_VALUE;

    private Paint.FontMetricsInt fontMetrics;

    private boolean ellipsize = true;

    private int scrollOffset = 0;

    /**
     * 当前文字布局是否有效
     */
    private boolean layoutValid = false;

    /**
     * init runs after the superclass constructor, so the paint exists before any setter is used.
     */
    public TextLayoutDrawable(View view) {
        super(view);
        init();
    }

    /**
     * The null check keeps any paint that is already present.
     */
    private void init() {
        contentRect = new Rect();
        layout = new TextLayout();
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
    }

    /**
     * The background is sized to the whole bounds, and the content rect is set before ensureLayout
     * because layoutLines measures against it.
     */
    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
        contentRect.set(bounds.left + paddingLeft, bounds.top + paddingTop,
                bounds.right - paddingRight, bounds.bottom - paddingBottom);
        if (!layoutValid) {
            ensureLayout(bounds);
        }
    }

    /**
     * Same steps as the Rect overload; getBounds() hands ensureLayout the bounds the superclass
     * has just stored.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
        contentRect
                .set(left + paddingLeft, top + paddingTop, right - paddingRight,
                        bottom - paddingBottom);
        if (!layoutValid) {
            ensureLayout(getBounds());
        }
    }

    /**
     * Same as setBounds but without ensureLayout, so existing line records keep their absolute
     * coordinates until a later layout.
     */
    public void applyBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
        contentRect
                .set(left + paddingLeft, top + paddingTop, right - paddingRight,
                        bottom - paddingBottom);
    }

    /**
     * Example: layout height 51 with paddingTop 8 and paddingBottom 4 gives 63.
     */
    @Override
    public int getTotalHeight() {//文字实际高度+paddingTop + paddingBottom
        return layout.height + paddingTop + paddingBottom;
    }

    @Override
    public int getTotalWidth() {
        return layout.width + paddingLeft + paddingRight;
    }

    public int getLayoutWidth() {
        return layout.width;
    }

    public int getLayoutHeight() {
        return layout.height;
    }

    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * The shadow goes on the text paint only; glyph widths are unchanged, so the layout stays
     * valid.
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        paint.setShadowLayer(radius, dx, dy, color);
        invalidateSelf();
    }

    /**
     * @param id drawable的资源ID
     */
    public void setDrawableResource(int id) {
        // Needs the callback View's Resources; without one the call does nothing. The new
        // background gets bounds only at the next setBounds or applyBounds.
        View view = (View) getCallback();
        if (view == null) {
            return;
        }
        drawable = view.getResources().getDrawable(id);
        invalidateSelf();
    }

    /**
     * 设置背景
     */
    public void setDrawable(Drawable drawable) {
        // A null argument is ignored, so the background cannot be cleared here; a new drawable is
        // sized only at the next bounds call.
        if (drawable == null) {
            return;
        }
        this.drawable = drawable;
        invalidateSelf();
    }

    public Drawable getDrawable2() {
        return drawable;
    }

    /**
     * Null becomes "", and the layout is marked stale only when the content actually differs.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (this.text == null) {
            this.text = "";
        }
        if (!this.text.equals(text)) {
            this.text = text;
            layoutValid = false;
        }
    }

    /**
     * 使文字布局无效
     */
    public void invalidateLayout() {
        // The next setBounds or ensureLayout then recomputes the lines.
        layoutValid = false;
    }

    /**
     * 使文字布局有效
     */
    public void validateLayout() {
        // Sets the flag without computing, so ensureLayout and setBounds keep whatever lines the
        // layout holds.
        layoutValid = true;
    }

    public void setEllipsize(boolean ellipsize) {
        if (this.ellipsize == ellipsize) {
            return;
        }
        this.ellipsize = ellipsize;
        layoutValid = false;
    }

    public int getBaselineY() {
        return baselineY;
    }

    /**
     * Each padding setter returns early on an equal value so it does not force a relayout;
     * contentRect picks up the change only at the next bounds call.
     */
    public void setPaddingLeft(int paddingLeft) {
        if (this.paddingLeft == paddingLeft) {
            return;
        }
        this.paddingLeft = paddingLeft;
        layoutValid = false;
    }

    public void setPaddingRight(int paddingRight) {
        if (this.paddingRight == paddingRight) {
            return;
        }
        this.paddingRight = paddingRight;
        layoutValid = false;
    }

    public void setPaddingTop(int paddingTop) {
        if (this.paddingTop == paddingTop) {
            return;
        }
        this.paddingTop = paddingTop;
        layoutValid = false;
    }

    public void setPaddingBottom(int paddingBottom) {
        if (this.paddingBottom == paddingBottom) {
            return;
        }
        this.paddingBottom = paddingBottom;
        layoutValid = false;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * All four sides are replaced together with a single invalidation.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        if (this.paddingLeft == left && this.paddingTop == top && this.paddingRight == right
                && this.paddingBottom == bottom) {
            return;
        }
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        layoutValid = false;
    }

    public void setPaddingAll(int padding) {
        if (this.paddingLeft == padding && this.paddingTop == padding
                && this.paddingRight == padding && this.paddingBottom == padding) {
            return;
        }
        this.paddingLeft = padding;
        this.paddingTop = padding;
        this.paddingRight = padding;
        this.paddingBottom = padding;
        layoutValid = false;
    }

    /**
     * Example: extra 3 with multiplier 1.5 gives (int)4.5 = 4px between lines.
     */
    public void setLineSpacing(int extra, float multiplier) {
        if (this.lineSpacingExtra == extra && this.lineSpacingMultiplier == multiplier) {
            return;
        }
        this.lineSpacingExtra = extra;
        this.lineSpacingMultiplier = multiplier;
        layoutValid = false;
    }

    public void setLineSpacingExtra(int lineSpacingExtra) {
        if (this.lineSpacingExtra == lineSpacingExtra) {
            return;
        }
        this.lineSpacingExtra = lineSpacingExtra;
        layoutValid = false;
    }

    /**
     * Paint.set copies the argument's attributes, so later changes to the argument do not reach
     * this drawable.
     */
    @Override
    public void setPaint(Paint paint) {
        if (this.paint == paint) {
            return;
        }
        this.paint.set(paint);
        layoutValid = false;
    }

    /**
     * The count includes an ellipsized last line; 0 or below lays out no lines because the loop
     * breaks at its first check.
     */
    public void setMaxLines(int maxLines) {
        if (this.maxLines == maxLines) {
            return;
        }
        this.maxLines = maxLines;
        layoutValid = false;
    }

    public int getMaxLines() {
        return maxLines;
    }

    /** 设置总高度的最大值 */
    public void setMaxHeight(int maxHeight) {
        if (this.maxHeight == maxHeight) {
            return;
        }
        this.maxHeight = maxHeight;
        layoutValid = false;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Alignment changes each line's start x and where the ellipsis is placed, so the layout is
     * redone.
     */
    public void setTextAlign(Paint.Align align) {
        if (paint.getTextAlign() == align) {
            return;
        }
        paint.setTextAlign(align);
        layoutValid = false;
    }

    @Override
    public float getTextSize() {
        return paint.getTextSize();
    }

    /**
     * Converts through the View's display metrics, so without a callback View the call is ignored.
     * Example: 16sp at scaledDensity 2 becomes 32px. Only a change in the converted pixel size
     * relayouts.
     */
    @Override
    public void setTextSize(int unit, float size) {
        View view = (View) getCallback();
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        Resources res = (context == null) ? Resources.getSystem() : context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float realSize = TypedValue.applyDimension(unit, size, metrics);
        if (realSize != paint.getTextSize()) {
            paint.setTextSize(realSize);
            layoutValid = false;
        }
    }

    @Override
    public void setTextSizeSp(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSizePx(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 设置颜色值
     */
    public void setTextColor(@ColorInt int color) {
        // Wraps a single color in a stateless list so it follows the same updateColor path as a
        // state list.
        textColor = ColorStateList.valueOf(color);
        updateColor();
    }

    /**
     * 设置颜色列表
     */
    public void setTextColor(ColorStateList colors) {
        // Rejects null at once rather than failing later in updateColor.
        if (colors == null) {
            throw new NullPointerException();
        }
        textColor = colors;
        updateColor();
    }

    public int getTextStyle() {
        // Falls back to NORMAL when the paint has no typeface.
        Typeface type = paint.getTypeface();
        if (type != null) {
            return type.getStyle();
        } else {
            return Typeface.NORMAL;
        }
    }

    public void setTypeface(Typeface typeface) {
        // The comparison is by reference; the redraw follows because glyph shapes change.
        if (paint.getTypeface() == typeface) {
            return;
        }
        paint.setTypeface(typeface);
        layoutValid = false;
        invalidateSelf();
    }

    /**
     * 行数据
     */
    public List<LineIndex> getLines() {
        return layout.lines;
    }

    /**
     * Replaces only the line records and leaves width, height and ellipsis untouched; the caller's
     * list contents are copied.
     */
    public void setLines(List<LineIndex> lines) {
        layout.lines.clear();
        if (lines != null && lines.size() > 0) {
            layout.lines.addAll(lines);
        }
    }

    public void setLayout(TextLayout textLayout) {
        // A null or empty source clears the layout.
        layout.copyFrom(textLayout);
    }

    public void setLayoutSize(int width, int height) {
        layout.width = width;
        layout.height = height;
    }

    public int getLastCharIndex() {
        return lastCharIndex;
    }

    /**
     * 更新颜色
     */
    public void updateColor() {
        // Resolves the color from the View's current drawable state, with 0 as the fallback;
        // without a callback View nothing is applied. The paint color is set every time, but a
        // redraw is requested only on change.
        View view = (View) getCallback();
        if (view == null) {
            return;
        }
        ColorStateList colors = textColor;
        int color = colors.getColorForState(view.getDrawableState(), 0);
        boolean changed = false;
        if (color != currentColor) {
            currentColor = color;
            changed = true;
        }
        paint.setColor(currentColor);
        if (changed) {
            invalidateSelf();
        }
    }

    /**
     * Width of the whole string on one line, ignoring wrapping and the 500-character cap,
     * truncated to int.
     */
    public int measureTextWidth() {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return (int) paint.measureText(text);
    }

    /**
     * Same value as lineHeight, but read fresh from the paint, so it is valid before any layout.
     */
    public int getFontHeight() {
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        return fontMetricsInt.bottom - fontMetricsInt.top;
    }

    /**
     * The content checks use the rect without padding; the bounds checks below include padding.
     */
    public boolean isInContent(int x, int y) {
        return contentRect.contains(x, y);
    }

    public boolean containsRectInContent(int left, int top, int right, int bottom) {
        return contentRect.contains(left, top, right, bottom);
    }

    public boolean isInBounds(int x, int y) {
        return getBounds().contains(x, y);
    }

    public boolean containsRectInBounds(int left, int top, int right, int bottom) {
        return getBounds().contains(left, top, right, bottom);
    }

    /**
     * Returns the live rect, not a copy.
     */
    public Rect getContentRect() {
        return contentRect;
    }

    public String getText() {
        return text;
    }

    /**
     * Affects only the text paint, not the background.
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * Forwards the state to the background, then re-resolves the text color. updateColor reads the
     * View's drawable state, not stateSet.
     */
    @Override
    public boolean setState(int[] stateSet) {
        boolean ok = super.setState(stateSet);
        if (drawable != null) {
            drawable.setState(stateSet);
        }
        updateColor();
        return ok;
    }

    /**
     * Line records hold absolute coordinates, so any reported bounds change makes them stale.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        layoutValid = false;
    }

    @Override
    public void ensureLayout(Rect newBounds) {
        View view = (View) getCallback();

        if (view == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (!layoutValid) {
            computeLayout();
        }
    }

    /**
     * Font top is negative. Example: top -20 and bottom 5 give lineHeight 25 and ascent 20.
     */
    private void measureFontMetrics() {
        fontMetrics = paint.getFontMetricsInt();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        ascent = Math.abs(fontMetrics.top);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * lastCharIndex and lineOffset are not reset here.
     */
    public void resetLayout() {
        scrollOffset = 0;
        layout.clear();
    }

    /**
     * Empty text leaves the layout cleared and the flag still false. Font metrics are read first
     * because layoutLines uses ascent, lineHeight and fontMetrics.bottom.
     */
    public void computeLayout() {
        // 重置相关参数
        resetLayout();

        if (TextUtils.isEmpty(text)) {
            contentHeight = 0;
            contentWidth = 0;
            return;
        }

        measureFontMetrics();
        //针对不同Align类型计算起始坐标
        layoutLines();
        layoutValid = true;
    }

    /**
     * Breaks lines greedily at any character, with no word boundaries, and records absolute x and
     * baseline for each line.
     */
    private void layoutLines() {
        // 控件宽为contentWidth,高为contentHeight,以text左上角为原点建立坐标系，则各个坐标定义如下
        int startX = 0; // 每行文字的起点坐标x

        int spacingPx = (int) (lineSpacingExtra * lineSpacingMultiplier); // 行与行的间距

        ///////// 测量文字坐标//////////
        final int textLen = Math.min(text.length(), charWidths.length);
        // width is an int, so `width += charWidths[i]` truncates at each step: 10 + 12.7 gives 22.
        final int maxWidth = contentRect.width(); // 最大行宽（Text的宽度）
        int calWidth = contentRect.width(); // 计算行宽
        // The first baseline sits one ascent below the content top, so the tallest glyph touches
        // that edge.
        baselineY = contentRect.top + ascent;
        int baseline = baselineY;

        paint.measureText(HEIGHT_SAMPLE.toCharArray(), 0, 1);

        // Fills only the first textLen entries of the shared array.
        paint.getTextWidths(text, 0, textLen, charWidths);

        List<LineIndex> tmpLines = new ArrayList<>();
        // 1-based number of the line being filled; once it exceeds maxLines the loop stops.
        int lineCount = 1;
        startX = getLineStartX();
        int textIndex = 0;
        int textCount = 0;
        int width = 0;
        // Becomes layout.ellipsized, which makes draw add "..." after the last line.
        boolean hasMoreText = false;
        for (int i = 0; i < textLen; i++) {
            if (lineCount > maxLines) {
                break;
            }
            width += charWidths[i];
            // Character i would overflow: either the line is closed before i and i starts the next
            // one, or the last allowed line is trimmed for the ellipsis.
            if (width > maxWidth) {
                // On the last allowed line, char i and all after it are dropped, and up to
                // three trailing chars (j stops above max(0, i-4), so index 0 is never removed)
                // are given back until the freed width reaches ellipsisWidth. A line is added only
                // once that width is reached. Example: 10px chars, maxWidth 100, ellipsis 24px: at
                // i=10 the width goes back to 100, then chars 9, 8 and 7 free 30px, so the line
                // keeps 10-3=7 chars, lineOffset is 70 and lastCharIndex is 6.
                if (ellipsize && (lineCount == maxLines)) {
                    width -= charWidths[i];
                    if (ellipsisWidth == 0) {
                        ellipsisWidth = paint.measureText(ELLIPSIS);
                    }
                    // With right alignment the text is anchored at right minus the ellipsis width,
                    // leaving room for "..." drawn ending at the right edge.
                    if (paint.getTextAlign() == Paint.Align.RIGHT) {
                        startX = (int) (contentRect.right - ellipsisWidth);
                    }
                    int width2 = 0;
                    int wordCount2 = 0;
                    for (int j = i - 1; j > Math.max(0, i - 4); j--) {
                        width -= charWidths[j];
                        width2 += charWidths[j];
                        wordCount2++;
                        if (width2 >= ellipsisWidth) {
                            int wordCount_ = textCount - wordCount2;
                            tmpLines.add(new LineIndex(textIndex, wordCount_, startX, baseline));
                            lineOffset = width;
                            lastCharIndex = i - 1 - wordCount2;
                            break;
                        }
                    }
                    // Pushing lineCount past maxLines ends the loop on the next pass, and
                    // textCount 0 prevents a tail line, so textIndex need not advance.
                    lineCount++;
                    width = (int) charWidths[i];
                    calWidth = maxWidth;
                    textCount = 0;
                    hasMoreText = true;
                    continue;
                }
                // The closed line holds characters textIndex through i-1.
                int wordCount = textCount;
                tmpLines.add(new LineIndex(textIndex, wordCount, startX, baseline));
                lastCharIndex = i - 1;
                lineCount++;
                // 当前字符作为新一行的首字，超出最大行数时不再计入
                boolean nextLine = i < textLen && lineCount <= maxLines;
                // Example: maxLines 1, 10px chars, maxWidth 35. At i=3 the line gets 3 chars,
                // lineCount becomes 2, textCount becomes 0, and the loop exits with no tail line.
                textCount = nextLine ? 1 : 0;
                if (nextLine) {
                    baseline += lineHeight + spacingPx;
                }

                textIndex = i;
                width = (int) charWidths[i];
                calWidth = maxWidth;
            } else {
                // An exact fit includes character i in the line, and nothing carries over to the
                // next one.
                if (width == maxWidth) {// 正行
                    textCount++;
                    // Ellipsizes only if characters remain after i; text that ends exactly at the
                    // edge is drawn in full.
                    if (ellipsize && lineCount == maxLines && i < textLen - 1) {
                        if (ellipsisWidth == 0) {
                            ellipsisWidth = paint.measureText(ELLIPSIS);
                        }
                        if (paint.getTextAlign() == Paint.Align.RIGHT) {
                            startX = (int) (contentRect.right - ellipsisWidth);
                        }
                        // Trimming starts at i itself. Example: 10px chars, maxWidth 100, ellipsis
                        // 24: at i=9, chars 9, 8 and 7 free 30px, so 7 chars are kept, lineOffset
                        // is 70 and lastCharIndex is 6.
                        int width2 = 0;
                        int wordCount2 = 0;
                        for (int j = i; j > Math.max(0, i - 3); j--) { // 裁剪末尾字符，保证有足够的空间显示...
                            width -= charWidths[j];
                            width2 += charWidths[j];
                            wordCount2++;
                            if (width2 >= ellipsisWidth) {
                                int wordCount_ = textCount - wordCount2;
                                tmpLines.add(new LineIndex(textIndex, wordCount_, startX, baseline));
                                lineOffset = width;
                                lastCharIndex = i - wordCount2;
                                break;
                            }
                        }
                        lineCount++;
                        hasMoreText = true;
                    } else {
                        // The baseline advances only when more text and more lines remain, so it
                        // stays on the last real line.
                        tmpLines.add(new LineIndex(textIndex, textCount, startX, baseline));
                        lineCount++;
                        textIndex = i + 1;
                        if (textIndex < textLen && lineCount <= maxLines) {
                            baseline += lineHeight + spacingPx;
                        }
                    }

                    calWidth = maxWidth;
                    width = 0;
                    textCount = 0;
                } else {// 未满一行
                    textCount++;
                }
            }
        }
        // Any partial line left after the loop becomes the last record.
        if (textCount > 0) {
            // A single line reports its own measured width; several lines report calWidth, which
            // always equals maxWidth.
            width = tmpLines.isEmpty() ? width : calWidth;
            tmpLines.add(new LineIndex(textIndex, textCount, startX, baseline));
            lastCharIndex += textCount;
        } else {
            width = calWidth;
        }
        // Measured from the content top to the last line's descent. Example: top 0, ascent 20,
        // bottom 5, lineHeight 25, spacing 1: two lines give baseline 46 and height 51.
        int textHeight = baseline + fontMetrics.bottom - contentRect.top;
        contentWidth = width;
        contentHeight = getPaddingBottom() + textHeight;
        applyLayout(tmpLines, width, textHeight, getLastLineStartX(), hasMoreText);
    }

    /**
     * The x passed to drawText is the anchor for the paint's alignment: the left edge, the center
     * or the right edge.
     */
    private int getLineStartX() {
        Paint.Align align = paint.getTextAlign();
        switch (align) {
            case LEFT:
            default:
                return contentRect.left;
            case CENTER:
                return contentRect.centerX();
            case RIGHT:
                return contentRect.right;
        }
    }

    /**
     * For right alignment "..." is anchored at the right edge; otherwise it starts just past the
     * kept characters of the last line.
     */
    private int getLastLineStartX() {
        Paint.Align align = paint.getTextAlign();
        switch (align) { // 省略号的绘制位置
            case RIGHT:
                return contentRect.right;
            case LEFT:
            case CENTER:
            default:
                return contentRect.left + lineOffset;
        }
    }

    /**
     * The background is drawn first so the text lies over it. A line whose drawText fails is
     * logged, and the remaining lines are still drawn.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        char[] textChars = text.toCharArray();
        int size = layout.lines.size();
        for (int i = 0; i < size; i++) {
            LineIndex indexer = layout.lines.get(i);
            try {
                canvas.drawText(textChars, indexer.textIndex, indexer.textCount, indexer.startX,
                        indexer.baseLineY, paint);
            } catch (Throwable t) {
                LOG.e(t);
            }
            // "..." is drawn after the last record, on that record's baseline.
            if (layout.ellipsized && i == size - 1) {
                canvas.drawText(ELLIPSIS, layout.ellipsisX, indexer.baseLineY, paint);
            }
        }
    }

    /**
     * Also invalidates the background so both redraw together.
     */
    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        if (drawable != null) {
            drawable.invalidateSelf();
        }
    }

    /**
     * 行布局数据
     */
    public static class LineIndex {
        /**
         * Index into text of the line's first character; textCount characters follow it.
         */
        int textIndex;

        int textCount;

        /**
         * startX is the drawText anchor under the paint's alignment; baseLineY is an absolute y in
         * drawable coordinates.
         */
        int startX;

        int baseLineY;

        public LineIndex(int textIndex, int textCount, int startX, int baseLineY) {
            this.textIndex = textIndex;
            this.textCount = textCount;
            this.startX = startX;
            this.baseLineY = baseLineY;
        }

        @Override
        public String toString() {
            return "LineIndex{" + "textIndex=" + textIndex +
                    ", textCount=" + textCount +
                    ", startX=" + startX +
                    ", baseLineY=" + baseLineY +
                    '}';
        }
    }

    /**
     * Returns the live layout, not a copy.
     */
    public TextLayout getLayout() {
        return layout;
    }

    /**
     * 文字布局信息
     */
    public static class TextLayout {

        /**
         * ellipsisX is the anchor for drawing "..."; it is used only when ellipsized is true.
         */
        public List<LineIndex> lines;

        public int width;

        public int height;

        public int ellipsisX;

        public boolean ellipsized;

        public TextLayout() {
            lines = new ArrayList<>();
            ellipsized = false;
        }

        public void clear() {
            lines.clear();
            ellipsized = false;
            ellipsisX = 0;
            width = 0;
            height = 0;
        }

        /**
         * Copies the list of records, but the LineIndex objects themselves are shared with the
         * source; a null or empty source clears.
         */
        public void copyFrom(TextLayout layout) {
            if (layout == null || layout.lines == null || layout.lines.size() == 0) {
                clear();
            } else {
                lines.clear();
                lines.addAll(layout.lines);
                width = layout.width;
                height = layout.height;
                ellipsisX = layout.ellipsisX;
                ellipsized = layout.ellipsized;
            }
        }
    }

    /**
     * Replaces every layout field; layoutLines calls it at the end of each pass.
     */
    public void applyLayout(List<LineIndex> lines, int width, int height, int ellipsisX, boolean ellipsized) {
        layout.clear();
        if (lines != null && lines.size() > 0) {
            layout.lines.addAll(lines);
        }
        layout.width = width;
        layout.height = height;
        layout.ellipsisX = ellipsisX;
        layout.ellipsized = ellipsized;
    }
}
