/*
 * Extends ListView with a separately inflated label view and turns single taps on that view into
 * calls on a LabelClickListener. setListenerLabelCall stores the listener and, on its first call,
 * builds a LabelGestureDetector around a TapGestureListener and feeds it every touch the label
 * view receives. The tap handler reads labelListener and the adapter at tap time, so later changes
 * to either take effect without rebuilding the detector.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cloud3.vo.CloudItem;

import app.browser.LabelClickListener;

public class CloudBookListView extends ListView
{

	private TextView labelText;

	private int labelTop;

	private int labelLeft;

	private int labelRight;

	private int labelBottom;

	private int labelOffset;

	private LayoutInflater inflater = null;

	private View labelView; // 顶部分组布局

	private CloudItem labelAlbum;

	private int labelHeight = -1;

	private Rect labelRect = new Rect();

	private int labelState;

	public LabelClickListener labelListener;

	private LabelGestureDetector gestureDetector;

	public CloudBookListView(Context context)
	{
		super(context);
		initLabelView(context);
	}

	public CloudBookListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLabelView(context);
	}

	public CloudBookListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLabelView(context);
	}

	@SuppressLint("InflateParams")
	private void initLabelView(Context context)
	{
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so the label view is not attached to this list here; it
		// serves as the target for the touch listener set in setListenerLabelCall.
		labelView = inflater.inflate(
				R.layout.file_browser_label_listview_layout, null);
		labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	public void setListenerLabelCall(LabelClickListener l)
	{
		labelListener = l;
		
		// The detector and touch listener are created only once; repeated calls just replace
		// labelListener, which TapGestureListener reads on each tap.
		if(gestureDetector==null){
			gestureDetector = new LabelGestureDetector(
					new CloudBookListView.TapGestureListener());

			labelView.setClickable(true);
			labelView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					gestureDetector.onTouchEvent(event);
					// Returning true for every event, including ACTION_DOWN, keeps the rest of the
					// gesture coming to this listener so the detector can see the tap-up; the
					// label view therefore passes no touches on.
					return true;
				}
			});
		}
		
	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			Adapter adapter = getAdapter();

			// The height is read again on every tap, and getY() is relative to the label view that
			// got the event: with a 48 px label a tap at y 30 fires onLabelClick when the adapter
			// has at least one item, while a tap at y 50, an empty adapter or no listener falls
			// through to the default.
			labelHeight = labelView.getHeight();

			if (e.getY() < labelHeight && labelListener != null
					&& adapter != null && adapter.getCount() > 0)
			{
				labelListener.onLabelClick();

				return true;
			}
			else
			{
				return super.onSingleTapUp(e);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{

			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY)
		{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	class LabelGestureDetector extends GestureDetector
	{
		public LabelGestureDetector(
				android.view.GestureDetector.OnGestureListener listener)
		{
			super(listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			return super.onTouchEvent(e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return super.onInterceptTouchEvent(ev);
	}

}
