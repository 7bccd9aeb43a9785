/*
 * The drag owner sets the listeners, and resetState clears the flags, mode, scale and any running
 * animation. startMoveAnimation then drives curX, curY and scale frame by frame. Each move or
 * release that the grid hands over updates the finger point and goes to exactly one listener: the
 * grid-shelf one when inGridShelf is set, else the folder one when inFolder is set, else the shelf
 * one. onDraw reports the first frame drawn after a reset. Detaching from the window drops any
 * animation silently before the state listener is told.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.callback.ActionCallback;
import app.callback.ActionListener;
import app.callback.IndexListener;
import app.callback.TouchEventListener;

/**
 * The floating cover of a shelf drag. It sits in a full-window popup, draws the snapshot around
 * its current point, runs the lift, scale and drop animations and hands each move (1) and release
 * (2) to the grid that owns the drag: the shelf, the open folder, or the shelf after the book has
 * left its folder (inGridShelf).
 */
public class BookDragView extends View {

	public interface ViewStateListener {
		void onDetached();
	}

	/** Set while the cover is shrunk over a merge target. */
	public boolean flagged;
	/** While either is set, an animation moves the cover; otherwise it follows the finger. */
	public boolean followX;
	public boolean followY;
	public boolean inFolder;
	public boolean inGridShelf;

	private int mode;
	private Drawable drawable;
	private float curX;
	private float curY;
	private float scale = 1f;
	/**
	 * NaN means no finger point is known yet; startMoveAnimation then takes its target as that
	 * point, so a frame that follows the finger never draws at NaN.
	 */
	private float fingerX = Float.NaN;
	private float fingerY;
	private float lastTouchY;
	private long lastTouchTime;
	private boolean visibleReported;
	private ValueAnimator animator;
	private IndexListener visibleListener;
	private ActionListener animationListener;
	private ShelfCallbacks.IDragOnBookShelfListener shelfListener;
	private TouchEventListener folderListener;
	private ShelfCallbacks.IDragToGridShelfListener gridListener;
	private ActionCallback recycleFolderListener;
	private ViewStateListener stateListener;

	public BookDragView(Context context) {
		super(context);
	}

	public BookDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void resetState() {
		if (animator != null) {
			animator.removeAllListeners();
			// The listeners are removed first because cancel would otherwise still report an end
			// (2) for the dropped animation.
			animator.cancel();
			animator = null;
		}
		// The drawable, the listeners and curX and curY keep their values.
		flagged = followX = followY = inFolder = inGridShelf = false;
		mode = 0;
		scale = 1f;
		fingerX = Float.NaN;
		visibleReported = false;
	}

	/** Mode 1: the finger is up, and touches are no longer handed on. */
	public void setmMode(int mode) {
		this.mode = mode;
	}

	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable;
		invalidate();
	}

	/**
	 * Moves the cover from (fromX, fromY) to (toX, toY) while scaling it. The animation listener
	 * hears (1, code, order) at the start and (2, code, order) at the end; a running animation is
	 * ended first, so its end is always reported.
	 */
	public void startMoveAnimation(final float fromX, final float toX, final float fromY, final float toY,
			final float fromScale, final float toScale, long duration, final int code, final int order) {
		if (Float.isNaN(fingerX)) {
			fingerX = toX;
			fingerY = toY;
		}
		if (animator != null) {
			// end() jumps the old animation to its last frame and fires its end (2) now, before
			// the new start (1). Its end handler also clears the animator field, which is then set
			// to the new animation below.
			animator.end();
		}
		final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
		anim.setDuration(duration);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				scale = fromScale + (toScale - fromScale) * f;
				// With from 100, to 300 and f 0.25, curX is 150. When neither flag is set, only
				// the scale animates and the cover keeps to the finger.
				if (followX || followY) {
					curX = fromX + (toX - fromX) * f;
					curY = fromY + (toY - fromY) * f;
				} else {
					curX = fingerX;
					curY = fingerY;
				}
				invalidate();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (animationListener != null) {
					animationListener.onAction(1, code, order);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the current animator clears the field, so a late end of an older animation
				// leaves a newer one in place.
				if (animator == anim) {
					animator = null;
				}
				if (animationListener != null) {
					animationListener.onAction(2, code, order);
				}
			}
		});
		animator = anim;
		anim.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Move maps to 1, up and cancel map to 2, and down and pointer actions give 0 and are
		// swallowed.
		int type = action == MotionEvent.ACTION_MOVE ? 1
				: (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? 2 : 0;
		if (mode == 1 || type == 0) {
			return true;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		// During a follow animation the finger point is still recorded for later frames but not
		// drawn.
		if (!followX && !followY) {
			curX = fingerX;
			curY = fingerY;
			invalidate();
		}
		if (inGridShelf) {
			if (gridListener != null) {
				gridListener.onDragToGrid(type, event, lastTouchY, lastTouchTime);
			}
		} else if (inFolder) {
			if (folderListener != null) {
				folderListener.onTouchEvent(type, event);
			}
		} else if (shelfListener != null) {
			shelfListener.onAction(type, event);
		}
		// These are stored after the listener call, so the grid-shelf listener receives the
		// previous event's Y and time along with the current event.
		lastTouchY = event.getY();
		lastTouchTime = event.getEventTime();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(curX, curY);
		canvas.scale(scale, scale);
		drawable.draw(canvas);
		canvas.restore();
		// Only a frame that has a drawable counts, and only once until resetState clears the flag.
		if (!visibleReported && visibleListener != null) {
			visibleReported = true;
			visibleListener.onIndexChanged(1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		if (stateListener != null) {
			stateListener.onDetached();
		}
	}

	/** The drop is done: the folder that the book came from may close its popup. */
	public void onRecycleFolder() {
		if (recycleFolderListener != null) {
			recycleFolderListener.onAction();
		}
	}

	public void setmIBookDragViewVisibleListener(IndexListener listener) {
		visibleListener = listener;
	}

	public void setmIDragAnimationListener(ActionListener listener) {
		animationListener = listener;
	}

	public void setmIDragOnBookShelfListener(ShelfCallbacks.IDragOnBookShelfListener listener) {
		shelfListener = listener;
	}

	public void setmIDragOnBookFolderListener(TouchEventListener listener) {
		folderListener = listener;
	}

	public void setmIDragToGridShelfListener(ShelfCallbacks.IDragToGridShelfListener listener) {
		gridListener = listener;
	}

	public void setmIRecyleFolderListener(ActionCallback listener) {
		recycleFolderListener = listener;
	}

	public void setonViewStateChangeListener(ViewStateListener listener) {
		stateListener = listener;
	}
}
