/*
 * Abstract FrameLayout that hosts a fragment. Subclasses report readiness, refresh themselves and
 * track scroll and tab state. It also queues one-shot OnPreDrawListeners, which run just before
 * its children are drawn.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;

public abstract class FragmentContainer extends FrameLayout {
    /**
     * 是否完成空间创建
     */
    public abstract boolean isContainerReady();

    /**
     * 刷新容器
     */
    public abstract void refreshContainer();
	
	public abstract void setCanScroll(boolean b);
	public abstract void setFragmentState(boolean activeTap);

    public abstract int getFragmentState();

    /**
     * Each listener fires once, because dispatchDraw removes it before calling it.
     */
    ArrayList<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new ArrayList<ViewTreeObserver.OnPreDrawListener>();

    public FragmentContainer(Context context) {
        super(context);
    }

    public FragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // Widened to public without changing its behaviour.
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    public void addPreDrawListener(ViewTreeObserver.OnPreDrawListener preDrawListener) {
        preDrawListeners.add(preDrawListener);
    }

    public void removePreDrawListener(ViewTreeObserver.OnPreDrawListener preDrawListener) {
        preDrawListeners.remove(preDrawListener);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Listeners run last-added first, so adding A then B calls B then A. A listener added
        // inside onPreDraw runs in the same pass, and return values are ignored.
        while (preDrawListeners.size() > 0) {
            ViewTreeObserver.OnPreDrawListener listener= preDrawListeners.remove(preDrawListeners.size() - 1);
            listener.onPreDraw();
        }
        super.dispatchDraw(canvas);
    }
}
