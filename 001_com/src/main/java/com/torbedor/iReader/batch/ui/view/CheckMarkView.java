/*
 * Draws a square selection box for batch download lists: every draw fills the view white, and only
 * the checked state adds a gray tick stroked along a three-point path. Callers change state
 * through setCheckStatus, which redraws at once. The indeterminate state is reported by
 * isIndeterminate but draws the same as unchecked. zoomSize scales the tick's offsets from the
 * centre.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * 描述：自定义看的批量下载选中，未选中，全选 view
 */
public class CheckMarkView extends View {
	/**
	 * 未选中
	 */
	public static final int STATE_UNCHECKED = 0;
	
	/**
	 * 选中
	 */
	public static final int STATE_CHECKED = 1;
	
	/**
	 * 全选
	 */
	public static final int STATE_INDETERMINATE = 2;
	
    private RectF bounds;
	private Paint strokePaint;
	private Paint fillPaint;
    private Path checkPath;

	/**
	 * 缩放比例
	 */
	private int zoomSize = 10;
	
	/**
	 * 当前选中状态
	 */
	private int checkStatus = STATE_UNCHECKED;
	
	/**
	 * Does not invalidate, and the stroke width was already fixed in initPaints from the default
	 * 10, so only the tick geometry on the next draw uses the new value.
	 */
	public void setZoomSize(int zoomSize) {
		this.zoomSize = zoomSize;
	}

	public void setCheckStatus(int checkStatus) {
		this.checkStatus = checkStatus;
		invalidate();
	}
	
	public boolean isChecked() {
		return this.checkStatus == STATE_CHECKED;
	}
	
	public boolean isIndeterminate() {
		return this.checkStatus == STATE_INDETERMINATE;
	}

	public CheckMarkView(Context context) {
		this(context, null);
	}

	public CheckMarkView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints() {
		// 填充view背景色
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(Util.dipToPixel(getContext(), 1));

		// 描边 view背景色
        strokePaint = new Paint();
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Integer division: the default zoomSize of 10 gives 2 dip, and any zoomSize below 5 gives
		// 0.
		strokePaint.setStrokeWidth(Util.dipToPixel(getContext(), zoomSize / 5));

		//  选项的线路
		checkPath = new Path();
		bounds = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCheckMark(canvas);
	}

	private void drawCheckMark(Canvas canvas) {
		// 画选中状态
		float cx = canvas.getWidth() / 2 - fillPaint.getStrokeWidth() / 2;
		float cy = canvas.getHeight() / 2 - fillPaint.getStrokeWidth() / 2;
		bounds.set(0, 0, 2*cx, 2*cy);
		canvas.drawRect(bounds, fillPaint);
		if (checkStatus != STATE_CHECKED) {
			return;
		}
		// The tick starts left of and above the centre, dips to just below it, then rises to the
		// right; with zoomSize 10 the x/y offsets are 6/2, 2/2.5 and 6/5 dip.
		checkPath.moveTo(cx - Util.dipToPixel(getContext(), zoomSize*0.6f), cy - Util.dipToPixel(getContext(), zoomSize*0.2f));
		checkPath.lineTo(cx - Util.dipToPixel(getContext(), zoomSize*0.2f), cy + Util.dipToPixel(getContext(), zoomSize*0.25f));
		checkPath.lineTo(cx + Util.dipToPixel(getContext(), zoomSize*0.6f), cy - Util.dipToPixel(getContext(), zoomSize*0.5f));
		canvas.drawPath(checkPath, strokePaint);
	}
}
