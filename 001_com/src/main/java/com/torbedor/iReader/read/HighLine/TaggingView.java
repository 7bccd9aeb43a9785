/*
 * Plain-text label that wraps its text to a fixed pixel width using per-character widths. The
 * constructor cleans the text and lays it out once, filling lines, mWidth and mHeight. onMeasure
 * reports exactly that size, and onDraw paints one line per lineHeight. The text cannot be changed
 * after construction.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class TaggingView extends View {

    private String text;
    private Paint textPaint;
    
    private int lineHeight;
    private int wrapWidth;
    
    private Paint.FontMetricsInt fontMetrics;
    
    private ArrayList<String> lines;
    
    private int padding;

    public int mWidth,mHeight;
    
    public TaggingView(Context context, String text, int wrapWidth) {
        super(context);
        if(!TextUtils.isEmpty(text)){
        	// The regex matches a backslash followed by n, so only that two-character sequence is
        	// replaced, not real newline characters.
        	this.text = text.replaceAll("\\\\n", " ");// literal "\n" sequences become spaces
        }
        this.wrapWidth = wrapWidth;
        layoutText(context);
    }

	public int getTriangleHeight() {
		return mHeight;
	}

	/**
	 * Greedy wrap: a character that would push the line past wrapWidth ends the line, and i--
	 * retries it on a new line. Example: wrapWidth 100 and five characters of width 30 give a
	 * first line of three characters (90, since a fourth would reach 120) and a second of two, so
	 * mWidth is 90 and mHeight is 2 * lineHeight.
	 */
	private void layoutText(Context context) {
        if(TextUtils.isEmpty(text)) {
            return;
        }
        
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.color_common_text_secondary));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_medium));
        
        int count = new StringBuilder(text).length();
        
        float[] widths = new float[count];
        textPaint.getTextWidths(text, widths);

        fontMetrics = textPaint.getFontMetricsInt();
        // top is negative, so this is the full height of one line from the top to the bottom of
        // the font's extent.
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        
        lines = new ArrayList<String>();
        
        float measuredWidth = 0;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (measuredWidth + widths[i] > wrapWidth) {
                String lineStr = line.toString();
                lines.add(lineStr);
                
                line.setLength(0);
                measuredWidth = 0;
                i--;
            } else {
                line.append(text.charAt(i));
                measuredWidth += widths[i];
            }
            
            // mWidth ends as the widest line, truncated to int.
            if(mWidth < (int)measuredWidth){
            	mWidth = (int)measuredWidth;
			}
        }
        
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        
        mHeight = (lines != null ? lines.size() : 0) * lineHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (lines == null || lines.isEmpty()) {
            // Without laid-out lines, text is drawn at baseline 0, so most of it lies above the
            // view.
            if (textPaint != null && !TextUtils.isEmpty(text)) canvas.drawText(text, 0, 0, textPaint);
            return;
        }
        
        int count = lines == null ? 0 : lines.size();
        
        float offsetX = 0;
        float offsetY = 0;
        for (int i = 0; i < count; i++) {
            canvas.drawText(
                    lines.get(i), 
                    offsetX, 
                    offsetY - fontMetrics.top, // and origin may be minus.
                    textPaint);
            
            offsetY += lineHeight;
        }
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measure specs from the parent are ignored; the size is always the laid-out text
		// size.
		setMeasuredDimension(mWidth, mHeight);
	}

}
