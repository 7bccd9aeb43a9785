/*
 * Frame layout for the folder panel that, while in edit state, turns a press outside the folder
 * name area into a ViewLongClickListener callback. dispatchTouchEvent catches ACTION_DOWN before
 * any child sees it, but only in edit state. onTouchEvent fires the same callback for any down
 * that reaches the layout itself. In edit state the children bookshelf_folder_ll and
 * ll_folder_name must exist, or the bounds lookup fails.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.callback.ViewLongClickListener;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;

public class BookShelfFrameLayout extends FrameLayout {
    private boolean mEditState = false;
	private ViewLongClickListener mClickShadowAreaListener;

    public BookShelfFrameLayout(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
	}

	public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
	}

	public BookShelfFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Only the first event of a gesture is tested, and only while edit state is on; every
	    // other event dispatches normally.
	    if (ev.getAction() == MotionEvent.ACTION_DOWN && mEditState) {
	        float xU = ev.getX();
	        float yU = ev.getY();
	        
	        View ll = findViewById(R.id.bookshelf_folder_ll);
	        View folderName = findViewById(R.id.ll_folder_name);
	        
	        // The name view's top and bottom are relative to bookshelf_folder_ll, so adding ll's
	        // top moves them into this layout's coordinates. X is not offset. For example, with ll
	        // top 200 and name 10..60, y must lie in (210, 260].
	        int top = ll.getTop();
	        int folderY1 = folderName.getTop();
	        int folderY2 = folderName.getBottom();
	        int folderX1 = folderName.getLeft();
	        int folderX2 = folderName.getRight();
	        
	        // 点在文件夹名称区域以外时交给监听处理
	        boolean eInFolder = (xU >= folderX1) && (xU <= folderX2) && (yU > top + folderY1) && (yU <= top + folderY2);
	        // A press outside the name area is consumed here and children never receive it; with
	        // no listener set, the press dispatches normally.
	        if (!eInFolder && mClickShadowAreaListener != null) {
                mClickShadowAreaListener.onViewLongClick(this);
                return true;
            }
	    }
	    return super.dispatchTouchEvent(ev);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Moves and ups go to the default handling, while every down is consumed with a true
        // return, even with no listener set, so later events of the gesture come back here.
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }
        if (mClickShadowAreaListener != null) {
            mClickShadowAreaListener.onViewLongClick(this);
        }
        return true;
    }

    /**
     * 设置点击阴影区域的监听
     *
     * @param iClickShadowAreaListener
     */
    public void setmIClickShadowAreaListener(
            ViewLongClickListener iClickShadowAreaListener) {
        this.mClickShadowAreaListener = iClickShadowAreaListener;
    }
    
    public void setEditState(boolean editState) {
        mEditState = editState;
    }
    
    public boolean isEditState() {
        return mEditState;
    }
}
