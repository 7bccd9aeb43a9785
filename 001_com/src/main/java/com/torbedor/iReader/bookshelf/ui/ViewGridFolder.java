/*
 * A grid of the books inside an open shelf folder, where a long press lifts a snapshot of a book
 * into a full-screen popup so it can be reordered within the folder or dragged above the grid to
 * leave it. The long click builds a BookDragView and starts its lift animation. The drag view then
 * reports moves and drops through dragOnBookFolderListener, which leads to handleDragMove and
 * startDropAnimation. A reorder rewrites the folder order in the database, moves dragPosition and
 * animates the cells on the next pre-draw. dragAnimationListener sets isDragging, clears the
 * placeholder and closes the popup, while autoScrollRunnable scrolls while the finger stays near
 * an edge.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import app.callback.ActionCallback;
import app.callback.ActionListener;
import app.callback.CountProvider;
import app.callback.DragDropListener;
import app.callback.ImageViewListener;
import app.callback.IndexListener;
import app.callback.StringCallback;
import app.callback.TouchEventListener;

/**
 * 编辑模式,移动书籍列表
 */

public class ViewGridFolder extends AbsViewGridBookShelf {
	/**
	 * Folder name passed to every order update in reorderFolderBook and to notifyListener; it must
	 * be set through setmClassName before a drag can reorder anything.
	 */
	private String className;


	/**
	 * Receives className after each successful reorder.
	 */
	private StringCallback notifyListener;//更新folderItem

	/**
	 * Called when a drag moves above the grid, with the dragged item and the drag view; when it is
	 * null, that area is handled like any other drag move.
	 */
	private DragDropListener dismissFolderListener;
	public ViewGridFolder(Context context) {
		super(context);
		init(context);
	}

	public ViewGridFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewGridFolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Touches above this many pixels (25 dp) from the grid top make autoScrollRunnable scroll
		// upward.
		scrollUpBound = Util.dipToPixel2(APP.getAppContext(), 25);
		//只针对没在拖动过程中的点击
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (Util.inQuickClick()) {	// 连续多次点击事件过滤
					return ;
				}
				// A tap counts only when the clicked position equals dragPosition and that
				// position is still on screen; any other tap is dropped.
				if (dragPosition != position || dragPosition > getLastVisiblePosition() || dragPosition < getFirstVisiblePosition()) {
					return;
				}

				if (bookItemClickListener != null) {
					bookItemClickListener.onBookItemClick(view, 1);
				}
			}
		});
		
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (Util.inQuickClick()) {	// 连续多次点击事件过滤
					return false;
				}
				// Cleared before the checks so the last hover position, velocity baseline and
				// reorder lock from an earlier gesture don't carry into this one.
				resetDragState();
				// Returning false leaves the long click unhandled when dragging is disabled or the
				// press is not on the visible dragPosition cell.
				if (dragDisabled || dragPosition != position || dragPosition > getLastVisiblePosition() || dragPosition < getFirstVisiblePosition()) {
					return false;
				}
				showDragView(downX, downY);
				return true;
			}
		});
		setPadding(
				context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
				context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_paddingtop),
				context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
				0);
		setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_vertical_spacing));

		setClipToPadding(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Sets the shared static item height to -1 before laying out at the new size;
		// autoScrollRunnable reads this value to test whether the last row is fully shown.
		BookImageFolderView.itemHeight = -1;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Recomputed after every draw, so handleDragging compares touch Y with where the grid sits
		// in the window now, less the status bar offset.
		updateOffsetTop();
	}

	private void updateOffsetTop() {
		int[] out = new int[2];
        getLocationInWindow(out);
        gridTop = out[1] - IMenu.getDetaStatusBar();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (shelfController != null) {
			// While the shelf controller reports an animation, every touch is consumed here and
			// none reaches the grid.
			boolean isAnimation = shelfController.shouldInterceptTouch();
			if (isAnimation) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("RtlHardcoded")
	private void showDragView(float x, float y) {
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible one; for example, dragPosition 7 with first visible 4 gives child
		// 3.
		BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
		child.clearAnimation();
		child.setDrawableColorFilter(false);
		if (BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {	// 编辑模式时不需要
			child.setmImageStatus(BookImageView.ImageStatus.Selected);
		}
		dragItem = child.getBookItem(0);	// 记录一份拖动时用到的Book信息
		child.setDrawingCacheEnabled(true);
		Bitmap back = null;
		// The snapshot is copied out of the drawing cache so it survives destroyDrawingCache
		// below; if copying throws, the drag stops before any popup exists.
		try {
			back = Bitmap.createBitmap(child.getDrawingCache());
			VolleyLoader.getInstance().addCache("drag_bitmap_cache_folder", back);
		} catch (Exception e) {
			return;
		}
		child.destroyDrawingCache();
		
		dragView = (BookDragView) dragContainer.findViewById(R.id.bookshelf_book_image);
		dragView.resetState();
		dragView.inFolder = true;
		dragView.setmIDragOnBookFolderListener(dragOnBookFolderListener);
		// -1 for both sizes is MATCH_PARENT, so the popup covers the window and the drag view can
		// move anywhere in it.
		dragPopup = new PopupWindow(dragContainer, -1, -1);
		Util.setPopupWindowLayoutType(dragPopup, 65536);
		dragView.setmIDragAnimationListener(dragAnimationListener);
		// The drag view tracks Y during the lift; case 21 in dragAnimationListener turns this off
		// once the lift has started.
		dragView.followY = true;

		int[] out = new int[2];
		child.getLocationInWindow(out);
		int left = out[0];
		// The cell's window Y is shifted by the status bar offset, the same shift applied to the
		// touch Y in the next call, so both are in the popup's frame.
		int top = out[1] - IMenu.getDetaStatusBar();
		final int duration = 300;
        // Lifts from the cell centre to the press point, scaling from 1 to 1.1 over 300 ms; 21
        // comes back to dragAnimationListener as the book-to-drag case.
        dragView.startMoveAnimation(left + BookImageView.viewCenterX,
        		x, top + BookImageFolderView.centerOffsetY, y - IMenu.getDetaStatusBar(), 1f, 1.1f, duration,
                21, -1);

		BitmapDrawable bitmapDrawable = new BitmapDrawable(back);
		// Bounds run from -viewCenterX to viewCenterX and from -centerOffsetY to bottomOffsetY, so
		// the snapshot is drawn around the drag view's anchor point, the same point the move
		// animations aim at.
		bitmapDrawable.setBounds(new Rect(- BookImageView.viewCenterX,
				-BookImageFolderView.centerOffsetY, BookImageView.viewCenterX,
				BookImageFolderView.bottomOffsetY));
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			ColorMatrix cMatrix = new ColorMatrix();
			// In night mode the matrix scales red, green and blue to 0.4 and leaves alpha at 1,
			// which darkens the snapshot.
			cMatrix.set(new float[]{0.39999998f, 0, 0, 0, 0,
					0, 0.39999998f, 0, 0, 0,
					0, 0, 0.39999998f, 0, 0,
					0, 0, 0, 1, 0});
			bitmapDrawable.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		}
		dragView.setImageDrawable(bitmapDrawable);

		// 开始刷新，加虚框
		countProvider = (CountProvider) getAdapter();
		if (countProvider != null) {
			// Marks the dragged cell for the dashed placeholder; the drop cases later pass -100 to
			// clear it.
			countProvider.setCount(dragPosition);
		}
		try {
			dragPopup.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, 0);
			// Reached only if the popup showed without throwing; it reports the source cell to
			// longClickListener as hidden.
			notifyDragEnd();	// 给内部文件夹一个状态
		} catch (Throwable e) {
			LOG.e(e);
		}

		dragView.setmIBookDragViewVisibleListener(new IndexListener() {
			@Override
			public void onIndexChanged(final int i) {
				// Only state 1 is handled. The listener removes itself, so the source cell is
				// hidden once, and the hiding is posted to the application handler.
				if (i != 1) {
					return;
				}
				if (dragView == null || !dragView.isShown()) {
					return;
				}
				dragView.setmIBookDragViewVisibleListener(null);
				// 当状态切换到1时回调
				IreaderApplication.getInstance().getHandler().post(new Runnable() {	// post到主线程执行
					@Override
					public void run() {
						// The cell is looked up again when the task runs because the grid may have
						// scrolled; if it is off screen, nothing is hidden.
						BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
						if (child != null) {
							child.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		});
		dragView.setonViewStateChangeListener(new BookDragView.ViewStateListener() {
			@Override
			public void onDetached() {
				// When the drag view detaches, its mode returns to 0 and both references are
				// dropped, so later drops and auto-scroll passes see no drag. The controller is
				// then moved to Edit_Normal with the current cell.
				if (dragView != null) {
					dragView.setmMode(0);
				}
				dragPopup = null;
				dragView = null;
				if (shelfController != null) {	// 处理和外层的
					BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
					shelfController.changeShelfMode(BookShelfFragment.ShelfMode.Edit_Normal, child, null);	// 拖动动画可能结束时回调
				}
			}
		});
	}

	/** 内部文件夹拖动和放下处理 */
	private TouchEventListener dragOnBookFolderListener = new TouchEventListener() {
		@Override
		public void onTouchEvent(int event, MotionEvent ev) {
			// Any code other than 1 or 2 is ignored.
			switch (event) {
			case 1:	// 拖动
				handleDragging(ev);
				break;
			case 2:	// 放下
				startDropAnimation();
				break;
			}
			
		}
	};
	
	private void handleDragging(MotionEvent ev) {
		LOG.I("onDraging", "onDraging getFirstVisiblePosition:" 
				+ getFirstVisiblePosition() + " ev.getY():" + ev.getY() + " mOffsetTop:" + gridTop + " getPaddingTop:" + getPaddingTop());
		// gridTop minus the top padding is the top edge of the folder's padded area; a finger
		// above it is over the mask outside the folder.
		if (ev.getY() < (gridTop - getPaddingTop())) {	// 停留在遮罩状态
			BEvent.event("ps0602");	// 文件夹-->划到灰色区域
			if (dismissFolderListener != null) {
				autoScrolling = false;
				// Auto-scroll is stopped before handing off, and recycleFolderListener lets the
				// drag view close the popup later.
				removeCallbacks(autoScrollRunnable);	// 取消自动滑动
				dragView.setmIRecyleFolderListener(recycleFolderListener);	// 回调复位
				dismissFolderListener.onDragDrop(dragItem, dragView);	// 回调
				return;
			}
		}
		handleDragMove(ev);
	}

	private void startDropAnimation() {
		// dragView is null after onDetached, so a late drop does nothing.
		if (dragView == null) {
			return;
		}
		dragView.followX = true;
		dragView.setmMode(1);
		// The dragged book has scrolled below the screen. X comes from the visible child at index
		// dragPosition % columns (9 with 4 columns gives index 1), and the snapshot flies to 1.1
		// times the display height with code 23.
		if (dragPosition > getLastVisiblePosition()) {	// 滑到下一页
			View view = getChildAt(dragPosition % getNumColumns());	// 起始View
			if (view == null) {
				return;
			}
			int[] out = new int[2];
			view.getLocationInWindow(out);
			dragView.startMoveAnimation(touchX, out[0] + BookImageView.viewCenterX,
					getDragStartY(), (int) (DeviceInfor.DisplayHeight() * 1.1),
					1.1f, 1f, 300,
					23, -1);
		} else if (dragPosition < getFirstVisiblePosition()) {	// 滑到上一页
			View view = getChildAt(dragPosition % getNumColumns());	// 起始View
			if (view == null) {
				return;
			}
			int[] out = new int[2];
			view.getLocationInWindow(out);
			dragView.startMoveAnimation(touchX, out[0] + BookImageView.viewCenterX,
					getDragStartY(), DeviceInfor.DisplayHeight()
					+ Util.dipToPixel2(APP.getAppContext(), 65) + BookImageFolderView.folderOffset,
					1.1f, 1f, 300,
					23, -1);
		} else {
			// 自己动画的起始位置应该是自己的起始位置，而不能是drag位置
			BookImageView view = (BookImageView) getChildAt(dragPosition - getFirstVisiblePosition());
			if (view == null) {
				return;
			}
			int[] out = new int[2];
			view.getLocationInWindow(out);
			// The end point is the cell's centre, left + viewCenterX and top - status bar +
			// centerOffsetY; code 22 makes the cell visible again when the animation starts.
			dragView.startMoveAnimation(touchX,
					out[0] + BookImageView.viewCenterX,
					getDragStartY(),
					out[1] - IMenu.getDetaStatusBar() + BookImageFolderView.centerOffsetY,	// 不是folder的top
					1.1f, 1f, 300,
					22, -1);
		}
	}

	//编辑模式下，书籍拖动逻辑处理
	public void handleDragMove(MotionEvent ev){
		
		if(!isDragging){//如果已退出，直接返回
			return;
		}
		if(!reorderEnabled){//拖动处理中，阻止拖动
			return;
		}
		if(autoScrolling){//滑图中，阻止拖动
			return;
		}
		// Each accepted move queues autoScrollRunnable after 10 ms. It keeps requeuing itself
		// while the finger is near an edge, and autoScrolling blocks moves meanwhile.
		postDelayed(autoScrollRunnable, 10);// 自动滑动处理
		
		long et = ev.getEventTime();
		// Pixels per second, e.g. 30 px in 15 ms gives 2000; above three times velocityThreshold no
		// hover is recorded.
		int speed = (int) (1000 * Math.abs(touchY - velocityStartY) / (et - velocityStartTime));

        if (speed > velocityThreshold * 3) {
        	// A fast pass forgets the hover cell, so the hover timer starts over once the finger
        	// slows down.
        	lastMovePosition = -1;
            return;
        }

        int position = findPositionAt((int) touchX, (int) touchY);
        // Over the dragged cell or between cells nothing moves, but the position is kept so that
        // entering a new cell restarts the hover timer.
        if (position == dragPosition || position == -1) {
            lastMovePosition = position;
            return;
        }

        // The timer restarts whenever the cell under the finger changes; a reorder fires only
        // after the finger has stayed on one cell longer than reorderDelay.
        if (position != lastMovePosition) {
			hoverStartTime = et;
		}

        if (et - hoverStartTime > reorderDelay) {	// 在该位置停留一段时间后，我们发生重排序事件
            // 拖拽处理所完全利用数组和动画相结合的方式处理
            final int columnCount = getNumColumns();
			BookImageFolderView child = (BookImageFolderView) getChildAt(position - getFirstVisiblePosition());
            // 不让图标跳入底下的位置处（先下排一列的List中没有内容时）
			if (position > dragPosition && position % columnCount == 0 && touchX 
					< child.getLeft() + BookImageView.paddingLeft + hoverInset) {
                return;
            }
			// 当我们在最后一个的左边时，我们要放到行的最后处
            if (position < dragPosition && (position + 1) % columnCount == 0 && touchX
            		> child.getRight() - BookImageView.paddingRight - hoverInset) {
                return;
            }
            // For example, with 4 columns, dragging from 2 onto 5 while left of 5's right inset
            // and above its bottom targets 4 instead.
            if (position > dragPosition && touchX < child.getRight() - BookImageView.paddingRight - hoverInset &&
					touchY < child.getBottom()) {
                // 以上条件判断能达到敲边时拿起图标，还停留在这一行，但不排序到这一行最后一个
            	position--;
            }
            // The decrement can land back on dragPosition, and then nothing is reordered.
            if (position != dragPosition) {
				reorderFolderBook(position);
			}
        }
        lastMovePosition = position;
	}
	
	public String getClassName() {
		return className;
	}

	public void setmClassName(String className) {
		this.className = className;
	}

	public void setmILongClickListener(ImageViewListener listener) {
		this.longClickListener = listener;
	}

	public void setIDismissFolderLitener(DragDropListener listener) {
		dismissFolderListener = listener;
	}

	public void setOnBookItemClickListener(BookClickListener listener) {
		this.bookItemClickListener = listener;
	}

    public void setiNotifyListener(StringCallback notifyListener) {
        this.notifyListener = notifyListener;
    }

    @Override
    protected int getFolderOffset() {
        return BookImageFolderView.folderOffset;
    }
	
	private void reorderFolderBook(int destPos) {//处理文件夹内图书拖动显示逻辑
		if(!isDragging){
			return;
		}
		if(!reorderEnabled){//拖动处理中，阻止拖动
			return;
		}
		// Cleared at once as a lock, so further moves are rejected until reorderEnabled is set
		// true again, as resetDragState does.
		reorderEnabled = false;
		// dragItem.fileSize is the value passed as the id when reading the folder order.
		int originOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(dragItem.fileSize);
		BookImageFolderView folderView = (BookImageFolderView) getChildAt(destPos - getFirstVisiblePosition());
		if (folderView == null) {
			return;
		}
		BookItem2 destItem = folderView.getBookItem(0);
		if (destItem == null) {
			return;
		}
		int destOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(destItem.fileSize);
		// The orders between the two positions in className are shifted, in a direction set by
		// which is larger, before the dragged book is written at destOrder; equal orders leave the
		// database untouched.
		if (originOrder < destOrder) {	// 在文件夹中左移
			DBAdapter.getInstance().updateShelfOrderInFolderSubtract1FromTo(
					originOrder, destOrder, className);
		} else if (originOrder > destOrder) {	// 在文件夹中右移
			DBAdapter.getInstance().updateShelfOrderInFolderPlus1FromTo(
					destOrder, originOrder, className);
		} else {
			return;
		}
		DBAdapter.getInstance().updateShelfOrderInFolderById(dragItem.fileSize,
				destOrder);

		countProvider = (CountProvider) getAdapter();
		if (countProvider != null) {
			// The placeholder follows the book to its new cell.
			countProvider.setCount(destPos);// set count
		}

        if (notifyListener != null) {
            notifyListener.onResult(className);
        }
        // The old slot is kept as the start of the cell animation; from here on, dragPosition
        // follows the book.
        previousPosition = dragPosition;
        dragPosition = destPos;
		ViewTreeObserver observer = getViewTreeObserver();
		// Runs once after the new layout; previousPosition is clamped into the visible range
		// before animateReorder uses it as the start cell.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				if (previousPosition > getLastVisiblePosition()) {
					previousPosition = getLastVisiblePosition();
				} else if (previousPosition < getFirstVisiblePosition()) {
					previousPosition = getFirstVisiblePosition();
				}
				
				// Returning true lets this frame draw.
				animateItems(previousPosition, destPos);
				return true;
			}
		});
			
	}

	@Override
	protected int getItemCount() {
		// Counts only the visible child views, not the adapter's items.
		return getChildCount();
	}
	
	private ActionCallback recycleFolderListener = new ActionCallback() {
		@Override
		public void onAction() {
			dismissPopup();
		}
	};
	
	private void dismissPopup() {
		try {
			// dragPopup is set to null in finally, even if dismiss throws.
			if (dragPopup != null && dragPopup.isShowing()) {
				dragPopup.dismiss();
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			dragPopup = null;
		}
	}

	public void resetDragState() {//重置拖动状态变量
		lastMovePosition = -1;
        velocityStartY = 0f;
        velocityStartTime = 0L;
        autoScrolling = false;//是否滑图中标志
		reorderEnabled = true;
	}

	public void cancelAutoScroll() {
		removeCallbacks(autoScrollRunnable);
		autoScrolling = false;
	}
	
	private void dismissPopupDelayed(){
		// Closes the popup 250 ms later through this view's message queue.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissPopup();
			}
		}, 250);
	}

	private ActionListener dragAnimationListener = new ActionListener() {
		@Override
		public void onAction(int state, int extra, int extra2) {
			// isDragging is true from the start of any drag animation (state 2) until its end
			// (state 1), and handleDragMove and reorderFolderBook both check it.
			switch (state) {
			case 2:	// 动画开始时回调提示打开过
				isDragging = true;
				switch (extra) {
				case 21:	// 书-->拖动移动
					dragView.followY = false;
					notifyDragStart();
					break;
				case 22:	// 拖动-->书
					cancelAutoScroll();
					// 去掉 虚框
					countProvider = (CountProvider) getAdapter();
					if (countProvider != null) {
						countProvider.setCount(-100);
					}
					BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
					if (child != null) {
						// The cell hidden during the drag is shown again as the snapshot flies
						// back to it.
						child.setVisibility(View.VISIBLE);
					}
					dismissPopupDelayed();
					break;
				case 23:	// 放到灰色区域
					cancelAutoScroll();
					countProvider = (CountProvider) getAdapter();
					if (countProvider != null) {
						countProvider.setCount(-100);
					}
					dismissPopupDelayed();
					break;
				default:
					break;
				}
				break;
			case 1:	// 动画结束时回调
				isDragging = false;
				break;
			}
		}
	};

	private Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Scrolls down when the finger is within half a book height of the bottom and either
			// the last adapter item is not visible or the last visible row's top plus itemHeight
			// goes past the grid height.
			if (dragView != null && dragView.isShown() && touchY > getHeight() - BookImageView.viewHeight / 2 &&
					(getLastVisiblePosition() != getCount() - 1 ||
					getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop() + BookImageFolderView.itemHeight > getHeight())) {
				autoScrolling = true;
				int distance = AbsViewGridBookShelf.scrollDistance;
				smoothScrollBy(distance, 10);
				// Requeues itself every 10 ms until neither edge condition holds; then
				// autoScrolling is cleared and handleDragMove accepts moves again.
				postDelayed(this, 10);
			} else if (dragView != null && dragView.isShown() && touchY < scrollUpBound && (getFirstVisiblePosition() != 0
					|| getChildAt(0).getTop() < 0)) {
				autoScrolling = true;
				int distance = -AbsViewGridBookShelf.scrollDistance;
				// 如果由于ListView底部的空间小，我们只处理部分
				int toGo = getFirstVisiblePosition() == 0 &&
						getChildAt(0).getTop() < getPaddingTop() &&
						getChildAt(0).getTop() > distance ?
								getChildAt(0).getTop() : distance;
				smoothScrollBy(toGo, 10);
				postDelayed(this, 10);
			} else {
				autoScrolling = false;
			}
		}
	};

	private void notifyDragStart() {
		// Called from case 21 when the lift starts; it reports the source cell to
		// longClickListener as shown.
		BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
		if (longClickListener != null && child != null) {
			longClickListener.onImageShown(child, 1);
		}
	}

	private void notifyDragEnd() {
		BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
		if (longClickListener != null && child != null) {
			longClickListener.onImageHidden(child, 1);
		}
	}

}
