/*
 * Draws a pinned section header over the top of the list while the sort type is 2, and passes taps
 * on that header to a LabelClickListener. dispatchDraw reuses one inflated label view, fills it
 * with the title of the item at the first visible position and pushes it up as the next label row
 * scrolls in. The touch path installed by setListenerLabelCall feeds each event through
 * TouchDetector, which records the coordinates read by getDownX and getRawDownY, and
 * SingleTapListener then decides whether the tap hit the header.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import app.browser.LabelClickListener;

public class FileLocalListView extends ListView {

	private FileListAdapter adapter;
	private FileItem currentLabel;
	private int labelLeft;
	private int labelTop;
	private int labelRight;
	private int labelBottom;
	private int labelOffsetY;
	private int nextChildTop;

	private LayoutInflater inflater = null;
	private TextView labelText;
	private View labelView;
	/**
	 * Height of a label row, measured in dispatchDraw; it stays -1 until a label row has been
	 * seen, and until then no tap counts as a header tap.
	 */
	private int labelHeight = -1;
	public LabelClickListener labelListener;
	private TouchDetector gestureDetector;
	/**
	 * Only 2 turns on the header and header taps; it must match the order the adapter currently
	 * shows.
	 */
	private int sortType;
	private int downX;
	private int downY;
	private int rawDownY;

	public FileLocalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLabelView(context);
	}

	public FileLocalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabelView(context);
	}

	public FileLocalListView(Context context) {
		super(context);
		initLabelView(context);
	}

	@SuppressLint("InflateParams")
	private void initLabelView(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once with no parent and never added to the view tree; dispatchDraw measures,
		// lays out and draws it by hand.
		labelView = inflater.inflate(R.layout.file_browser_label_listview_layout, null);
		labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
	}

	public int getDownX() {
		return downX;
	}

	public int getRawDownY() {
		return rawDownY;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// 只处理按标题排序的列表
		if (sortType != 2) {
			return;
		}
		if (getChildCount() <= 0)
			return;

		try {
			// The cast throws if the list holds another adapter type; the catch below logs that
			// and the header is not drawn.
			adapter = (FileListAdapter) getAdapter();
			int firstvisible = getFirstVisiblePosition();
			currentLabel = adapter.getFileItem(firstvisible);
			View nextChild = null;
			//找到第一个标签child
			for (int i = 0, count = getChildCount(); i < count; i++) {
				View childView = getChildAt(i);
				//将第一个出现的label作为nextChild
				if (childView.getTag() instanceof FileListAdapter.LabelViewHolder) {
					nextChild = childView;
					labelHeight = childView.getMeasuredHeight();
					break;
				}
			}
			labelLeft = getLeft() + getLeftPaddingOffset();
			labelTop = getTop() + getTopPaddingOffset();
			labelRight = getRight() - getRightPaddingOffset();
			labelBottom = labelTop + labelHeight;
			labelOffsetY = 0;
			nextChildTop = 0;
			if (nextChild != null) {
				nextChildTop = nextChild.getTop();
			}
			// When the next label is partly under the header, the header shifts up by the overlap:
			// labelHeight 60 and nextChildTop 20 give labelOffsetY -40, so the incoming label
			// appears to push it off.
			if (nextChildTop > 0 && nextChildTop < labelHeight) {
				labelOffsetY = nextChildTop - labelHeight;
			}
			if (currentLabel != null) {
				labelText.setText(currentLabel.mTitle);
			}
			if (firstvisible == 0 && nextChildTop > 0) {
				// do not draw label
			} else {
				labelView.measure(labelRight - labelLeft, labelHeight);
				labelView.layout(labelLeft, labelTop, labelRight, labelBottom);
				// save and restore keep the offset translation from reaching anything drawn later
				// on this canvas.
				canvas.save();
				canvas.translate(0, labelOffsetY);
				labelView.draw(canvas);
				canvas.restore();
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Replaces any OnTouchListener set earlier. The detector's result becomes the listener's
	 * result, so a consumed tap reaches the list only as a cancel.
	 */
	public void setListenerLabelCall(LabelClickListener listener) {
		labelListener = listener;
		gestureDetector = new TouchDetector(new SingleTapListener());
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = gestureDetector.onTouchEvent(event);
				if (handled) {
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					v.onTouchEvent(cancel);
					cancel.recycle();
				}
				return handled;
			}
		});
	}

	class TouchDetector extends GestureDetector {

		public TouchDetector(
				android.view.GestureDetector.OnGestureListener listener) {
			super(listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Recorded for every event passed in, not only ACTION_DOWN, so the getters return the
			// most recent position.
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			rawDownY = (int) ev.getRawY();
			LOG.I("onTouchEvent", "onTouchEvent mDownY:" + downY + " mRawY:" + rawDownY);
			return super.onTouchEvent(ev);
		}

	}

	class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Adapter listAdapter = getAdapter();
			// A tap counts as a header tap when its y lies within the top labelHeight pixels of a
			// non-empty list; returning true makes the touch listener send ACTION_CANCEL to the
			// list, so the row under the header does not get the tap.
			if (e.getY() < labelHeight && labelListener != null && listAdapter != null
					&& listAdapter.getCount() > 0) {
				// 仅在按标题排序时响应标签点击
				if (sortType != 2) {
					return super.onSingleTapUp(e);
				}
				labelListener.onLabelClick();
				return true;
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	// 排序方式
	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public int getSortType() {
		return sortType;
	}
}
