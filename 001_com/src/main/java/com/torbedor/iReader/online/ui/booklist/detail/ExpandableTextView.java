/*
 * TextView that switches between a collapsed limit of collapsedLines and an expanded limit of
 * expandedLines, and computes where an expand or collapse label could be placed after the text.
 * toggleExpanded and setMaxLine store the target in maxLines and then call setMaxLines.
 * setMaxLines derives isExpanded from that stored field, so the field has to be written before the
 * call. init prepares two paints and two label strings, and drawing is left to TextView.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ExpandableTextView extends TextView {
	private Paint accentPaint;
	private Paint tertiaryPaint;
	private int ellipsisMargin;
	private int textSize;
	private int maxLines;
	private boolean isExpanded;
	private String deployText;
	private String upText;
	private boolean fromDetail = true;
	/**
	 * Static, so changing either value affects every instance.
	 */
	public static int collapsedLines = 3;
	public static int expandedLines = 20;
	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxLines = collapsedLines;
		isExpanded = false;
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		ellipsisMargin = Util.dipToPixel2(context, 5);
		textSize = Util.dipToPixel2(context, 13);
		setMaxLines(maxLines);

		tertiaryPaint = new Paint();
		tertiaryPaint.setAntiAlias(true);
		tertiaryPaint.setTextSize(textSize);
		tertiaryPaint.setColor(APP.getResources().getColor(R.color.color_common_text_tertiary));

		accentPaint = new Paint();
		accentPaint.setAntiAlias(true);
		accentPaint.setTextSize(textSize);
		accentPaint.setColor(APP.getResources().getColor(R.color.color_common_text_accent));
		
	    
        deployText = APP.getString(R.string.booklist_detail_deploy);
        upText = APP.getString(R.string.booklist_detail_up);
	}

	@Override
	public void setMaxLines(int m) {
		super.setMaxLines(m);
		// Uses the stored maxLines field rather than m, which is why the callers in this class set
		// the field first.
		isExpanded = maxLines == expandedLines;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Returns {x, y} for a label preferWidth pixels wide. While collapsed, only the first
	 * collapsedLines lines count. If more than preferWidth pixels remain right of the last counted
	 * line, the label goes after that line's end, slightly above its top. Otherwise it goes to x 0
	 * below that line. Example: width 600, line end 450, preferWidth 100 leaves 150, so x is 450.
	 * With no layout yet both values stay 0.
	 */
	public float[] getEndPosition(int preferWidth) {
		int lines = getLineCount();
		if (!isExpanded && lines > collapsedLines) {
			lines = collapsedLines;
		}
		float[] position = new float[2];
		Layout layout = getLayout();
		if (layout != null) {
			float line_end = layout.getLineRight(lines - 1);
			int width = getMeasuredWidth();
			if (width - line_end > preferWidth) {
				position[0] = line_end;
				position[1] = layout.getLineTop(lines - 1) - 
				Util.dipToPixel3(getContext(), 1.5f);
			} else {
				position[0] = 0;
				// Layout accepts the line count as an index here, giving the bottom of the last
				// counted line.
				position[1] = layout.getLineTop(lines);
			}
		}
		return position;
	}
	
	/**
	 * Any value other than collapsedLines makes the next toggleExpanded collapse.
	 */
	public void setMaxLine(int line){
		maxLines = line;
		setMaxLines(maxLines);
	}
	
	public boolean getFromDetail(){
		return fromDetail;
	}
	
	public void setFromDeail(boolean value){
		fromDetail = value;
	}

	public void toggleExpanded() {
		if (maxLines == collapsedLines) {
			maxLines = expandedLines;
			setMaxLines(maxLines);
		} else {
			maxLines = collapsedLines;
			setMaxLines(maxLines);
		}
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * Changes only the flag, not the line limit; the next setMaxLines call recomputes it from
	 * maxLines.
	 */
	public void setIsExpanded(boolean expanded) {
		isExpanded = expanded;
	}
	
	/**
	 * True when the last laid-out line ends before the end of the text, meaning the line limit cut
	 * text off; 120 characters with the last line ending at 90 gives true.
	 */
	public boolean isEllipsized() {  
        int line = getLineCount();  
        int ems = getLayout().getLineEnd(line-1);  
        if (ems<getText().toString().length()) {  
            return true;  
        }  
        return false;  
    } 
}
