/*
 * Draws a five-line book list entry straight onto the canvas: a title with the date at the right,
 * a subtitle followed by a filled tag badge, a summary, an extra line, and collect and like counts
 * each beside an icon. setText stores the strings and clears laidOut. The next onDraw runs
 * layoutTexts once to cut them to the view width through ellipsize, overwriting the fields.
 * onMeasure derives a fixed height from font metrics and padding, and onDraw places each line by
 * adding line heights to a running offset.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class BookListItemTextView extends TextView {
    private String title = "";
    private String subtitle = "";
    private String summary = "";
    private String extra = "";
    private String date = "";
    private String tag = "";
    private String count = "";
    private String likeCount = "";
    private int smallPadding;
    private int tagGap;
    /**
     * The paint from TextView.getPaint(); onMeasure, onDraw and ellipsize all change its size,
     * colour and bold flag, so each drawing step sets what it needs before use.
     */
    private TextPaint textPaint;
    private int titleSize;
    private int subtitleSize;
    private int dateSize;
    private int tagSize;
    private int tagOffsetY;
    private Paint tagPaint;
    private int iconGap;
    private Bitmap collectIcon;
    private Bitmap likeIcon;
    private Rect countBounds;
    private int tagPaddingX;
    private int likeIconGap;
    private int tagHeight;
    private int likeTextGap;
    private Rect tagBounds;
    private Rect titleBounds;
    private Rect dateBounds;
    
    public BookListItemTextView(Context context) {
        super(context);
        initResources();
    }
    
    public BookListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public BookListItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }
    
    /**
     * Height is four 14sp lines plus one 15sp line plus four paddings; ascent minus descent is
     * negative, hence the abs. With 19px and 20px lines and 18px padding it is 4*19+20+4*18 = 168.
     * Width comes straight from the spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(Util.sp2px(this.getContext(), 14));
        float h1 = -textPaint.descent() + textPaint.ascent();
        textPaint.setTextSize(Util.sp2px(this.getContext(), 15));
        float h2 = -textPaint.descent() + textPaint.ascent();
        int h = (int)(Math.abs((h1 * 4) + h2) + smallPadding * 4);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    /**
     * All arguments must be non-null, because layoutTexts and onDraw call length() on them;
     * clearing laidOut makes the next draw trim the new strings.
     */
    public void setText(String title, String subtitle, String summary, String extra, 
            String date, String tag, String count, String likeCount) {
        laidOut = false;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.extra = extra;
        this.date = date;
        this.tag = tag;
        this.count = count;
        this.likeCount = likeCount;
        postInvalidate();
    }

    private void initResources() {
        smallPadding = Util.dipToPixel(getContext(), 6);
        tagGap = Util.dipToPixel(getContext(), 10);
        textPaint = this.getPaint();
        titleSize = Util.sp2px(getContext(), 15);
        subtitleSize = Util.sp2px(getContext(), 14);
        dateSize = Util.sp2px(getContext(), 13.5f);
        tagSize = Util.sp2px(getContext(), 12);
        tagPaint = new Paint();
        tagOffsetY = Util.dipToPixel(getContext(), 2);
        iconGap = Util.dipToPixel(getContext(), 5);
        tagPaddingX = Util.dipToPixel(getContext(), 10);
        likeIconGap = Util.dipToPixel(getContext(), 15);
        tagHeight = Util.dipToPixel(getContext(), 16);
        likeTextGap = Util.dipToPixel(getContext(), 20);
        collectIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_sc_icon);
        likeIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_zan_icon);
        dateBounds = new Rect();
        titleBounds = new Rect();
        tagBounds = new Rect();
        countBounds =  new Rect();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        layoutTexts();
        
        textPaint.setTextSize(titleSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        textPaint.setFakeBoldText(true);
        // The title baseline sits its ascent below the top padding; y then holds the title line's
        // height as a negative number, so subtracting y moves later lines down.
        canvas.drawText(title, getPaddingLeft(), getPaddingTop() - textPaint.ascent(), textPaint);
        
        // first line
        float y = -textPaint.descent() + textPaint.ascent();
        textPaint.setTextSize(dateSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        textPaint.setFakeBoldText(false);
        textPaint.getTextBounds(date, 0, date.length(), dateBounds);
        // x is the left padding plus the full width minus the date's width, which puts the date at
        // the right edge.
        canvas.drawText(date, getPaddingLeft() + getWidth() - dateBounds.width(), getPaddingTop() - textPaint.ascent(), textPaint);
        
        // second line
        textPaint.setTextSize(subtitleSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        textPaint.getTextBounds(subtitle, 0, subtitle.length(), titleBounds);
        canvas.drawText(subtitle, getPaddingLeft(), getPaddingTop() - y - textPaint.ascent() + smallPadding, textPaint);
        float subtitleHeight = -textPaint.descent() + textPaint.ascent();

        // tag label with a filled background, beside the subtitle
        textPaint.setTextSize(tagSize);
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.getTextBounds(tag, 0, tag.length(), tagBounds);
        tagPaint.setColor(getResources().getColor(R.color.color_common_text_accent));
        // The badge starts tagGap after the subtitle's measured width and spans the tag width plus
        // tagPaddingX. Its text starts iconGap in, half of tagPaddingX, which centres it
        // horizontally.
        canvas.drawRect(getPaddingLeft() + titleBounds.width() + tagGap, 
                getPaddingTop() - y + smallPadding - tagOffsetY, 
                getPaddingLeft() + titleBounds.width() + tagGap + tagBounds.width() + tagPaddingX, 
                getPaddingTop() - y + smallPadding + tagHeight, tagPaint);
        canvas.drawText(tag, getPaddingLeft() + titleBounds.width() + tagGap + iconGap, getPaddingTop() - y - textPaint.ascent() + smallPadding, textPaint);
        
        // third line
        y += subtitleHeight;
        textPaint.setTextSize(subtitleSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        // Each later line adds one more smallPadding, matching the four paddings counted in
        // onMeasure.
        canvas.drawText(summary, getPaddingLeft(), getPaddingTop() - y - textPaint.ascent() + smallPadding * 2, textPaint);
        y += -textPaint.descent() + textPaint.ascent();
        
        // fourth line
        canvas.drawText(extra, getPaddingLeft(), getPaddingTop() - y - textPaint.ascent() + smallPadding * 3, textPaint);
        y += -textPaint.descent() + textPaint.ascent();

        // fifth line
        canvas.drawText(count, getPaddingLeft() + collectIcon.getWidth() + iconGap, getPaddingTop() - y - textPaint.ascent() + smallPadding * 4, textPaint);
        float lineHeight = -textPaint.descent() + textPaint.ascent();

        textPaint.getTextBounds(count, 0, count.length(), countBounds);
        // lineHeight is negative, so subtracting (lineHeight + icon height)/2 centres the icon in
        // the text line; a 21px line and 15px icon put it 3px below the line top.
        canvas.drawBitmap(collectIcon, getPaddingLeft(), getPaddingTop() - y + smallPadding * 4 - (lineHeight + collectIcon.getHeight())/2.0f, null);
        // The like text is offset by both icon widths, the count width and likeTextGap, while the
        // like icon sits likeIconGap after the count. This leaves likeTextGap minus likeIconGap
        // between the icon's right edge and the text.
        canvas.drawText(likeCount, getPaddingLeft() + collectIcon.getWidth() + likeIcon.getWidth() + countBounds.width() + likeTextGap, getPaddingTop() - y - textPaint.ascent() + smallPadding * 4, textPaint);
        lineHeight = -textPaint.descent() + textPaint.ascent();
        canvas.drawBitmap(likeIcon, getPaddingLeft() + collectIcon.getWidth() + countBounds.width() + likeIconGap, getPaddingTop() - y + smallPadding * 4 - (lineHeight + collectIcon.getHeight())/2.0f, null);
        
        super.onDraw(canvas);
    }
    
    private boolean laidOut = false;
    /**
     * Runs once per setText because it overwrites the fields with trimmed copies, and the flag
     * stops later draws from trimming again. The title gets the width less the date width at
     * 13.5sp and 3 units. The subtitle gets the width less the tag width measured at 13.5sp and 20
     * units, which leaves room for the badge.
     */
    private void layoutTexts() {
        if(laidOut) return;
        laidOut = true;
        this.summary = ellipsize(14, summary, this.getWidth());
        this.extra = ellipsize(14, extra, this.getWidth());
        
        textPaint.setTextSize(Util.sp2px(this.getContext(), 13.5f));
        Rect dateBounds = new Rect();
        textPaint.getTextBounds(date, 0, date.length(), dateBounds);
        title = ellipsize(15, title, this.getWidth() - dateBounds.width() - Util.dipToPixel(getContext(), 3));
        
        textPaint.setTextSize(Util.sp2px(this.getContext(), 13.5f));
        Rect tagBounds = new Rect();
        textPaint.getTextBounds(tag, 0, tag.length(), tagBounds);
        subtitle = ellipsize(14, subtitle, this.getWidth() - tagBounds.width() - Util.dipToPixel(getContext(), 20));
    }

    /**
     * Adds character widths until the total exceeds width, then drops characters from the end
     * until the kept text plus "..." fits. With 10px characters, a 15px "..." and width 55, an
     * 8-character string overflows at index 5, backs off to index 3 and returns four characters
     * plus "..." (55px). Text that fits ends with cursor at its length and comes back unchanged,
     * so empty input returns empty. If not even "..." fits, cursor reaches -1 and only "..." is
     * returned.
     */
    private String ellipsize(float size, String str, int width) {
        textPaint.setTextSize(Util.sp2px(this.getContext(), size));
        float w = 0;
        float[] widths = new float[str.length()];
        textPaint.getTextWidths(str, widths);
        float[] dotsw = new float["...".length()];
        textPaint.getTextWidths("...", dotsw);
        float sumw = 0;
        for(float f : dotsw) {
            sumw += f;
        }
        int cursor;
        for(cursor = 0; cursor < widths.length; cursor++) {
            w += widths[cursor];
            if(w > width) {
                while(cursor >= 0 && w + sumw > width) {
                    w -= widths[cursor];
                    cursor--;
                }
                break;
            }
        }
        boolean isExceed = cursor + 1 < widths.length;
        return isExceed ? str.substring(0, cursor + 1) + "..." : str;
    }
}
