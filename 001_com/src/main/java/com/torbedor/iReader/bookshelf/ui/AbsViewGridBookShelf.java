/*
 * Every touch first passes dispatchTouchEvent, which notes the cell under the down and the last
 * two points and times. Once a dragView is set and shown, each later event is moved into the
 * cover's coordinates and given to the cover, and the GridView itself receives it only as a
 * cancel. layoutChildren applies the hidden cell after every layout. animateItems slides the
 * visible cells after a move and lets reordering resume 200 ms later, while the offset helpers
 * here give zero or the top padding.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.tools.Util;
import app.callback.CountProvider;
import app.callback.ImageViewListener;

/**
 * The shelf's grids (the shelf, an open folder, the move-to-folder list) share this base: the drag
 * state, the floating cover's popup container, touch tracking and the shift of the cells after a
 * reorder. The gesture that picked a cover up stays with this grid, so while the cover floats its
 * events are handed on to the BookDragView, in the popup's coordinates.
 */
public class AbsViewGridBookShelf extends GridView {

	/** Auto-scroll step in pixels, every 10 ms. */
	public static int scrollDistance;

	public View menuView;
	public int selectedPosition = -1;
	/** Adapter position under the finger when the gesture began; covers show press only there. */
	public int touchPosition = -1;
	/** Set in edit mode: covers then show no press tint. */
	public boolean pressDisabled;

	protected BookDragView dragView;
	protected PopupWindow dragPopup;
	protected FrameLayout dragContainer;
	protected ShelfController shelfController;
	protected CountProvider countProvider;
	protected BookItem2 dragItem;
	protected ImageViewListener longClickListener;
	protected BookClickListener bookItemClickListener;
	protected final HiddenItemManager hiddenItemManager = new HiddenItemManager();

	protected int dragPosition = -1;
	protected int previousPosition = -1;
	protected int lastMovePosition = -1;
	protected int gridTop = -1;
	protected int scrollUpBound;
	protected int hoverInset;
	protected int hoverDelay = 100;
	protected int reorderDelay = 300;
	protected int velocityThreshold;
	protected float downX;
	protected float downY;
	protected float touchX;
	protected float touchY;
	protected float rawTouchY;
	protected float velocityStartY;
	protected long velocityStartTime;
	protected long hoverStartTime;
	protected boolean reorderEnabled = true;
	protected boolean dragAnimFinished = true;
	protected boolean autoScrolling;
	protected boolean isDragging;
	protected boolean dragDisabled;
	private long lastEventTime;

	/** Keeps the cell of the dragged book hidden across layouts. */
	protected class HiddenItemManager {
		private int position = -1;

		/**
		 * requestLayout makes layoutChildren run again, which is where the cell at this position
		 * is set INVISIBLE; -1 hides nothing.
		 */
		public void setHiddenPosition(int position) {
			this.position = position;
			requestLayout();
		}
	}

	public AbsViewGridBookShelf(Context context) {
		super(context);
		init(context);
	}

	public AbsViewGridBookShelf(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		dragContainer = new FrameLayout(context);
		// The cover view only goes into the container; dragView stays null here, so until it is
		// assigned every event reaches the grid unchanged.
		BookDragView view = new BookDragView(context);
		view.setId(R.id.bookshelf_book_image);
		dragContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		hoverInset = Util.dipToPixel2(context, 10);
		velocityThreshold = Util.dipToPixel2(context, 200);
		// The field is static, so each grid built writes the shared step again: 8 dp in pixels for
		// its context.
		scrollDistance = Util.dipToPixel2(context, 8);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getRawX();
			downY = ev.getRawY();
			// Raw coordinates are screen-based and do not change with scrolling; pointToPosition
			// gives -1 for a down between cells, and both positions then hold -1.
			dragPosition = touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
		}
		// The previous point and time feed the speed checks of the moves.
		velocityStartY = touchY;
		// velocityStartTime must read lastEventTime before that field is overwritten with this
		// event's time.
		velocityStartTime = lastEventTime;
		lastEventTime = ev.getEventTime();
		touchX = ev.getX();
		touchY = ev.getY();
		// A down always takes the normal path, even under a shown cover, so each gesture starts in
		// the grid.
		if (dragView == null || !dragView.isShown() || ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			return super.dispatchTouchEvent(ev);
		}
		int[] loc = new int[2];
		dragView.getLocationOnScreen(loc);
		// A copy is changed rather than the caller's event, and the copy is recycled after both
		// uses.
		MotionEvent event = MotionEvent.obtain(ev);
		// The screen point minus the cover's screen origin gives the point inside the cover: raw
		// (300, 900) with the cover at (0, 75) becomes (300, 825).
		event.setLocation(ev.getRawX() - loc[0], ev.getRawY() - loc[1]);
		rawTouchY = event.getY();
		dragView.onTouchEvent(event);
		// Fed to the GridView as a cancel, the event ends the grid's own press, long-press and
		// scroll handling for this gesture.
		event.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(event);
		event.recycle();
		return true;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// getChildAt gives null for an index out of range, which covers a -1 position and a cell
		// scrolled out of view; position 7 with first visible 4 is child 3.
		View view = getChildAt(hiddenItemManager.position - getFirstVisiblePosition());
		if (hiddenItemManager.position >= 0 && view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/** Adapter position at (x, y) in this grid, or -1. */
	protected int findPositionAt(int x, int y) {
		return pointToPosition(x, y);
	}

	/** Y of the floating cover, where the next animation starts. */
	protected float getDragStartY() {
		return rawTouchY;
	}

	/**
	 * After the dragged book moved from cell "from" to cell "to", the cells between slide one
	 * place from their old cells into their new ones; then reordering is allowed again.
	 */
	protected void animateItems(int from, int to) {
		// Worked case from 2 to 5: cells 2 to 4 each start at the place of the cell after them and
		// slide home, and cell 5, which holds the dragged book, is skipped. From 5 to 2, cells 3
		// to 5 start one place earlier. Cells off screen have no view and get no animation.
		int step = from < to ? 1 : -1;
		for (int p = Math.min(from, to); p <= Math.max(from, to); p++) {
			View view = getChildAt(p - getFirstVisiblePosition());
			View old = getChildAt(p + step - getFirstVisiblePosition());
			if (p == to || view == null || old == null) {
				continue;
			}
			TranslateAnimation anim = new TranslateAnimation(old.getLeft() - view.getLeft(), 0, old.getTop() - view.getTop(), 0);
			anim.setDuration(200);
			view.startAnimation(anim);
		}
		// The delay matches the 200 ms slide, so no new reorder begins while cells are still
		// moving.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				reorderEnabled = true;
			}
		}, 200);
	}

	protected int getItemCount() {
		return getAdapter() == null ? 0 : getAdapter().getCount();
	}

	protected int getFolderOffset() {
		return 0;
	}

	protected int getItemVerticalOffset() {
		return 0;
	}

	protected int getTopPaddingValue() {
		return getPaddingTop();
	}

	public int getVisibleItemCount() {
		// Counts the cells laid out now, not the adapter's items.
		return getChildCount();
	}

	public void scrollToItem(int position, int offset) {
		// offset is the distance in pixels from the grid's top where the item comes to rest.
		smoothScrollToPositionFromTop(position, offset);
	}

	public void setEditMode(boolean editMode) {
		pressDisabled = editMode;
	}

	public void setBookShelfFragment(BookShelfFragment fragment) {
		shelfController = fragment.getShelfController();
	}
}
