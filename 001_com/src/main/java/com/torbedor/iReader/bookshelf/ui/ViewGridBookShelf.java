/*
 * Runs a themed book grid and all drag-and-drop on it: reordering covers, merging two books into a
 * new folder, dropping a book into an existing folder, and dragging a book out of a folder back
 * onto the grid. A long press calls startDrag, which snapshots the cover into a BookDragView shown
 * in a full-screen PopupWindow; that view reports moves and releases through
 * dragOnBookShelfListener to handleDragMove and handleDragRelease. Drags that start inside a
 * folder are wired by setFolderInfo and reach handleFolderDrag and handleDragDrop through
 * dragToGridListener. Order and folder changes are written through DBAdapter, then the adapter
 * count is updated and a one-shot pre-draw listener animates the shifted items. Inherited fields
 * such as dragPosition, touchX, touchY, reorderEnabled and dragAnimFinished carry drag state
 * between these steps, and reset clears the local state before each long-press drag.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import app.callback.ActionListener;
import app.callback.CountProvider;
import app.callback.ImageViewListener;
import app.callback.IndexCallback;
import app.callback.IndexListener;
import app.callback.ProgressCallback;
import app.callback.StateCallback;
import app.callback.VoidCallback;

public class ViewGridBookShelf extends AbsViewGridBookShelf {

	// Resources
	private Drawable dockLayer;
	/**
	 * Set together by loadThemeDrawables: all three are loaded for the default or wood theme and
	 * all nulled otherwise, and onDraw skips its background work when any of them is null.
	 */
	private Drawable centerLayer;
	private Drawable topBackground;


	/**
	 * Passed to dragView.setmMode: MODE_ACTIVE once the finger lifts, MODE_IDLE when the drag view
	 * detaches.
	 */
	private static final int MODE_IDLE = 0;
	private static final int MODE_ACTIVE = MODE_IDLE + 1;

	/**
	 * Copied from BookImageView.contentBottom on each themed onDraw and used as the center layer's
	 * height; -1 until then.
	 */
	private int layerHeight = -1;
	/**
	 * Adapter position of the cover currently enlarged as a merge target, or -1 when none;
	 * resetHoverState shrinks that cover and clears this.
	 */
	private int lastHoverPosition = -1;
	/**
	 * 0 means the finger sits inside a cover's hover rect (merge), 1 means it is hovering for a
	 * reorder, -1 neither. Only handleFolderDrag sets 0, and the release handlers merge only when
	 * it is 0.
	 */
	private int moveState = -1;
	/**
	 * Start scale for the next drag image animation: set to 1.1 when the lift (id 10) or restore
	 * (id 13) animation ends, to 1 when the shrink (id 14) ends, and back to 1 by reset.
	 */
	private float dragScale = 1;
	/**
	 * Captured in startDrag; a dragged folder is only animated back on release, and
	 * reorderDraggedBook looks up its order by class name instead of by id.
	 */
	private boolean dragIsFolder;

	/**
	 * Lets createFolderAt succeed once per folder drag; setFolderInfo clears it.
	 */
	private boolean folderCreated = false;
	/**
	 * gridTop value seen on the previous updateFirstPosition call, used to decide when the window
	 * position must be measured again.
	 */
	protected int lastTopOffset = -1;
	/**
	 * Set by setFolderInfo; while true, handleFolderDrag ignores moves and handleDragDrop only
	 * keeps a copy of the drop event for later replay.
	 */
	public boolean folderMode;
	/**
	 * Top padding in pixels; besides the view padding it also shifts touchY and the downward
	 * auto-scroll threshold.
	 */
	private int paddingTop;
	/**
	 * While true, the cached first and second child positions are not measured; reset clears it.
	 */
	private boolean guideMode;
	private boolean drawnOnce;
	private DrawCompleteListener drawCompleteListener;
	/**
	 * Copy made by MotionEvent.obtain, so it must be recycled; reset does that.
	 */
	private MotionEvent pendingMotionEvent;
	/**
	 * Its isScrollAtZero result picks which formula updateDragPosition uses for touchY.
	 */
	private ViewShelfHeadParent headParent;
	/**
	 * The only thing dismissDragPopup calls.
	 */
	private VoidCallback notifyListener;

	/**
	 * Called at the end of every dispatchDraw, after the children have been drawn.
	 */
	interface DrawCompleteListener {
		void onDrawComplete();
	}

	/**
	 * Each constructor runs init after the superclass constructor, so padding, theme drawables and
	 * item listeners are set before the first layout.
	 */
	public ViewGridBookShelf(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ViewGridBookShelf(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * The top padding is computed before setPadding so the first layout already reserves the
	 * folder panel and title bar height.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		paddingTop = computeTopPadding();
		loadThemeDrawables();
		setPadding(getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), paddingTop, getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), Util.dipToPixel2(context, 10));
		// With clipping off, children keep drawing while they scroll through the padding area
		// instead of being cut at its edge.
		setClipToPadding(false);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// dragPosition comes from the inherited touch handling; a click on any other
				// position is ignored, and the visible-range check keeps the child lookup offset
				// valid.
				if (dragPosition != position) return;
				if (dragPosition <= getLastVisiblePosition() && dragPosition >= getFirstVisiblePosition()) {
					if (bookItemClickListener != null) {
						bookItemClickListener.onBookItemClick(view, 0);
					}
				}
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed, so no drag starts while
				// another tab is selected.
				if(!MainTabConfig.isShelfSelected()){
					return false;
				}
				// Runs before any drag checks, so hover state, timers and a held drop event from
				// an earlier drag are cleared and reordering is enabled again even when no drag
				// starts.
				reset();
				if (dragDisabled) return false;
				if (dragPosition != position) return false;
				if (dragPosition <= getLastVisiblePosition() && dragPosition >= getFirstVisiblePosition()) {
					BookImageView bookView = getBookView(dragPosition - getFirstVisiblePosition());
					if(bookView == null){
						// The press is consumed without starting a drag when the cell has no cover
						// view.
						return true;
					}

					if (!bookView.isFolder) {
						BookItem2 books = bookView.getBookItem(0);
						// A single item with bookType 13 consumes the long press but is never
						// dragged.
						if(books != null && books.bookType == 13){
							return  true;
						}
					}

					// downX and downY are the inherited coordinates of the finger's last
					// touch-down.
					startDrag(downX, downY);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Takes a child index, not an adapter position, so callers subtract getFirstVisiblePosition;
	 * getChildAt returns null for an index outside the children, and so does this method.
	 */
	private BookImageView getBookView(int position){
		View view = getChildAt(position);
		if(view == null){
			return null;
		}
		return (BookImageView) view.findViewById(R.id.iv_item_view);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The cached first and second child positions are refreshed before the children draw, and
		// the listener is told only after they have drawn.
		updateFirstPosition();
		updateSecondPosition();
		super.dispatchDraw(canvas);
		if (drawCompleteListener != null) {
			drawCompleteListener.onDrawComplete();
		}
	}

	/**
	 * deter second child's position value only in draw process
	 */
	private void updateSecondPosition() {
		// Util.position2 is measured once: any nonzero x means a value is already cached.
		if (guideMode || Util.position2[0] != 0) {
			return;
		}

		View view = getChildAt(1);
		if (view == null) {
			return;
		}
		Util.determinSecondPosition(view);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Clears the shared static content bottom before the superclass handles the new size; -1
		// is also layerHeight's starting value.
		BookImageView.contentBottom = -1;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!drawnOnce) {
			drawnOnce = true;
			LOG.time("onDraw");
		}
		// The getChildAt(0) call below needs at least one child, so an empty grid or a theme
		// without these drawables draws only the default way.
		if (topBackground == null || centerLayer == null || dockLayer == null || getChildCount() <= 0) {
			super.onDraw(canvas);
			return;
		}
		//先初始化第一个位置的值
		updateFirstPosition();
		int top = getChildAt(0).getTop();
		if (topBackground != null) {

			//draw background
			topBackground.setBounds(0, 0, getWidth(), getHeight());
			topBackground.draw(canvas);


			// The center layer height follows the content bottom that BookImageView shares across
			// covers.
			layerHeight = BookImageView.contentBottom ;
			int dockTop = top + layerHeight - BookImageView.paddingBottom;
		}
		super.onDraw(canvas);

	}


	/**
	 * save and restore keep the translation from leaking into later drawing on the same canvas;
	 * the layer is as wide as the view and layerHeight tall.
	 */
	private final void drawCenterLayer(int offset, Canvas canvas) {
		if (centerLayer == null) {
			return;
		}

		canvas.save();
		canvas.translate(0, offset);
		centerLayer.setBounds(0, 0, getWidth(), layerHeight);
		centerLayer.draw(canvas);
		canvas.restore();
	}

	/**
	 * The dock layer is drawn one pixel taller than the theme's dock height dimension.
	 */
	private final void drawDockLayer(int offset, Canvas canvas) {
		if (dockLayer == null) {
			return;
		}
		canvas.save();
		canvas.translate(0, offset);
		dockLayer.setBounds(0, 0, getWidth(), ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_dock_height) + 1);
		dockLayer.draw(canvas);
		canvas.restore();
	}


	/**
	 * deter first child's position value only in draw process
	 */
	private void updateFirstPosition() {
		// Example of the gridTop check: gridTop -1 is measured as 300 with lastTopOffset -1; the
		// next call sees -1 != 300, measures again and stores 300; a third call finds them equal
		// and skips. When the view's window Y equals the status bar height, gridTop is reset to
		// -1, so the measuring repeats on every draw.
		if (guideMode) {
			return;
		}
		//获得第一个义务的位置
		if (gridTop == -1 || lastTopOffset != gridTop) {
			lastTopOffset = gridTop;
			int[] loc = new int[2];
			getLocationInWindow(loc);
			// gridTop is the view's window Y less the status bar offset from IMenu.
			gridTop = loc[1] - IMenu.getDetaStatusBar();
			if (loc[1] == Util.getStatusBarHeight()) {
				gridTop = -1;
			}
			// Upward auto-scroll starts when rawTouchY is above half a folder's height.
			scrollUpBound = BookImageView.folderHeight / 2;
		}

		// Util.position1 is measured only while both coordinates are 0.
		if (Util.position1[0] != 0 || Util.position1[1] != 0)
			return;

		Util.determinFirstPosition(getChildAt(0));
	}

	/**
	 * load theme dim and bitmaps
	 */
	public void loadThemeDrawables() {
		// Any exception leaves the earlier drawables in place; postInvalidate requests a redraw
		// even when called off the UI thread.
		try {
			if (ThemeManager.getInstance().isDefaultTheme() || ThemeManager.getInstance().getBoolean(
					R.bool.is_wood)) {
				centerLayer = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_center);
				dockLayer = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_dock);
				topBackground = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_top_bg);
			} else {
				centerLayer = null;
				dockLayer = null;
				topBackground = null;
			}
			postInvalidate();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the controller intercepts, the event is reported as consumed and neither the grid
		// nor its children see it.
		if (shelfController != null && shelfController.shouldInterceptTouch()) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	//------------------以下是拖动合并书架的文件的代码--------------------------------

	@SuppressLint("RtlHardcoded")
	private void startDrag(float x, float y) {

		// 生成镜像
		BookImageView bookView = getBookView(dragPosition - getFirstVisiblePosition());
		// No drag starts when the pressed cell has no cover view.
		if (null == bookView) {
			return;
		}
		// Animation and color filter are cleared first so the drawing cache captures the cover as
		// it normally looks.
		bookView.clearAnimation();
		bookView.setDrawableColorFilter(false);
		// In Normal shelf mode the cover is switched to its Selected look before the snapshot, so
		// the floating copy shows that look.
		if (BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
			bookView.setmImageStatus(BookImageView.ImageStatus.Selected);
		}
		// The bitmap is created from the drawing cache before destroyDrawingCache below; if
		// creating it throws, the drag is abandoned with nothing shown.
		bookView.setDrawingCacheEnabled(true);
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(bookView.getDrawingCache());
			VolleyLoader.getInstance().addCache("drag_bitmap_cache", bitmap);
		} catch (Exception e) {
			return;
		}
		bookView.destroyDrawingCache();

		dragItem = bookView.getBookItem(0);
		dragIsFolder = bookView.isFolder;

		// The same drag view inside dragContainer is reused for every drag, so resetState clears
		// what the previous drag left on it.
		dragView = (BookDragView) dragContainer.findViewById(R.id.bookshelf_book_image);
		dragView.resetState();
		dragView.inFolder = false;
		// -1 for width and height is MATCH_PARENT, so the popup spans the window and the drag
		// image can move anywhere over it.
		dragPopup = new PopupWindow(dragContainer, -1, -1);
		Util.setPopupWindowLayoutType(dragPopup, 65536);

		dragView.followY = true;
		int viewOffsetY;
		int viewOffsetX;

		int[] loc = new int[2];
		// The lift animation runs from the cover's center in window coordinates (status bar offset
		// removed) to the finger, scaling from dragScale to 1.1 over 200 ms with id 10; when it
		// ends, dragAnimationListener stops following Y, sets dragScale to 1.1 and calls the
		// long-click listener.
		bookView.getLocationInWindow(loc);
		viewOffsetX = loc[0];
		viewOffsetY = loc[1] - IMenu.getDetaStatusBar();
		dragView.startMoveAnimation(viewOffsetX + BookImageView.viewCenterX, x, viewOffsetY + BookImageView.savedCenterY, y - IMenu.getDetaStatusBar(), dragScale,
				1.1f, 200L, 10, -1);

		BitmapDrawable b = new BitmapDrawable(bitmap);
		// Bounds are centered on the drag point with the translateY strip above. Example: a
		// 200x300 cover with translateY 20 gives halfWidth 100 and halfHeight 140, so bounds
		// (-100, -160, 100, 140), still 200 by 300.
		int halfWidth = Math.round(bookView.getWidth() / 2.0f);
		int halfHeight = Math.round((bookView.getHeight() - BookImageView.translateY) / 2.0f);
		b.setBounds(new Rect(-halfWidth, -BookImageView.translateY - halfHeight, halfWidth, halfHeight));
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			b.setColorFilter(Util.getNightModeColorFilter());
		}
		dragView.setImageDrawable(b);
		dragView.setmIDragAnimationListener(dragAnimationListener);
		dragView.setmIDragOnBookShelfListener(dragOnBookShelfListener);
		// State 1 fires when the drag view first shows; the listener removes itself, and the
		// posted task records the hidden position and hides the original cell so only the floating
		// copy is seen.
		dragView.setmIBookDragViewVisibleListener(new IndexListener() {
			@Override
			public void onIndexChanged(int type) {
				switch (type) {
					case 1:
						if (dragView != null) {
							dragView.setmIBookDragViewVisibleListener(null);
						}

						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								hiddenItemManager.setHiddenPosition(dragPosition);

								View view = getChildAt(dragPosition - getFirstVisiblePosition());
								if (view != null) {
									view.setVisibility(View.INVISIBLE);
								}
							}
						});

						break;
				}
			}
		});
		// On detach the drag references are dropped and the controller switches to Edit_Normal for
		// the source cover.
		dragView.setonViewStateChangeListener(new BookDragView.ViewStateListener() {

			@Override
			public void onDetached() {
				if (dragView != null) {
					dragView.setmMode(MODE_IDLE);
				}
				dragPopup = null;
				dragView = null;
				if (shelfController != null) {
					BookImageView view = getBookView(dragPosition - getFirstVisiblePosition());
					shelfController.changeShelfMode(BookShelfFragment.ShelfMode.Edit_Normal, view, null);
				}
			}
		});
		try {
			// Shown at the window's top-left; a failure to show is logged and setup continues.
			dragPopup.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, 0);
		} catch (Throwable e) {
			LOG.e(e);
		}
		// The adapter must implement CountProvider, or the cast throws; it receives dragPosition
		// here and -100 when a drag finishes.
		countProvider = (CountProvider) getAdapter();
		if (countProvider != null) {
			countProvider.setCount(dragPosition);
		}
	}

	/**
	 * Each move schedules the auto-scroll check 10 ms later; while auto-scroll runs, or before the
	 * lift animation ends, no hover or reorder logic runs.
	 */
	private void handleDragMove(MotionEvent event) {
		if (autoScrolling) return;
		Util.resetLastClickTime();
		postDelayed(autoScrollRunnable, 10);
		if (!reorderEnabled) {
			return;
		}
		if (!dragAnimFinished) {
			return;
		}
		int position = findPositionAt((int) touchX, (int) touchY);
		long now = event.getEventTime();
		// Timing example: the finger enters position 5 at time t; after hoverDelay has passed,
		// moveState becomes 1 and the timer restarts, and a move more than reorderDelay after that
		// restart triggers the reorder.
		if (position != dragPosition && position != -1) {
			if (position != lastMovePosition) {
				restoreDragScale();
				resetHoverState();
				hoverStartTime = now;
			}
			if (now - hoverStartTime > hoverDelay) {
				// 滑动速度过快不触发移动,3*velocityThreshold为快速滑动判断临界值
				if ((int) (Math.abs(touchY - velocityStartY) * 1000.0F / (now - velocityStartTime)) > velocityThreshold * 3) return;
				BookImageView view = getBookView(position - getFirstVisiblePosition());
				if (view == null) return;
				if (moveState != 1) {
					hoverStartTime = now;
				}
				moveState = 1;
				restoreDragScale();
				resetHoverState();
				if (now - hoverStartTime > reorderDelay) {
					// Moving forward, a finger on the left part of the target inserts before it.
					// Example: dragging from 2 over the left side of 5 targets 4, which puts the
					// book just ahead of the item that was at 5 once the gap at 2 closes.
					if (position > dragPosition
							&& touchX < view.getRight() - BookImageView.paddingRight - hoverInset
							&& touchY < view.getBottom()) position--;
					if (position != dragPosition) {
						hiddenItemManager.setHiddenPosition(position);
						reorderDraggedBook(position);
					} else {
						// The adjustment landed back on the drag's own slot, so only the hover and
						// scale effects are undone.
						resetDragState();
					}
				}
			}
		} else {
			// Over its own slot or over no item the drag leaves the reorder state.
			moveState = -1;
			restoreDragScale();
			resetHoverState();
		}
		lastMovePosition = position;
	}

	/**
	 * Any hidden cell is shown again first; dragged folders, and any release outside the merge
	 * state, just fly back to their slot.
	 */
	private void handleDragRelease() {
		hiddenItemManager.setHiddenPosition(-1);
		dismissDragPopup();
		if (dragView == null) {
			return;
		}

		dragView.setmMode(MODE_ACTIVE);
		if (dragIsFolder) {
			animateDragBackToGrid();
			return;
		}
		if (moveState != 0) {
			animateDragBackToGrid();
			return;
		}
		// Releasing over the drag's own slot or over empty space cancels the merge and flies back.
		int position = findPositionAt((int) touchX, (int) touchY);
		if (position == dragPosition || position == -1) {
			cancelDragMove();
			return;
		}

		BookImageView bookView = getBookView(position - getFirstVisiblePosition());
		if (bookView == null) {
			return;
		}
		dragView.followX = true;

		int viewOffsetY;
		int viewOffsetX;
		int[] loc = new int[2];
		bookView.getLocationInWindow(loc);
		viewOffsetX = loc[0];
		viewOffsetY = loc[1] - IMenu.getDetaStatusBar();
		// The drag image flies from the finger to the target cover's center, scaling from
		// dragScale to coverScaleRatio over 300 ms with id 11, which only marks the animation
		// finished.
		float offsetX = viewOffsetX + BookImageView.coverCenterX;
		float offsetY = viewOffsetY + BookImageView.topCoverCenterYSaved;
		long animDur = 300;
		dragView.startMoveAnimation(touchX, offsetX, getDragStartY(), offsetY, dragScale, BookImageView.coverScaleRatio, animDur, 11, -1);
		// Dropping on a folder: when the cover's animation reports state 2, the book is moved into
		// that folder with an order one below the folder's current first item, so it sorts ahead
		// of the others.
		if (bookView.isFolder) {
			bookView.setBookInFoldAnimArgs();
			bookView.setBookCounts(bookView.getItemCount());
			bookView.showCoversGrid = true;
			bookView.setmITransAnimationListener(new StateCallback() {
				@Override
				public void onStateChanged(int state) {
					switch (state) {
						case 0:
							break;
						case 2:
							BookItem2 orig = dragItem;
							if (null != orig) {
								DBAdapter.getInstance().updateBookClass(orig.fileSize, bookView.getFolderName());
								int tempOrder = DBAdapter.getInstance().queryFirstInFolderOrder(bookView.getFolderName());
								DBAdapter.getInstance().updateShelfItemAll(orig.fileSize, bookView.getFolderName(), tempOrder - 1, -1, 3);
							}
							afterFolderCreate(bookView);
							break;
					}
				}
			});
			bookView.setReduceBgAnimArgs();
			bookView.isSelectedState = false;
			bookView.showBackground = true;
			bookView.startBookInFoldAnimation(animDur);
			return;
		}
		// Dropping on a single book creates a new folder that holds both books once the cover's
		// animation reports state 2.
		bookView.setSingleBookAnimArgs();
		bookView.showSingleCover = true;
		bookView.showCoversGrid = true;
		bookView.setmITransAnimationListener(new StateCallback() {
			@Override
			public void onStateChanged(int state) {
				switch (state) {
					case 0:
						break;
					case 2:
						// 初始化书籍位于文件夹中的位置
						BookItem2 orig = dragItem;
						BookItem2 b = bookView.getBookItem(0);
						if (null == b) return;
						int position = DBAdapter.getInstance().queryShelfOrderById(b.fileSize);
						// 算文件名
						if (orig != null) {
							// 找尽量第一个的文件名
							int folderIdx = 1;
							// Picks the lowest unused folder name: with suffixes 1 and 2 taken,
							// folderIdx becomes 3. If every name up to the loop limit exists,
							// folderIdx stays 1.
							for (int i = 1; i < 100000; i++) {
								if (!DBAdapter.getInstance().queryIfExisClassNameFolder(APP.getString(
										R.string.bksh_folder) + i)) {
									folderIdx = i;
									break;
								}
							}
							String className = APP.getString(R.string.bksh_folder) + folderIdx;
							// Locking the DBAdapter instance serializes this block with the other
							// blocks here that lock it; both class changes, both item updates and
							// the new folder row commit in one transaction. The dragged book gets
							// 1000000 and the target 1000001, and the folder row is inserted at
							// the target's old shelf order, taking its place.
							synchronized (DBAdapter.getInstance()) {
								// 加事务
								DBAdapter.getInstance().beginTransaction();
								// 更新书籍所在文件夹
								DBAdapter.getInstance().updateBookClass(orig.fileSize, className);
								DBAdapter.getInstance().updateBookClass(b.fileSize, className);
								// 更改书籍shelfType
								DBAdapter.getInstance().updateShelfItemAll(orig.fileSize, className, 1000000, -1, 3);
								DBAdapter.getInstance().updateShelfItemAll(b.fileSize, className, 1000001, -1, 3);
								// 插入新项
								DBAdapter.getInstance().insertShelfItemFolder(className, position);
								DBAdapter.getInstance().setTransactionSuccessful();
								DBAdapter.getInstance().endTransaction();
							}
						}
						if (b != null) {
							BookShelfCache.getInstance().removeFolderById(Long.valueOf(b.fileSize));
						}
						afterFolderCreate(bookView);
						TaskMgr.getInstance().addFeatureTask(2);
						break;
				}
			}
		});
		bookView.setReduceBgAnimArgs();
		bookView.isSelectedState = false;
		bookView.showBackground = true;
		bookView.startSingleBookAnimation(animDur);
	}

	// Moves the dragged book out of its folder onto the shelf at the given
	// position, shifting the following items by one.
	private boolean createFolderAt(int position) {
		// Only a book not yet placed on the grid (dragPosition -1) is placed, and only once per
		// folder drag; later hover moves fall through to the reorder logic in handleFolderDrag.
		if (dragPosition != -1) return false;
		if (folderCreated) {
			return false;
		}

		int newOrder = -1;
		BookImageView hovered = getBookView(position - getFirstVisiblePosition());
		if (hovered != null) {
			BookItem2 hoverB = hovered.getBookItem(0);
			if (hoverB != null) {
				// Over a folder or ordinary book, the new book takes that item's order and every
				// order from there to the last is shifted up by one; over a bookType 13 item it is
				// appended after the last order.
				if (hovered.isFolder) {
					newOrder = DBAdapter.getInstance().queryShelfOrderByClass(hoverB
							.version);
					int maxOrder = DBAdapter.getInstance().queryLastOrder();
					DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(newOrder,
							maxOrder);
				} else if (hoverB.bookType == 13) {
					newOrder = DBAdapter.getInstance().queryLastOrder() + 1;
				} else {
					newOrder = DBAdapter.getInstance().queryShelfOrderById(hoverB.fileSize
					);
					int maxOrder = DBAdapter.getInstance().queryLastOrder();
					DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(newOrder,
							maxOrder);
				}
			}
		}

		// Nothing usable under the finger appends the book: a last order of 7 gives 8, and a
		// negative result is raised to 0.
		if (newOrder == -1) {
			newOrder = DBAdapter.getInstance().queryLastOrder() + 1;
			if (newOrder < 0) newOrder = 0;
		}

		long bookId = dragItem.fileSize;
		DBAdapter.getInstance().updateShelftype(bookId, 1);
		DBAdapter.getInstance().updateShelfOrderById(bookId, newOrder);
		// dragItem.version serves as the folder's class name here, as it does in the other folder
		// queries in this class.
		DBAdapter.getInstance().deleteFolderIfIsEmpty(dragItem.version);
		countProvider = (CountProvider) getAdapter();
		countProvider.setCount(position);
		dismissDragPopup();
		folderCreated = true;
		ViewTreeObserver obs = getViewTreeObserver();
		// The one-shot pre-draw listener runs once the adapter has laid out the new order; it
		// removes itself first so it fires once, then sets dragPosition and animates from the last
		// visible item to the new slot when the shelf has more than one item.
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				obs.removeOnPreDrawListener(this);
				dragPosition = position;
				final int last = getLastVisiblePosition();
				if (CloudBookshelfSync.getInstance().getShelfItemCount() > 1) {
					animateItems(last, dragPosition);
				}
				return true;
			}
		});

		return true;
	}

	/**
	 * Wires a drag that begins inside an open folder: both listeners go onto the given drag view,
	 * and folderCreated is cleared so createFolderAt can place the book once.
	 */
	public void setFolderInfo(BookItem2 book, BookDragView drawingView) {
		folderMode = true;
		dragView = drawingView;
		dragItem = book;
		dragView.setmIDragAnimationListener(dragAnimationListener);
		dragView.setmIDragToGridShelfListener(dragToGridListener);
		folderCreated = false;
	}

	public void handleFolderDrag(MotionEvent event, float lastTouchX, long lastTouchTime) {
		if (folderMode) return;

		// Removing before posting keeps a single pending auto-scroll check per move.
		removeCallbacks(autoScrollRunnable);
		postDelayed(autoScrollRunnable, 10);
		if (!reorderEnabled) {
			return;
		}
		if (!dragAnimFinished) {
			return;
		}

		updateDragPosition(event);

		// Touch coordinates are updated before this check so auto-scroll and the drop handlers see
		// the latest finger position even while scrolling.
		if (autoScrolling) return;

		long now = event.getEventTime();
		int position = findPositionAt((int) touchX, (int) touchY);
		if (position == dragPosition || position == -1) {
			moveState = -1;
			restoreDragScale();
			resetHoverState();
			lastMovePosition = position;
			return;
		}

		if (position != lastMovePosition) {
			restoreDragScale();
			resetHoverState();
			hoverStartTime = now;
		}

		if (now - hoverStartTime <= hoverDelay) {
			lastMovePosition = position;
			return;
		}

		// ignore if the gesture moves too fast
		float dy = Math.abs(event.getY() - lastTouchX);
		long delay = now - lastTouchTime;
		if ((int) (dy * 1000.0F / delay) > velocityThreshold * 3) {
			lastMovePosition = position;
			hoverStartTime = now;
			return;
		}


		BookImageView hoveredCover = getBookView(position - getFirstVisiblePosition());

		if (hoveredCover == null) {
			return;
		}

		// Inner hover rect example: a cover spanning 0..200 by 0..300, with side paddings 10,
		// hoverInset 15, translateY 20, paddingTop 5 and paddingBottom 10, gives (25, 25, 175,
		// 290). Inside it the drag merges, outside it reorders.
		Rect hoverRect = new Rect(hoveredCover.getLeft() + BookImageView.paddingLeft + hoverInset,
				hoveredCover.getTop() + BookImageView.translateY + BookImageView.paddingTop,
				hoveredCover.getRight() - BookImageView.paddingRight - hoverInset,
				hoveredCover.getBottom() - BookImageView.paddingBottom);

		// 手指落到书上触发合并，落到屏幕边缘触发重排

		if (hoverRect.contains((int) touchX, (int) touchY)) {
			// Entering the merge state restarts the hover timer; the cover under the finger is
			// enlarged, the one hovered before is shrunk back, and the drag image shrinks.
			if (moveState != 0) {
				hoverStartTime = now;
			}
			moveState = 0;
			if (lastHoverPosition != -1 && lastHoverPosition != position) {
				resetHoverState();
			}
			enlargeBook(hoveredCover);
			enlargeDragScale();
			lastHoverPosition = position;

			lastMovePosition = position;
			return;
		}

		if (moveState != 1) {
			hoverStartTime = now;
		}

		moveState = 1;
		restoreDragScale();
		resetHoverState();

		if (now - hoverStartTime <= reorderDelay) {
			lastMovePosition = position;
			return;
		}

		// With && binding tighter than ||, this is: shelf not empty and either (at or past the
		// next-to-last position with the finger right of the cover's inner edge) or the finger
		// below the cover; then the book goes after the hovered item, otherwise at its slot.
		if (CloudBookshelfSync.getInstance().getShelfItemCount() > 0 &&
				(position >= getAdapter().getCount() - 1
						&& (touchX > hoveredCover.getRight() - BookImageView.paddingRight) ||
						touchY > hoveredCover.getBottom())) {
			if (createFolderAt(position + 1)) {
				return;
			}
		} else {
			if (createFolderAt(position)) {
				return;
			}
		}

		// prevent weird cross row swaps
		if ((position > dragPosition && (position % getNumColumns()) == 0 &&
				position != getCount() - 2) ||
				(position < dragPosition &&
						((position + 1) % getNumColumns()) == 0 &&
						touchX > hoveredCover.getRight() - BookImageView.paddingRight)) {
			return;
		}

		// adjust for pos on left side of view
		if (position > dragPosition && touchX < hoveredCover.getRight() - BookImageView.paddingRight - hoverInset
				&& touchY < hoveredCover.getBottom()) {
			position--;
		}

		if (position != dragPosition) {
			reorderAfterDrop(position);
		} else {
			restoreDragScale();
			resetHoverState();
		}

		lastMovePosition = position;
	}

	/**
	 * While folderMode is set, the drop is kept as a copy and replayed by folderDismissListener
	 * when the folder reports dismiss state 2.
	 */
	public void handleDragDrop(MotionEvent event) {
		if (dragView == null) {
			return;
		}
		dragView.setmMode(MODE_ACTIVE);

		if (folderMode) {
			pendingMotionEvent = MotionEvent.obtain(event);
			return;
		}

		updateDragPosition(event);

		// Outside the merge state the book is placed on the shelf by animateDrop.
		if (moveState != 0) {
			animateDrop();
			return;
		}

		int position = findPositionAt((int) touchX, (int) touchY);
		if (position == dragPosition || position == -1 || folderMode) {
			cancelDragDrop();
			return;
		}

		BookImageView bookView = getBookView(position - getFirstVisiblePosition());
		if (bookView == null) {
			return;
		}
		int viewOffsetX;
		int viewOffsetY;
		dragView.followX = true;
		int[] loc = new int[2];
		bookView.getLocationInWindow(loc);
		viewOffsetX = loc[0];
		viewOffsetY = loc[1] - IMenu.getDetaStatusBar();
		float offsetX = viewOffsetX + BookImageView.coverCenterX;
		float offsetY = viewOffsetY + BookImageView.topCoverCenterYSaved;
		long animDur = 300;
		dragView.startMoveAnimation(touchX, offsetX, getDragStartY(), offsetY, dragScale, BookImageView.coverScaleRatio, animDur, -1, -1);
		if (bookView.isFolder) {
			bookView.setBookInFoldAnimArgs();
			bookView.setBookCounts(bookView.getItemCount());
			bookView.showCoversGrid = true;
			bookView.setmITransAnimationListener(new StateCallback() {
				@Override
				public void onStateChanged(int state) {
					switch (state) {
						case 0:
							break;
						case 2:
							// Once the target folder's animation reaches state 2, the book joins
							// the folder ordered one below its first item, and every other book
							// read from the folder has its shelfItemOrderInFolder raised by one.
							BookItem2 orig = dragItem;
							if (orig != null) {
								synchronized (DBAdapter.getInstance()) {
									// 更新书籍所在文件夹
									DBAdapter.getInstance().updateBookClass(orig.fileSize, bookView.getFolderName());
									int tempOrder = DBAdapter.getInstance().queryFirstInFolderOrder(bookView.getFolderName());
									DBAdapter.getInstance().updateShelfItemAll(orig.fileSize, bookView.getFolderName(), tempOrder - 1, -1, 3);

									Cursor c = DBAdapter.getInstance().queryShelfInFolderItemsByClass(bookView.getFolderName());
									while (c.moveToNext()) {
										long bookId = c.getInt(c.getColumnIndex("shelfItemId"));
										if (bookId != orig.fileSize) {
											int orderInFoler = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
											DBAdapter.getInstance().updateShelfOrderInFolder(bookId, orderInFoler + 1);
										}
									}
									Util.close(c);
								}

							}
							// Falls into the default branch, which does nothing more.
							finishNewFileAnim(bookView);
						default:
							break;
					}
				}
			});
			bookView.setReduceBgAnimArgs();
			bookView.isSelectedState = false;
			bookView.showBackground = true;
			bookView.startBookInFoldAnimation(animDur);

		} else {
			bookView.setSingleBookAnimArgs();
			bookView.showSingleCover = true;
			bookView.showCoversGrid = true;
			bookView.setmITransAnimationListener(new StateCallback() {
				@Override
				public void onStateChanged(int state) {
					switch (state) {
						case 0:
							break;
						case 2:
							// 初始化书籍位于文件夹中的位置
							BookItem2 orig = dragItem;
							BookItem2 b = bookView.getBookItem(0);
							if (b == null) return;
							int position = DBAdapter.getInstance().queryShelfOrderById(b.fileSize);
							// 算文件名
							if (orig != null) {
								// 找尽量第一个的文件名
								int folderIdx = 1;
								// Same lowest-free-name search as in handleDragRelease, with a
								// limit of 10000.
								for (int i = 1; i < 10000; i++) {
									if (!DBAdapter.getInstance().queryIfExisClassNameFolder(APP.getString(
											R.string.bksh_folder) + i)) {
										folderIdx = i;
										break;
									}
								}
								String className = APP.getString(R.string.bksh_folder) + folderIdx;
								synchronized (DBAdapter.getInstance()) {
									// 加事务
									DBAdapter.getInstance().beginTransaction();
									// 更新书籍所在文件夹
									DBAdapter.getInstance().updateBookClass(orig.fileSize, className);
									DBAdapter.getInstance().updateBookClass(b.fileSize, className);
									// 更改书籍shelfType
									DBAdapter.getInstance().updateShelfItemAll(orig.fileSize, className, 1000000, -1, 3);
									DBAdapter.getInstance().updateShelfItemAll(b.fileSize, className, 1000001, -1, 3);
									// 插入新项
									DBAdapter.getInstance().insertShelfItemFolder(className, position);
									DBAdapter.getInstance().setTransactionSuccessful();
									DBAdapter.getInstance().endTransaction();
								}
							}
							if (b != null) {
								BookShelfCache.getInstance().removeFolderById(Long.valueOf(b.fileSize));
							}
							finishNewFileAnim(bookView);
							break;
					}
				}
			});
			bookView.setReduceBgAnimArgs();
			bookView.isSelectedState = false;
			bookView.showBackground = true;
			bookView.startSingleBookAnimation(animDur);
		}
	}

	/**
	 * Example: y 500, status bar offset 60, paddingTop 200. With the head scrolled to zero, touchY
	 * is 500 + 60 + 200 - 120 = 640; otherwise 560. rawTouchY is 560 in both cases and feeds
	 * auto-scroll and the drop animations.
	 */
	private void updateDragPosition(MotionEvent event) {
		touchX = event.getX();
		if (headParent != null && headParent.isScrollAtZero()) {
			touchY = event.getY() + IMenu.getDetaStatusBar() + paddingTop -
					IMenu.getDetaStatusBar() * 2;
		} else {
			touchY = event.getY() + IMenu.getDetaStatusBar();
		}
		rawTouchY = event.getY() + IMenu.getDetaStatusBar();
	}

	/**
	 * flagged marks a shrunk drag image, so the restore runs once; it animates in place back to
	 * 1.1 with id 13, whose end stores 1.1 in dragScale.
	 */
	private void restoreDragScale() {
		if (dragView != null &&
				dragView.flagged) {
			dragView.flagged = false;
			dragView.startMoveAnimation(touchX, touchX, getDragStartY(), getDragStartY(), dragScale, 1.1f, 200, 13, -1);
		}
	}

	/**
	 * Shrinks the drag image in place to 0.95 with id 14; flagged stops repeat starts on every
	 * move, and the end of id 14 stores 1 in dragScale.
	 */
	private void enlargeDragScale() {
		if (dragView != null &&
				!dragView.flagged) {
			dragView.flagged = true;
			dragView.startMoveAnimation(touchX, touchX, getDragStartY(), getDragStartY(), dragScale, 0.95f, 200, 14, -1);
		}
	}

	/**
	 * isSelectedState guards against restarting the 200 ms background growth on every move event.
	 */
	private void enlargeBook(final BookImageView cover) {
		if (cover != null &&
				!cover.isSelectedState) {
			cover.isSelectedState = true;
			cover.showBackground = true;
			cover.setEnlargeBgAnimArgs();
			cover.startBgRectAnimation(200);
		}
	}

	/**
	 * When the shrink animation reports state 2, a plain book hides its background and drops the
	 * listener; a folder keeps its background shown.
	 */
	private void reduceBook(BookImageView cover) {
		if (cover != null &&
				cover.isSelectedState) {
			cover.isSelectedState = false;
			cover.showBackground = true;
			cover.setIBgAnimationListener(new IndexCallback() {
				@Override
				public void onIndexSelected(int index) {
					switch (index) {
						case 0:
							break;
						case 2:
							if (!cover.isFolder) {
								cover.showBackground = false;
								cover.setIBgAnimationListener(null);
							}
							break;
					}
				}
			});
			cover.setReduceBgAnimArgs();
			cover.startBgRectAnimation(200);
		}
	}

	/**
	 * Lets the controller report folder dismiss states, which is how a held drop gets replayed.
	 */
	public void setIGridFolderDismissListener() {
		shelfController.setGridFolderDismissListener(folderDismissListener);
	}

	@Override
	public int getVisibleItemCount() {
		// When the last visible child's first item has bookType 13, it is left out of the count.
		BookImageView bookView = getBookView(getLastVisiblePosition() - getFirstVisiblePosition());
		if (bookView != null) {
			BookItem2 b;
			b = bookView.getBookItem(0);
			if (b != null){
				if(13 == b.bookType){
					return getChildCount() -1 ;
				}
			}
		}
		return getChildCount();
	}


	/**
	 * Scans only the visible children and returns the first folder whose name matches, ignoring
	 * case, or null.
	 */
	public BookImageView findBookByClassName(String className) {
		int firstVisiblePosition = getFirstVisiblePosition();
		int lastVisiblePosition = getLastVisiblePosition();

		for (int i = 0; i < lastVisiblePosition + 1 - firstVisiblePosition; i++) {
			BookImageView view = getBookView(i);
			if (view != null && view.isFolder && view.getFolderName().equalsIgnoreCase(className)) {
				return view;
			}
		}

		return null;
	}

	/**
	 * State 2 replays the drop held in pendingMotionEvent; other states are ignored.
	 */
	private ShelfCallbacks.IOnGridFolderDismissListener folderDismissListener = new ShelfCallbacks.IOnGridFolderDismissListener() {
		@Override
		public void onDismissStateChanged(int type) {
			switch (type) {
				case 2:
					if (pendingMotionEvent != null) {
						handleDragDrop(pendingMotionEvent);
					}
					break;

				default:
					break;
			}
		}

	};

	private float getDragY() {
		return touchY;
	}

	public void setmILongClickListener(ImageViewListener listener) {
		longClickListener = listener;
	}

	public void setiNotifyListener(VoidCallback listener) {
		notifyListener = listener;
	}

	public void setOnBookItemClickListener(BookClickListener listener) {
		bookItemClickListener = listener;
	}

	/**
	 * reorderEnabled is cleared before the work, so at most one reorder runs until reset sets it
	 * again; each early return below leaves it cleared.
	 */
	private void reorderDraggedBook(int position) {
		if (!dragAnimFinished) {
			return;
		}
		if (!reorderEnabled) {
			return;
		}
		reorderEnabled = false;

		BEvent.event("mu0601");
		if (dragItem == null) {
			return;
		}

		// 算出原始位置
		int start;
		int end;
		if (dragIsFolder) {
			start = DBAdapter.getInstance().queryShelfOrderByClass(dragItem.version);
		} else {
			start = DBAdapter.getInstance().queryShelfOrderById(dragItem.fileSize);
		}
		BookImageView bookView = getBookView(position - getFirstVisiblePosition());
		if (bookView == null) {
			return;
		}
		BookItem2 b = bookView.getBookItem(0);
		if (b == null) {
			return;
		}
		if (bookView.isFolder) {
			end = DBAdapter.getInstance().queryShelfOrderByClass(b.version);
		} else {
			end = DBAdapter.getInstance().queryShelfOrderById(b.fileSize);
		}

		// Example: moving from order 3 to 7 lowers orders 3..7 by one and then writes 7 for the
		// dragged item; moving from 7 to 3 raises 3..7 by one and writes 3. Equal orders change
		// nothing.
		if (start < end) {
			DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(start, end);
		} else if (start > end) {
			DBAdapter.getInstance().updateShelfOrderPlus1FromTo(end, start);
		} else {
			return;
		}

		if (dragIsFolder) {
			DBAdapter.getInstance().updateShelfOrderByClass(dragItem.version, end);
		} else {
			DBAdapter.getInstance().updateShelfOrderById(dragItem.fileSize, end);
		}

		countProvider = (CountProvider) getAdapter();
		countProvider.setCount(position);
		dismissDragPopup();

		ViewTreeObserver obs = getViewTreeObserver();
		previousPosition = dragPosition;
		dragPosition = position;
		// Runs before the next frame with the new layout; previousPosition is clamped into the
		// visible range, so a previous slot of 30 with items 10..25 visible animates from 25.
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				obs.removeOnPreDrawListener(this);

				if (previousPosition > getLastVisiblePosition()) {
					previousPosition = getLastVisiblePosition();
				} else if (previousPosition < getFirstVisiblePosition()) {
					previousPosition = getFirstVisiblePosition();
				}
				animateItems(previousPosition, position);
				return true;
			}
		});
	}

	/**
	 * Same order shift as reorderDraggedBook, for a book dragged out of a folder, so its order is
	 * read by id only.
	 */
	private void reorderAfterDrop(int position) {
		if (!dragAnimFinished) {
			return;
		}

		if (!reorderEnabled) {
			return;
		}
		reorderEnabled = false;

		if (dragItem == null) {
			return;
		}

		// 算出原始位置
		int start;
		int end;
		start = DBAdapter.getInstance().queryShelfOrderById(dragItem.fileSize);
		BookImageView bookView = getBookView(position - getFirstVisiblePosition());
		if (bookView == null) {
			return;
		}
		BookItem2 b = bookView.getBookItem(0);
		if (b == null) {
			return;
		}
		if (bookView.isFolder) {
			end = DBAdapter.getInstance().queryShelfOrderByClass(b.version);
		} else {
			end = DBAdapter.getInstance().queryShelfOrderById(b.fileSize);
		}

		if (start < end) {
			DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(start, end);
		} else if (start > end) {
			DBAdapter.getInstance().updateShelfOrderPlus1FromTo(end, start);
		} else {
			return;
		}

		DBAdapter.getInstance().updateShelfOrderById(dragItem.fileSize, end);

		countProvider = (CountProvider) getAdapter();
		countProvider.setCount(position);
		dismissDragPopup();
		previousPosition = dragPosition;
		dragPosition = position;

		ViewTreeObserver obs = getViewTreeObserver();
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				obs.removeOnPreDrawListener(this);

				if (previousPosition > getLastVisiblePosition()) {
					previousPosition = getLastVisiblePosition();
				} else if (previousPosition < getFirstVisiblePosition()) {
					previousPosition = getFirstVisiblePosition();
				}
				// previousPosition still -1 after clamping animates from the new slot to the
				// next-to-last visible item.
				if (previousPosition == -1) {
					animateItems(position, getLastVisiblePosition() - 1);
				} else {
					animateItems(previousPosition, position);
				}
				return true;
			}
		});
	}

	/**
	 * Only calls notifyListener; the popup itself is closed by resetDragPopupHelper.
	 */
	private void dismissDragPopup() {
		if (notifyListener != null) notifyListener.onCallback();
	}

	/**
	 * The field is cleared in finally, so even a failed dismiss leaves no popup reference, and
	 * later calls see null and do nothing.
	 */
	private void resetDragPopupHelper() {
		try {
			if (dragPopup != null &&
					dragPopup.isShowing()) {
				dragPopup.dismiss();
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			dragPopup = null;
		}
	}

	public boolean isAtTop() {
		// An empty adapter or a grid with no children counts as being at the top.
		if (getCount() == 0) return true;

		final View topChild = getChildAt(0);
		if (topChild != null) {
			final int firstVisiblePos = getFirstVisiblePosition();
			final int topChildTop = topChild.getTop();
			return firstVisiblePos == 0 && topChildTop == getListPaddingTop();
		} else {
			return true;
		}
	}

	@Override
	public void smoothScrollToPosition(int position) {
		// Both scroll calls run back to back, and any Throwable from them is logged instead of
		// thrown.
		try {
			super.smoothScrollToPositionFromTop(position, 0);
			super.smoothScrollToPosition(position);
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	private Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Scroll-down example: height 1600, paddingTop 200, folderHeight 300 and 20 dp = 60 px
			// give a threshold of 1600 - 200 - 150 + 60 = 1310. It only scrolls when more items
			// lie below or the last child's content reaches past the visible bottom, reduced by
			// paddingTop unless the parent is scrolled to 0.
			if (dragView != null &&
					dragView.isShown() &&
					rawTouchY > getHeight() - paddingTop - BookImageView.folderHeight / 2 + Util.dipToPixel2(getContext(), 20) &&
					(getLastVisiblePosition() != (getCount() - 1) ||
							getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop() + BookImageView.contentBottom
									> getHeight() - (getParent() != null && (((View) getParent()).getScrollY()) == 0 ? 0 : paddingTop))) {
				// 向下滚
				if(shelfController != null && !shelfController.canScroll()){
					return;
				}
				autoScrolling = true;
				int scrollY = scrollDistance;
				smoothScrollBy(scrollY, 10);
				// Reposting every 10 ms keeps scrolling while the finger stays in the zone, and
				// hover effects are undone because the item under the finger keeps changing.
				postDelayed(autoScrollRunnable, 10);
				restoreDragScale();
				resetHoverState();
			} else if (dragView != null &&
					dragView.isShown() &&
					rawTouchY < scrollUpBound &&
					(getFirstVisiblePosition() != 0 ||
							getChildAt(0).getTop() < getPaddingTop() + scrollDistance)) {
				// scroll up
				autoScrolling = true;
				boolean toTop = true;
				int scrollY = -scrollDistance;
				// Near the top only the remaining distance is scrolled: a first child top of -30
				// with padding 0 and scrollDistance 50 scrolls -30 and does not repost.
				if (getFirstVisiblePosition() == 0 &&
						getChildAt(0).getTop() < 0 &&
						getChildAt(0).getTop() - getPaddingTop() > scrollY) {
					toTop = false;
					scrollY = getChildAt(0).getTop() - getPaddingTop();
				}

				smoothScrollBy(scrollY, 10);
				if (toTop) {
					postDelayed(autoScrollRunnable, 10);
				}
				restoreDragScale();
				resetHoverState();
			} else {
				// Clearing autoScrolling lets the next move run the hover and reorder logic again.
				autoScrolling = false;
			}
		}
	};

	private void resetHoverState() {
		if (lastHoverPosition == -1) {
			return;
		}

		BookImageView bookView = getBookView(lastHoverPosition - getFirstVisiblePosition());
		if (bookView != null) {
			reduceBook(bookView);
		}
		lastHoverPosition = -1;
	}

	private void resetDragState() {
		lastMovePosition = -1;
		moveState = -1;
		restoreDragScale();
		resetHoverState();
	}

	/**
	 * Called at the start of each long-press drag; reorderEnabled is set again here after a
	 * reorder cleared it.
	 */
	public void reset() {
		guideMode = false;
		lastHoverPosition = -1;
		lastMovePosition = -1;
		moveState = -1;
		dragScale = 1;
		velocityStartY = 0;
		velocityStartTime = 0;
		reorderEnabled = true;
		if (pendingMotionEvent != null) {
			pendingMotionEvent.recycle();
			pendingMotionEvent = null;
		}
	}

	private ActionListener dragAnimationListener = new ActionListener() {
		@Override
		public void onAction(int type, int anim, int order) {
			// Type 1 is an animation start and blocks hover logic through dragAnimFinished; type 2
			// is its end, handled by animation id.
			switch (type) {
				case 1:
					dragAnimFinished = false;
					break;
				case 2:
					dragAnimFinished = true;
					switch (anim) {
						case 10:
							dragView.followY = false;
							dragScale = 1.1f;
							callLongClickListener();
							break;

						case 11:
							break;

						// Id 12 ends the fly back to a visible slot: auto-scroll stops, the
						// adapter gets -100 and the original cell is shown again.
						case 12:
							stopAutoScroll();
							dragView.followX = false;
							if (countProvider != null) {
								countProvider.setCount(-100);
							}
							animateViewIn();
							break;

						case 13:
							dragScale = 1.1f;
							break;

						case 14:
							dragScale = 1f;
							break;

						// Id 15 ends a fly back to an off-screen slot; the popup is removed on the
						// next message loop pass.
						case 15:
							stopAutoScroll();
							dragView.followX = false;
							if (countProvider != null) {
								countProvider.setCount(-100);
							}
							post(new Runnable() {
								@Override
								public void run() {
									resetDragPopupHelper();
								}
							});
							break;

						// Id 31 ends a drop from a folder onto the shelf: the book gets the fixed
						// class name literal also used by animateDrop, and order receives the
						// shelf order that animateDrop passed as the last animation argument.
						case 31:
							dragView.followX = false;
							// 更新书籍所在文件夹
							long bookId = dragItem.fileSize;
							dragItem.version = "\u4e66\u67b6";
							DBAdapter.getInstance().updateBookClass(bookId, "\u4e66\u67b6");
							DBAdapter.getInstance().updateShelfItemAll(bookId, "\u4e66\u67b6", -1, order, 1);

							if (countProvider != null) {
								countProvider.setCount(-100);
							}
							finishDragToFolder();
							break;

						default:
							break;
					}
					break;
			}
		}
	};

	/**
	 * The cover drawable's color filter is removed before the long-click listener is told which
	 * cover is being dragged.
	 */
	private void callLongClickListener() {
		BookImageView bookView = getBookView(dragPosition - getFirstVisiblePosition());

		if (longClickListener != null && bookView != null) {
			BookCoverDrawable b = bookView.getCoverDrawable();
			if(b != null){
				b.setColorFilter(null);
			}
			longClickListener.onImageShown(bookView, 0);
		}
	}

	/**
	 * Popup removal is scheduled after 250 ms and also posted when the cover reports visible state
	 * 1; the second call finds a null popup and does nothing.
	 */
	private void animateViewIn() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				resetDragPopupHelper();
			}
		}, 250);
		BookImageView bookView = getBookView(dragPosition - getFirstVisiblePosition());
		if(bookView == null){
			return;
		}

		bookView.setmIStartViewVisibleListener(new ProgressCallback() {
			@Override
			public void onProgress(int visible) {
				switch (visible) {
					case 1:
						BookImageView view = getBookView(dragPosition - getFirstVisiblePosition());
						if(view != null){
							view.setmIStartViewVisibleListener(null);
						}

						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								resetDragPopupHelper();
							}
						});
						break;

					default:
						break;
				}
			}
		});
		bookView.setVisibility(View.VISIBLE);
		bookView.invalidate();
	}

	/**
	 * The drag view is recycled 250 ms later, after the adapter has been notified.
	 */
	private void finishDragToFolder() {
		if (dragItem != null) {
			BookShelfCache.getInstance().addFolder(dragItem);
		}
		dismissDragPopup();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dragView != null) {
					dragView.onRecycleFolder();
					dragView = null;
				}
			}
		}, 250);
	}

	/**
	 * Runs on the main handler: the cover's merge flags are cleared and the adapter notified; on
	 * the next pre-draw the drag view is recycled and items from dragPosition to the last visible
	 * one animate, only when dragPosition lies strictly before the last visible item.
	 */
	private void finishNewFileAnim(final BookImageView v) {
		BEvent.event("newfile");

		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				v.showSingleCover = false;
				v.showCoversGrid = false;
				if (countProvider != null) {
					countProvider.setCount(-100);
				}
				dismissDragPopup();
				ViewTreeObserver obs = getViewTreeObserver();
				obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						obs.removeOnPreDrawListener(this);

						post(new Runnable() {
							@Override
							public void run() {
								if (dragView != null) {
									dragView.onRecycleFolder();
									dragView.followX = false;
									dragView = null;
								}
							}
						});

						if (dragPosition >= getFirstVisiblePosition() && dragPosition < getLastVisiblePosition()) {
							int lastVisiblePosition = getLastVisiblePosition();
							if (lastVisiblePosition == getAdapter().getCount()) {
								lastVisiblePosition -= 1;
							}
							int end = lastVisiblePosition;

							animateItems(dragPosition, end);
						}
						return true;
					}
				});
			}
		});
	}

	/**
	 * Same flow as finishNewFileAnim, but the dragged book is also removed from the cache, the
	 * popup is reset instead of recycling the drag view, and the animation reaches one past the
	 * last visible item when dragPosition is anywhere in the visible range.
	 */
	private void afterFolderCreate(final BookImageView v) {
		BEvent.event("newfile");

		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (dragItem != null) {
					BookShelfCache.getInstance().removeFolderById(Long.valueOf(dragItem.fileSize));
				}
				v.showSingleCover = false;
				v.showCoversGrid = false;
				if (countProvider != null) {
					countProvider.setCount(-100);
				}
				dismissDragPopup();
				ViewTreeObserver obs = getViewTreeObserver();
				obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						obs.removeOnPreDrawListener(this);

						post(new Runnable() {
							@Override
							public void run() {
								resetDragPopupHelper();
							}
						});

						if (dragPosition >= getFirstVisiblePosition() && dragPosition <= getLastVisiblePosition()) {
							int lastVisiblePosition = getLastVisiblePosition();
							if (lastVisiblePosition == getAdapter().getCount()) {
								lastVisiblePosition -= 1;
							}
							int end = lastVisiblePosition + 1;

							animateItems(dragPosition, end);
						}
						return true;
					}
				});
			}
		});
	}

	private void animateDragBackToGrid() {
		if (dragView == null) {
			return;
		}
		dragView.followX = true;

		// Slot below the screen: the image flies to the x of child dragPosition % columns and to
		// 1.1 display heights, off the bottom edge. Example with 4 columns: dragPosition 42 uses
		// child 2.
		if (dragPosition > getLastVisiblePosition()) {
			int pos = dragPosition % getNumColumns();
			View bookView = getChildAt(pos);
			if (bookView == null) {
				return;
			}

			int[] loc = new int[2];
			bookView.getLocationInWindow(loc);
			int curX = loc[0];
			int targetX = curX + BookImageView.viewCenterX;
			int targetY = (int) (DeviceInfor.DisplayHeight() * 1.1);
			dragView.startMoveAnimation(touchX, targetX, getDragStartY(), targetY, dragScale, 1, 300, 15, -1);
			return;
		}

		// Slot above the screen: same x rule, with a target y of -0.1 display heights, above the
		// top edge.
		if (dragPosition < getFirstVisiblePosition()) {
			int pos = dragPosition % getNumColumns();
			View bookView = getChildAt(pos);
			if (bookView == null) {
				return;
			}

			int[] loc = new int[2];
			bookView.getLocationInWindow(loc);
			int curX = loc[0];
			int targetX = curX + BookImageView.viewCenterX;
			int targetY = (int) (-DeviceInfor.DisplayHeight() * 0.1);
			dragView.startMoveAnimation(touchX, targetX, getDragStartY(), targetY, dragScale, 1, 300, 15, -1);
			return;
		}

		// Visible slot: the image flies to its own cover's center and ends with id 12.
		int targetX;
		int targetY;
		int[] loc = new int[2];
		BookImageView bookView = getBookView(dragPosition - getFirstVisiblePosition());
		if (bookView == null) {
			return;
		}
		bookView.getLocationInWindow(loc);
		targetX = loc[0];
		targetX += BookImageView.viewCenterX;
		targetY = loc[1] - IMenu.getDetaStatusBar();
		targetY += BookImageView.savedCenterY;
		dragView.startMoveAnimation(touchX, targetX, getDragStartY(), targetY, dragScale, 1, 300, 12, -1);
	}

	private void animateDrop() {
		if (dragView == null) {
			return;
		}
		dragView.followX = true;

		// The dragged book has no visible slot here (-1 for one from a folder), so it is placed at
		// the first visible item's order: later orders shift up by one, and class and order are
		// written in one transaction. A bookType 13 item yields order 1000000.
		if (dragPosition == -1 || dragPosition > getLastVisiblePosition()
				|| dragPosition < getFirstVisiblePosition()) {
			BookImageView v = getBookView(0);
			if (v == null) return;
			BookItem2 b = v.getBookItem(0);
			if (b == null) return;
			int position = -1;
			if (v.isFolder) {
				position = DBAdapter.getInstance().queryShelfOrderByClass(b.version);
			} else {
				if (b.bookType == 13) {
					position = 1000000;
				} else {
					position = DBAdapter.getInstance().queryShelfOrderById(b.fileSize);
				}
			}

			int newPos = DBAdapter.getInstance().queryLastOrder();
			DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(position, newPos);
			// 更新书籍所在文件夹
			long bookId = dragItem.fileSize;
			synchronized (DBAdapter.getInstance()) {
				DBAdapter.getInstance().beginTransaction();
				DBAdapter.getInstance().updateBookClass(bookId, "\u4e66\u67b6");
				DBAdapter.getInstance().updateShelfItemAll(bookId, "\u4e66\u67b6", -1, position, 1);
				DBAdapter.getInstance().setTransactionSuccessful();
				DBAdapter.getInstance().endTransaction();
			}

			countProvider = (CountProvider) getAdapter();
			countProvider.setCount(getFirstVisiblePosition());
			dragPosition = getFirstVisiblePosition();
			dismissDragPopup();

			ViewTreeObserver obs = getViewTreeObserver();
			// Animates from the last visible item to the first once the new layout exists.
			obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					obs.removeOnPreDrawListener(this);

					int lastVisiblePosition = getLastVisiblePosition();
					int firstVisiblePosition = getFirstVisiblePosition();

					animateItems(lastVisiblePosition, firstVisiblePosition);
					return true;
				}
			});
			int viewOffsetY;
			int viewOffsetX;

			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			viewOffsetX = loc[0];
			viewOffsetY = loc[1] - IMenu.getDetaStatusBar();

			int targetX = viewOffsetX + BookImageView.viewCenterX;
			int targetY = viewOffsetY + BookImageView.savedCenterY;
			// Id 31 carries the chosen shelf order to dragAnimationListener, which writes it again
			// when the flight ends.
			dragView.startMoveAnimation(touchX, targetX, rawTouchY, targetY, 1.1f, 1, 300, 31, position);
			return;
		}

		int position = -1;
		int[] loc = new int[2];
		// A visible slot keeps the book's current order; the child itself is cast to BookImageView
		// here rather than looked up by id.
		BookImageView bookView = (BookImageView) getChildAt(dragPosition - getFirstVisiblePosition());
		if (bookView == null) {
			return;
		}
		bookView.getLocationInWindow(loc);
		if (bookView.isFolder) {
			position = DBAdapter.getInstance().queryShelfOrderByClass(
					bookView.getBookItem(0).version);
		} else {
			position = DBAdapter.getInstance().queryShelfOrderById(
					bookView.getBookItem(0).fileSize);
		}
		int targetX = loc[0];
		targetX += BookImageView.viewCenterX;
		int targetY = loc[1] - IMenu.getDetaStatusBar();
		targetY += BookImageView.savedCenterY;
		dragView.startMoveAnimation(touchX, targetX, rawTouchY, targetY, 1.1f, 1, 300, 31, position);
	}


	/**
	 * Type 1 is a move and type 2 a release from a drag that started on the grid.
	 */
	private ShelfCallbacks.IDragOnBookShelfListener dragOnBookShelfListener = new ShelfCallbacks.IDragOnBookShelfListener() {
		@Override
		public void onAction(int type, MotionEvent event) {
			switch (type) {
				case 1:
					handleDragMove(event);
					break;
				case 2:
					handleDragRelease();
					break;

				default:
					break;
			}
		}
	};
	/**
	 * Folder drags are ignored once the drag view is gone or hidden.
	 */
	private ShelfCallbacks.IDragToGridShelfListener dragToGridListener = new ShelfCallbacks.IDragToGridShelfListener() {
		@Override
		public void onDragToGrid(int type, MotionEvent event, float lastTouchX, long lastTouchTime) {
			switch (type) {
				case 1:
					if (dragView == null) break;
					if (!dragView.isShown()) break;
					handleFolderDrag(event, lastTouchX, lastTouchTime);
					break;
				case 2:
					if (dragView == null) break;
					if (!dragView.isShown()) {
						break;
					}
					handleDragDrop(event);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Removing the pending runnable and clearing the flag lets move handling resume at once.
	 */
	public void stopAutoScroll() {
		removeCallbacks(autoScrollRunnable);
		autoScrolling = false;
	}

	/**
	 * moveState and hover are cleared after the fly-back starts, so the next drag begins neutral.
	 */
	private void cancelDragMove() {
		animateDragBackToGrid();
		moveState = -1;
		resetHoverState();
	}

	private void cancelDragDrop() {
		animateDrop();
		moveState = -1;
		resetHoverState();
	}

	@Override
	protected int getItemVerticalOffset() {
		return BookImageView.translateY;
	}

	public void setGuideMode(boolean guideMode) {
		this.guideMode = guideMode;
	}

	public void setIdrawCompleteListener(DrawCompleteListener listener) {
		drawCompleteListener = listener;
	}

	@Override
	protected int getTopPaddingValue() {
		return paddingTop;
	}

	private int computeTopPadding() {
		return BookSHUtil.getFolderPanelHeight()
				+ getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
	}

	/**
	 * Unlike resetPaddingTop, this also applies the value to the view's real padding.
	 */
	public void setPaddingTop(int pt) {
		paddingTop = pt;

		setPadding(getPaddingLeft(), pt, getPaddingRight(), getPaddingBottom());
	}

	public void setHeadParent(ViewShelfHeadParent parent) {
		headParent = parent;
	}

	/** Read by ViewShelfHeadParent: while set, the head takes no touches. */
	public boolean blockHeadTouch;

	/** The grid runs its own drags. */
	public ViewGridBookShelf getDragController() {
		return this;
	}

	/** A book is being dragged while its drag view shows. */
	public boolean isDragging() {
		return dragView != null && dragView.isShown();
	}

	/**
	 * Only recomputes the field; the view's real padding stays as it was until setPadding runs
	 * again.
	 */
	public void resetPaddingTop() {
		paddingTop = computeTopPadding();
	}
}
