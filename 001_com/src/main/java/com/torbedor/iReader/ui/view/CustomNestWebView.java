/*
 * Web view that cooperates with an enclosing InterceptScrollViewPager, found by walking up its
 * parents on first attach. It reports scroll deltas to a listener and keeps the latest vertical
 * scroll for getCustomScrollY. canScrollUp tells the container whether the page, or failing that
 * the pager, is still scrolled. During a mostly vertical drag past a slop, while the pager cannot
 * spread and the page sits at its top, it consumes the move and drives the pager's scroll instead
 * of scrolling the page.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;

public class CustomNestWebView extends CustomWebView implements ILibraryTabLinkageItem {
	private float downY;
	private float downX;
	private float verticalDistance;// y轴方向距离
	private float horizontalDistance;// x轴方向距离
	private boolean firstAttach = true;
	private int scrollY;
	private OnScrollChangedListener scrollListener;
	private float touchSlop;
	private InterceptScrollViewPager viewPager;

	public CustomNestWebView(Context context) {
        super(context);
        initTouchSlop();
    }

    public CustomNestWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public CustomNestWebView(Context context, boolean usePagerOverScroll) {
        super(context, usePagerOverScroll);
        initTouchSlop();
    }

    @Override
	public boolean canScrollUp() {

		String url = getOriginalUrl();
		// Pages at one particular external address are always reported as able to scroll up.
		if(URL.isHttpHttps(url) && !URL.isIreaderHost(url) && url.contains("open.game.163.com")){
			return true;
		}
		boolean canWebScrollUp = ViewCompat.canScrollVertically(this,-1);
		// Once the page itself is at its top, the pager's isScrollTop decides.
		if(!canWebScrollUp && viewPager!=null)
			return viewPager.isScrollTop();
		else
		return canWebScrollUp;
	}

	@Override
	public int getCustomScrollY() {
		return scrollY;
	}
	
	@Override
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		scrollListener = listener;
	}

	private void initTouchSlop(){
		// Half the system touch slop, divided as integers before being stored as a float.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop()/2;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Stored before the listener call, so getCustomScrollY already returns the new value
		// inside the callback.
		scrollY = t;
		if( null != scrollListener ){
			scrollListener.onScrollChanged(this, l-oldl, t-oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs only on the first attach; later re-attaches keep the pager found then, or null.
		if(firstAttach){
			firstAttach = false;
			ViewParent parent = getParent();
			
			while(null != parent){

				if( parent instanceof InterceptScrollViewPager ){
					viewPager = (InterceptScrollViewPager)parent;
					break;
				}
				parent = parent.getParent();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onTouch = false;
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				// downY2 keeps the gesture's start Y, while downY is reset on every move.
				downY2 = event.getY();
				horizontalDistance = 0;
				verticalDistance = 0;
				lastTouchY = -1;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				horizontalDistance = 0;
				verticalDistance = 0;
				lastTouchY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// downX and downY are reset at the end of each move, so these sums are the path
				// lengths travelled along each axis.
				horizontalDistance += Math.abs(event.getX() - downX);
				verticalDistance += Math.abs(event.getY() - downY);
				if (viewPager != null) {
					// Intercepts only when the vertical path exceeds the horizontal one and the
					// finger, adjusted by the pager's scroll offset, is more than the slop below
					// the gesture's start.
					if (verticalDistance > horizontalDistance && event.getY() + viewPager.getScrollOffset() - downY2 > touchSlop) {
						if (!viewPager.isCanSpread()) {
							if (null != scrollListener) {
								scrollListener.onScrollChanged(this, -1, -1);
							}
							if (computeVerticalScrollOffset() == 0) {
								onTouch = true;
								float y = event.getY() + viewPager.getScrollOffset();
								// The first intercepted move anchors lastTouchY, so the pager is
								// scrolled to the finger's travel from that point plus its offset.
								if (lastTouchY == -1) {
									lastTouchY = event.getY();
								}
								viewPager.setScrollTo(y - lastTouchY);
							}
						}
					}
				}



				downX = event.getX();
				downY = event.getY();
				// Returning true keeps this move from also scrolling the page.
				if (onTouch) {
					return true;
				}
				break;

		}
		return super.onTouchEvent(event);
	}
	private float downY2;

	/**
	 * -1 means no anchor yet; reset on down, up and cancel.
	 */
	private float lastTouchY = -1;

}
