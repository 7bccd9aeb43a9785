/*
 * FrameLayout that, on every draw, shows or hides a second child (an expand control) based on how
 * many lines the first child, a TextView, occupies. Callers set the line limit, expanded state and
 * empty-content flag beforehand. These setters only store values, so changes take effect on the
 * next draw.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 定制FrameLayout，按行数控制展开按钮的显示与点击
 */

public class BookNoteFrameLayout extends FrameLayout {
	
	private boolean isSpread;
	private boolean contentEmpty;
	private int limitCount;

	public BookNoteFrameLayout(Context context) {
		super(context);
	}
	
	public BookNoteFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BookNoteFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		View firstView = getChildAt(0);
		View secondView = getChildAt(1);
		// Assumes child 0 is a TextView and child 1 exists; any other layout fails here or below.
		TextView textView = (TextView) firstView;
		int lineCount = textView.getLineCount();
		
		if ( lineCount <= limitCount ) {
			// 行数未超过限制时去掉点击监听
			secondView.setOnClickListener(null);
			firstView.setOnClickListener(null);
		}
		
        // Example: limit 3, 5 lines, not expanded, non-empty content and currently GONE gives
        // VISIBLE. A result of -1 skips setVisibility when nothing changes.
        int vis = resolveVisibility(secondView.getVisibility(),lineCount);
        if (vis != -1)
        	secondView.setVisibility(vis);
        super.dispatchDraw(canvas);
	}

	public void setIsSpread(boolean spread) {
		this.isSpread = spread;
	}
	
	/**
	 *是否为空笔记
	 */
	public void setcontentEmpty(boolean empty) {
		this.contentEmpty = empty;
	}
	
	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}
	
	// 决定组件显示或者不显示，无需改变时返回-1
    private int resolveVisibility(int current,int count)
    {
    	boolean needVisable = false;
    	if(count > limitCount && !isSpread && !contentEmpty)
    	{//超过限制行数、未展开且内容不为空时显示
    		needVisable = true;
    	}
        return needVisable ? (current == View.VISIBLE ? -1 : View.VISIBLE) : (current == View.GONE ? -1 : View.GONE);
    }
}
