/*
 * Hosts the bookshelf grid and reveals a ViewHeadLayout above it by scrolling its own content to a
 * negative Y, from 0 (closed) to -headerHeight (fully open). onInterceptTouchEvent takes a gesture
 * from the grid when a steep downward drag starts with the grid at its top, or when a short
 * vertical move happens while the header is locked open. onTouchEvent then moves the content,
 * damped by 1.6, through handleDragMove. On release it picks 0 or -headerHeight, and
 * SmoothScroller animates there on the Handler. Every position change passes through the scrollTo
 * override, which clamps it and pushes progress to the header and the HeadChangedListener.
 * initParams, setmGridBookShelf and setViewHeadLayout must run before touches arrive, because
 * these paths use the grid and header directly.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

public class ViewShelfHeadParent extends FrameLayout implements OnThemeChangedListener
{

   

    /**
     * 滑动阻尼系数
     */
    private static final float SCROLL_DAMPING = 1.6f;

    /**
     * 默认状态(处于书架顶部)
     */
    private static final int STATE_CLOSED = 0;
    /**
     * 开放状态
     */
    private static final int STATE_OPEN = 1;
    /**
     * 默认模式
     */
    public static final int MODE_DEFAULT = 1;
    /**
     * 固定模式(MODE)
     */
    private static final int MODE_FIXED = 0x004;

    /**
     * 固定(state)
     */
    private static final int STATE_FIXED = MODE_FIXED;

    /**
     * 是否正在滚动
     */
    private boolean dragging = false;
    /**
     * header高度
     */
    public static int headerHeight;

    /**
     * downY marks where the gesture began. lastY and downX are overwritten on each handled move,
     * so they hold the previous event's position, while downXStart keeps the starting X.
     */
    private float downY, downX, lastY;
    private float downXStart;
    /**
     * state becomes OPEN once the damped drag exceeds headerHeight, and FIXED when the header is
     * released open or a step starts from -headerHeight. mode switches to MODE_FIXED alongside it,
     * so handleDragMove measures from the open position.
     */
    private int mode, state = STATE_CLOSED;
    private ViewGridBookShelf gridBookShelf;
    /**
     * SmoothScroller steps run on the thread that built this view.
     */
    private final Handler handler = new Handler();
    /**
     * Compares the current Y with downY, the gesture start, not with the previous event.
     */
    boolean scrollingDown = true;
    private VelocityTracker velocityTracker;
    /**
     * 600 dp per second converted to pixels, compared with the release velocity in pixels per
     * second.
     */
    private int flingThreshold;
    private float yVelocity = 0;
    /**
     * Snapshot of getScrollY, taken at the start of each touch callback. Negative values mean the
     * header is partly or fully shown, and smoothScrollTo starts its animation from this value.
     */
    private int currentScrollY;
    
    /**
     * ViewHeader触发阀值
     */
    private int touchSlop;
    
    /**
     * 是否需要滚动
     */
    private boolean needsScroll = true;
    
    /**
     * 头部布局
     */
    private ViewHeadLayout headLayout;
    /**
     * Set by scrollTo. With headerHeight 200 it is (|scrollY| - 40) / 80, so it reaches 1 at a
     * scroll of -120, which is when isHeadShown turns true.
     */
    private float headProgress = 0;
    
    
    private HeadChangedListener headChangedListener;
    
    /**
     * 上下文对象
     */
    private ActivityBase activity;
    
    public interface HeadChangedListener {
    	void onHeadProgress(float progress);
    }
    
    

    public ViewShelfHeadParent(Context context)
    {
        super(context);
    }

    public ViewShelfHeadParent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setmGridBookShelf(ViewGridBookShelf gridBookShelf)
    {
        this.gridBookShelf = gridBookShelf;
    }
    
    public boolean isHeadShown()
    {
        return headProgress >= 1;
    }
    
    /**
     * Edge-flagged downs are declined. A down is claimed only when the grid is at its top, so the
     * moves that follow arrive here.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev)
    {
       
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0){
            
            return false;
        }
        
        // Obtained lazily and recycled by resetDrag, so a gesture after a reset gets a fresh
        // tracker.
        if(velocityTracker==null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        
        if(velocityTracker!=null)
        {
            velocityTracker.addMovement(ev);
        }
        
        currentScrollY = getScrollY();

        switch (ev.getAction())
        {

        case MotionEvent.ACTION_MOVE:

            float y = ev.getY();
            float x = ev.getX();
            scrollingDown = (int) (y - downY) > 0;

            // An upward move with no header shown ends dragging.
            if (currentScrollY >= 0 && !scrollingDown)
            {
                dragging = false;
            }
            // Inside the guard range, a drag moves the content and consumes the event; outside it,
            // the header is drawn fully open without moving anything.
            if ((dragging || isScrolledUp()) && isInGuardRange())
            {
                handleDragMove(ev);
                lastY = y;
                downX = x;
                return true;
            }
            else if ((dragging || isScrolledUp()) && !isInGuardRange())
            {
                headLayout.setHeadProgress(1);
            }
            lastY = y;
            downX = x;
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:

            //手势结束，计算纵向位移速度
            if(velocityTracker!=null)
            {
                // 1000 gives pixels per second; a positive Y velocity is a downward swipe.
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = (int) velocityTracker.getYVelocity();
            }

            // && binds tighter than ||, so STATUS_DEFAULT alone closes the header. Otherwise, an
            // upward drag released with less than four fifths of the header shown also closes it.
            if (!scrollingDown && dragging && isScrolledUp() && isNearHead()
                    || headLayout.getStatus() == ViewHeadLayout.Status.STATUS_DEFAULT)
            {
                scrollingDown = false;
                smoothScrollTo(0);
                return true;
            }
            else if (yVelocity > flingThreshold || (scrollingDown && dragging && isScrolledUp()
                    && isHeadShown()))
            {
                scrollingDown = false;
                state = STATE_FIXED;
                mode = MODE_FIXED;

                smoothScrollTo(-headerHeight);
                return true;
            }

            else if (dragging || isScrolledUp())
            {
                dragging = false;
                scrollingDown = false;
              //固定状态则不去恢复
                if(state!=STATE_FIXED)
                smoothScrollTo(0);

                return true;
            }
            else
            {
                scrollingDown = false;
            }
            break;

        case MotionEvent.ACTION_DOWN:
            if (isAtTop())
            {
                lastY = downY = ev.getY();
                downX = downXStart = ev.getX();
                return true;
            }

            break;

        default:
            break;

        }
        return false;
    }
  
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev)
    {
        currentScrollY = getScrollY();
        // Never takes events while the grid's drag controller reports a drag; because && binds
        // before ||, blockHeadTouch alone is enough to decline.
        if(gridBookShelf.getDragController()!=null&&gridBookShelf.getDragController().isDragging()||gridBookShelf.blockHeadTouch)
        {
            return false;
        }

        final int action = ev.getAction();
        // A fresh down clears dragging unless the header is locked open.
        if(action==MotionEvent.ACTION_DOWN&&state!=STATE_FIXED)
        {
            dragging = false;
        }
        if ((action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP)
                || state == STATE_FIXED)
        {
            // A release while fixed is passed on to the children untouched.
            if (action == MotionEvent.ACTION_UP && state == STATE_FIXED)
            {
                return false;
            }
            else if (action != MotionEvent.ACTION_DOWN && dragging && state != STATE_FIXED)
            {
                return true;
            }
            else if (action == MotionEvent.ACTION_DOWN
                    && (currentScrollY != -headerHeight && currentScrollY != 0))
            {
                dragging = true;
                return true;
            }
            else
            {
                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                    lastY = downY = ev.getY();
                    downX = downXStart= ev.getX();
                    //固定
                    if(state==STATE_FIXED)
                    {
                        return false;
                    }
                    // At the top, resetDrag closes the state, clears the header progress and drops
                    // the velocity tracker, and then the start point is recorded again.
                    if(isAtTop())
                    {
                        //释放
                        resetDrag(false);
                        lastY = downY = ev.getY();
                        downX = downXStart= ev.getX();
                        dragging = false;
                    }
                    
                    return dragging;

                case MotionEvent.ACTION_MOVE:
                    float y = ev.getY();
                    float x = ev.getX();
                    float yDiff = y - downY;
                    float absYDiff = Math.abs(yDiff);
                    float absXDiff = Math.abs(x - downXStart);

                    float currentDiffY = y - lastY;
                    float currentDiffX = x - downX;

                    float absCurrentDiffY = Math.abs(currentDiffY);
                    float absCurrentDiffX = Math.abs(currentDiffX);

                    //当前为固定状态
                    if(state==STATE_FIXED)
                    {
                        // While fixed, a move of at least 60% of touchSlop since the start, more
                        // vertical than horizontal since the last event, is taken in MODE_FIXED.
                        // With a 16 px slop that threshold is 9.6 px.
                        if(absYDiff>=touchSlop*0.6f&&absCurrentDiffY>absCurrentDiffX)
                        {
                            lastY = y;
                            downX = x;
                            mode = MODE_FIXED;
                            return true;
                        }
                        return false;
                    }
                    // To start opening, the move must go downward since the last event, exceed
                    // touchSlop since the start, be steep (a vertical step above 0.8 of the
                    // horizontal one) and begin with the grid at its top.
                    if (currentDiffY >= 0.0001f && absYDiff > touchSlop
                            && (absCurrentDiffY > absCurrentDiffX * 0.8) &&  state != STATE_FIXED && isAtTop())
                    {
                        lastY = y;
                        downX = x;
                        dragging = true;
                        headLayout.showBook();
                        return dragging;
                    }
                    lastY = y;
                    downX = x;
                    return false;

                }
            }

        }
        else
        {
            dragging = false;
            return false;
        }

        return dragging;
    }

    public final int getHeaderHeight()
    {
        return headerHeight;
    }

    /**
     * With no grid, this view's own scroll must be 0. For a GridView, the first visible position
     * must be 0 and its first child must sit at the top padding, or there must be no child.
     * Otherwise the grid's own scroll must be 0.
     */
    protected boolean isAtTop()
    {
        View itemView=null;
        if (gridBookShelf == null)
        {
            return currentScrollY == 0;
        }
        else if(gridBookShelf instanceof GridView)
        {
            
            GridView grid = (GridView)gridBookShelf;
            int first = grid.getFirstVisiblePosition();
            if (first != 0) {
                return false;
            }
            itemView = grid.getChildAt(first);
            return itemView == null || (itemView.getTop() - grid.getPaddingTop()) == 0;
        }
        else
        {
            return gridBookShelf.getScrollY() == 0;
        }
        
    }

    protected boolean isScrolledUp()
    {
        return currentScrollY < 0;
    }

    protected boolean isScrollAtZero()
    {
        return getScrollY() == 0;
    }

    /**
     * Animates from startPos to targetPos over 190 ms, posting itself back to the handler until it
     * lands or stop is called.
     */
    final class SmoothScroller implements Runnable
    {
        static final int DURATION_MS = 190;

        final int startPos, targetPos;
        private final Interpolator interpolator;
        private final Handler handler;
        private boolean running = true;
        private long startTime = -1;
        private int currentPos = -1;

        public SmoothScroller(Handler handler, int startPos, int targetPos)
        {
            this.handler = handler;
            this.startPos = startPos;
            this.targetPos = targetPos;
            interpolator = AnimationUtils.loadInterpolator(getContext(),
                    R.anim.interpolator_decelerate);
        }

        @Override
        public void run()
        {

            /**
             * Only set startTime if this is the first time we're starting,
             * else actually calculate the Y delta
             */
            if (this.startTime == -1)
            {
                this.startTime = System.currentTimeMillis();
            }
            else
            {

                // Elapsed time in thousandths of the duration, clamped to 0..1000. At 95 ms this
                // is 500, so moving from -200 to 0 the position is -200 + 200 times the
                // interpolated value at 0.5.
                long normalizedTime = (1000 * (System.currentTimeMillis() - this.startTime))
                        / DURATION_MS;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                final int deltaY = Math
                        .round((this.startPos - this.targetPos)
                                * this.interpolator.getInterpolation(normalizedTime / 1000f));
                this.currentPos = startPos - deltaY;
                scrollTo(0, currentPos);
            }

            // If we're not at the target, schedule another run
            if (running && targetPos != currentPos)
            {
                handler.post(this);
            }
            else
            {
                // Landing at 0 turns guide mode off, and a final scroll of 0 also resets the drag
                // state and header progress.
                if (targetPos == 0)
                {
                    setGuideMode(false);
                   
                }
                if (getScrollY() == 0) {
                     resetDrag(true);
                }
               
            }
        }

        public void stop()
        {
            running = false;
            handler.removeCallbacks(this);
        }
    }

    /**
     * Any running animation is stopped first so that two never compete. The start point is
     * currentScrollY, so callers need a fresh snapshot; if it already equals position, nothing is
     * posted.
     */
    public final void smoothScrollTo(int position)
    {
        if (scroller != null)
            scroller.stop();
        if (currentScrollY != position)
        {
            scroller = new SmoothScroller(handler, currentScrollY, position);
            handler.post(scroller);
        }
    }

    private SmoothScroller scroller;

    /**
     * getLayoutParams must already be a FrameLayout.LayoutParams. The negative top margin lifts
     * the view by the header height plus the default top padding. headerHeight is a static field,
     * so this call sets it for every instance.
     */
    public void initParams(Context context)
    {
        activity = (ActivityBase)context;
        flingThreshold = Util.dipToPixel2(context, 600);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mode = MODE_DEFAULT;
        headerHeight = BookSHUtil.getFolderPanelHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.topMargin = -headerHeight
                - getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
    }
    
    /**
     * 处理滑动部分
     */
    private boolean handleDragMove(MotionEvent event)
    {
        int tmptop, tmpAmount;

        // tmpAmount is the whole drag since downY: damped normally, or measured undamped from
        // -headerHeight in MODE_FIXED. tmptop projects this event's damped step: at -50 with a 16
        // px move down it gives -60, so the content scrolls by -10.
        int dY = currentScrollY;
        if (mode != MODE_FIXED)
        {
            tmpAmount = Math.round((downY - lastY) / SCROLL_DAMPING);
        }
        else
        {
            tmpAmount = Math.round(-headerHeight + (downY - lastY));
        }

        int tmpY = (int)(event.getY() - lastY);
        tmptop = (int)(currentScrollY - tmpY / SCROLL_DAMPING);
        if (tmptop < -headerHeight)
        {
            this.scrollTo(0, -headerHeight);
        }
        else if (tmptop <= 0)
        {
            this.scrollBy(0, (int)(-tmpY / SCROLL_DAMPING));
        }
        else
        {
            // A step past 0 snaps the header closed, resets the drag and returns false.
            this.scrollTo(0, 0);
            resetDrag(true);
           
            setGuideMode(false);
            return false;
        }
        // state is taken from the position before this step: exactly -headerHeight counts as
        // fixed, and anything less open counts as closed.
        if (dY == -headerHeight)
        {
            state = STATE_FIXED;
        }
        else if(dY>-headerHeight)
        {
            state = STATE_CLOSED;
        }
       

        // A total drag longer than headerHeight flips CLOSED to OPEN, and it flips back once the
        // drag shrinks again.
        if (tmpAmount != 0)
        {
            if (state == STATE_CLOSED && headerHeight < Math.abs(tmpAmount))
            {
                state = STATE_OPEN;
                
                
				return true;
            }
            else if (state == STATE_OPEN && headerHeight >= Math.abs(tmpAmount))
            {
                state = STATE_CLOSED;
                return true;
            }
        }
        return !(dY == tmpAmount);

    }

    private boolean isInGuardRange()
    {
        // Accepts scrolls from 0 up to one and a half header heights open.
        return currentScrollY >= -headerHeight * 1.5f && currentScrollY <= 0;
    }

    /**
     * 滚动位置是否在头部高度的4/5以内
     */
    private boolean isNearHead()
    {
        // Uses integer arithmetic: with headerHeight 200 the range is from -160 to 0, both ends
        // excluded.
        return currentScrollY > -headerHeight * 4 / 5 && currentScrollY < 0;
    }

    
    

    
    public void setGuideMode(boolean isGuide)
    {
        gridBookShelf.setGuideMode(isGuide);
    }
    
    /**
     * Opens the header at once, without animation, in fixed mode. currentScrollY is set too
     * because smoothScrollTo starts from it.
     */
    public void resetToHead()
    {
        headLayout.showBook();
        dragging = true;
        scrollingDown = false;
        state = STATE_FIXED;
        mode = MODE_FIXED;
        scrollTo(0, -headerHeight);
        currentScrollY = -headerHeight;
    }
    
    
    /**
     * 释放
     */
    private void resetDrag(boolean isRefreshBook)
    {
        // Clears the header progress, closes the state and recycles the tracker; nulling it makes
        // the next touch obtain a new one.
        headLayout.setHeadProgress(0);
        headLayout.onHeadScrollStart();
        state = STATE_CLOSED;
       
        
        if(velocityTracker!=null)
        {
            velocityTracker.recycle();
        }
        velocityTracker = null;
      
    }


    
    public void setViewHeadLayout(ViewHeadLayout headView)
    {
        this.headLayout = headView;
      
    }
    
    public ViewHeadLayout getHeadLayout()
    {
        return headLayout;
    }
    
	
	@Override
	public void scrollTo(int x, int y) {
	    // Clamps y to the range -headerHeight..0. Unchanged positions are skipped, except on the
	    // first call, when needsScroll forces the header to receive its starting progress.
	    if (y>0) {
	        y = 0;
        } else if (y<-headerHeight) {
            y = -headerHeight;
        }
		if (y != getScrollY() || needsScroll) {
			needsScroll = false;
			super.scrollTo(x, y);
			
			headLayout.setScrollRatio(Math.abs(y * 1.0f / headerHeight));
			float scrollY = Math.abs(getScrollY());
			int distance = headerHeight * 4 / 20 ;
			if (scrollY > distance)
			{
	            headProgress = (scrollY - distance) / ((headerHeight - distance) / 2);

			}
			else
			{
	            headProgress = 0;
			}
            // Header and listener both receive |y| / headerHeight, for example 0.5 at -100 with
            // headerHeight 200.
            headLayout.setHeadProgress(Math.abs(y * 1.0f / headerHeight));
           
            if(headChangedListener != null) {
            	headChangedListener.onHeadProgress(Math.abs(y * 1.0f / headerHeight));
            }
		}
		
	
	}
    
    public void setHeadChangedListener(HeadChangedListener headChangedListener) {
    	this.headChangedListener = headChangedListener;
    }
	

	public void onPageShown() {
	}

	 @Override
	 public void onThemeChanged(boolean animation)
	    {
	    }
	 
	public void setHeadEnabled(boolean enabled)
	{
	    if (headLayout != null)
	    {
	        // Disabling dims the header to 45% opacity and makes it swallow all touches.
	        if (enabled)
            {
	            headLayout.setAlpha(1);
                headLayout.setDisable(false);
            }
	        else
	        {
                headLayout.setAlpha(0.45f);
                headLayout.setDisable(true);
	        }
	    }
	}

	
}
