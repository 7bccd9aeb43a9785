/*
 * Runs its own gesture handling. trackPress sees every event, from both the intercept and the
 * touch path. It posts a long-press timer on a down over an item and cancels it on movement past
 * the slop, on up or on cancel. When the timer fires, startDrag takes the child view under the
 * down point. From then on, touches are intercepted and the cell follows the finger by
 * translation. Up drops the cell at the position under the finger, and cancel drops it nowhere.
 * drawingTopPosition and getChildDrawingOrder keep the lifted cell painted above its neighbours.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.ui.adapter.ChannelEditAdapter;
import com.vellelor.xincao.likan.R;

/**
 * The user's channel grid in the channel manager. A long press on an editable channel turns on
 * edit mode and picks the channel up; it follows the finger and, let go over another editable
 * channel, takes that place (ChannelEditAdapter.moveChannel). In edit mode the editable channels
 * show their edit mark and wobble. While an item flies to the other grid, no drag starts.
 */
public class DraggableGridView extends MoreChannelGridView {

    /**
     * Called only when the edit mode really changes. This class only ever turns edit mode on;
     * turning it off is left to callers of setEditMode.
     */
    public interface EditStateListener {
        void onEditChanged(boolean isEditing);
    }

    /**
     * onDragHappened(true) comes only when a channel was actually moved. onDragStoped follows
     * every drop, with the final position: the target if moved, else the original.
     */
    public interface DragListener {
        void onDragHappened(boolean isDraged);

        void onDragStoped(int position);
    }

    private boolean editMode;
    /**
     * Set by the owner. While true, no drag starts and layoutChildren leaves the cells' edit state
     * alone.
     */
    private boolean toOtherGridAnimating;
    /**
     * An adapter position, not a child index; INVALID_POSITION means the normal drawing order.
     */
    private int drawingTopPosition = INVALID_POSITION;
    private EditStateListener editStateListener;
    private DragListener dragListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Adapter position under the last ACTION_DOWN, or INVALID_POSITION when the press missed every
     * item; startDrag grabs this cell.
     */
    private int downPosition = INVALID_POSITION;
    /**
     * Non-null exactly while a drag is on. The cell is moved only by translation and is not
     * re-laid out during the drag.
     */
    private View dragView;
    private int dragPosition = INVALID_POSITION;

    /**
     * A single instance, so removeCallbacks can cancel the pending timer.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Without this, getChildDrawingOrder is never consulted and the lifted cell could be
        // painted under later siblings.
        setChildrenDrawingOrderEnabled(true);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        if (this.editMode == editMode) {
            return;
        }
        // The cells are not refreshed here; they pick up the new mode on the next layoutChildren
        // or a call to updateEditAnimations.
        this.editMode = editMode;
        if (editStateListener != null) {
            editStateListener.onEditChanged(editMode);
        }
    }

    public void setOnEditStateChangedListener(EditStateListener listener) {
        editStateListener = listener;
    }

    public void setOnDragHappenedListener(DragListener listener) {
        dragListener = listener;
    }

    /**
     * True while a channel is being dragged or flies to the other grid.
     */
    public boolean isBusy() {
        return dragView != null || toOtherGridAnimating;
    }

    public void setIsToOtherGridAnimating(boolean animating) {
        toOtherGridAnimating = animating;
    }

    /**
     * The child at this position is drawn over its siblings.
     */
    public void setDrawingTopPosition(int position) {
        drawingTopPosition = position;
    }

    /**
     * Shows the edit mark and starts the wobble on the editable channels in edit mode, and hides
     * and stops them otherwise.
     */
    public void updateEditAnimations() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child index plus the first visible position gives the adapter position that
            // isEditable expects.
            boolean editing = editMode && isEditable(getFirstVisiblePosition() + i);
            View mark = child.findViewById(R.id.iv_editing);
            if (mark != null) {
                mark.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
            }
            // The held cell is left out so it does not wobble in the hand. A running wobble is not
            // restarted, so repeated calls do not reset its phase.
            if (editing && child != dragView) {
                if (child.getAnimation() == null) {
                    // Swings between -2 and +2 degrees about the cell's centre, 120 ms each way,
                    // reversing without end.
                    RotateAnimation wobble = new RotateAnimation(-2f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    wobble.setDuration(120);
                    wobble.setRepeatMode(Animation.REVERSE);
                    wobble.setRepeatCount(Animation.INFINITE);
                    child.startAnimation(wobble);
                }
            } else {
                child.clearAnimation();
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Example: childCount 5 and top child 1 give the order 0, 2, 3, 4, 1, so child 1 is drawn
        // last and appears on top. A top outside the visible children leaves the order unchanged.
        int top = drawingTopPosition - getFirstVisiblePosition();
        if (top < 0 || top >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return top;
        }
        return i < top ? i : i + 1;
    }

    /**
     * Children that the adapter made anew get their edit state; an item in flight keeps its own.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (!toOtherGridAnimating) {
            updateEditAnimations();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackPress(ev);
        // Once a drag is on, the grid keeps every event, so the children never see the gesture.
        return dragView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPress(ev);
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Translation is the finger's offset from the down point, so the cell's grab point
                // stays under the finger.
                dragView.setTranslationX(ev.getX() - downX);
                dragView.setTranslationY(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
                // the dragged cell goes back to its place first, so that the cell under the finger is the one dropped on
                dragView.setTranslationX(0);
                dragView.setTranslationY(0);
                drop(pointToPosition((int) ev.getX(), (int) ev.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still resets the cell and reports onDragStoped, but with no
                // target nothing moves.
                drop(INVALID_POSITION);
                break;
            default:
                break;
        }
        // All events are consumed while dragging, so the base GridView does not scroll or click.
        return true;
    }

    private void trackPress(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                // Any timer left from an earlier gesture is cancelled before a new one is posted.
                removeCallbacks(longPress);
                // No timer starts when the press missed every item or a drag is already under way.
                if (downPosition != INVALID_POSITION && dragView == null) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop check applies only before the drag starts; afterwards, movement is the
                // drag itself.
                if (dragView == null && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                    removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                break;
            default:
                break;
        }
    }

    private void startDrag() {
        // Checked again when the timer fires, because the owner may have started a fly-over since
        // the down.
        if (toOtherGridAnimating || !isEditable(downPosition)) {
            return;
        }
        // Null when the pressed item is no longer among the laid-out children.
        View child = getChildAt(downPosition - getFirstVisiblePosition());
        if (child == null) {
            return;
        }
        setEditMode(true);
        // Stops the enclosing scroll view from taking over the gesture while the cell is held.
        getParent().requestDisallowInterceptTouchEvent(true);
        dragPosition = downPosition;
        dragView = child;
        // The wobble is stopped on the held cell, and the scale of 1.1 marks it as lifted.
        dragView.clearAnimation();
        dragView.setScaleX(1.1f);
        dragView.setScaleY(1.1f);
        setDrawingTopPosition(dragPosition);
        invalidate();
    }

    private void drop(int target) {
        View view = dragView;
        int from = dragPosition;
        // The drag state is cleared before the listeners run, so isBusy is already false and later
        // events are no longer intercepted.
        dragView = null;
        dragPosition = INVALID_POSITION;
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1f);
        view.setScaleY(1f);
        setDrawingTopPosition(INVALID_POSITION);
        int position = from;
        ListAdapter adapter = getAdapter();
        // Example: dragging 3 onto editable 5 calls moveChannel(3, 5), then onDragHappened(true)
        // and onDragStoped(5). Dropping on a non-editable item, on itself or on empty space moves
        // nothing and reports onDragStoped(3).
        if (target != INVALID_POSITION && target != from && isEditable(target) && adapter instanceof ChannelEditAdapter) {
            ((ChannelEditAdapter) adapter).moveChannel(from, target);
            ((ChannelEditAdapter) adapter).notifyDataSetChanged();
            position = target;
            if (dragListener != null) {
                dragListener.onDragHappened(true);
            }
        }
        if (dragListener != null) {
            dragListener.onDragStoped(position);
        }
        invalidate();
    }

    private boolean isEditable(int position) {
        ListAdapter adapter = getAdapter();
        // A missing adapter, a position out of range and an item that is not a Channel all count
        // as not editable.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        Object item = adapter.getItem(position);
        return item instanceof Channel && ((Channel) item).isEditable;
    }
}
