/*
 * Makes a RelativeLayout whose whole content can be dragged right with the finger, then either
 * springs back to rest or slides out by maxOffset pixels. Touch handling builds up a horizontal
 * offset, settle() picks an enter (return to rest) or exit direction, and PageAnimation drives
 * progress from 0 to 1 while dispatchDraw translates the canvas from offsetX, progress and
 * direction. settle() and dismiss() mark the view busy, so touches are swallowed until the
 * animation ends. An exit then posts the listener callback on the view's message queue.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;

/**
 * 深层浏览页左右滑动
 */
public class MagazineView extends RelativeLayout {
    protected final static int MODE_SWIPE = 2;
    private static final int STATE_IDLE = 0;
    private static final int STATE_BUSY = 1;
    private static final int DIRECTION_ENTER = 10;
    private static final int DIRECTION_EXIT = 11;
    /**
     * Time for travelling the full maxOffset; settle() scales it by the fraction of the distance
     * still to cover.
     */
    private static final long ANIMATION_DURATION = 300l;
    /**
     * 滑动进度
     */
    private float progress;
    /**
     * 当前所处的状态
     */
    private int state;
    /**
     * 上次触屏的X坐标
     */
    private float lastTouchX;
    /**
     * 即将要进行的动画方向
     */
    private int direction = DIRECTION_EXIT;
    private Paint paint;
    
    /**
     * One instance is reused for every slide: its duration is reset before each start, and
     * settle() also replaces its interpolator.
     */
    private PageAnimation animation = new PageAnimation();
    private VelocityTracker velocityTracker;

    /**
     * 触屏总的距离
     */
    private float totalMoveDistance;
    /**
     * X轴上的偏移量
     */
    private float offsetX;
    /**
     * Distance in pixels the content travels on a full exit; drag offsets are clamped to it.
     */
    private int maxOffset;
    private IOnTouchCallBackListener touchCallBackListener;
    /**
     * 判断左右滑动的临界点
     */
    private int touchSlop;
    /**
     * Down and current move positions, compared in onInterceptTouchEvent to decide whether the
     * gesture becomes a swipe.
     */
    private Point downPoint = new Point();
    private Point movePoint = new Point();

    public MagazineView(Context context) {
        super(context);
        initFields(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MagazineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initFields(Context context) {
        touchSlop = Util.dipToPixel(context, 5);
        // The static BookImageView.viewWidth is read once here, so later changes to it do not
        // affect this view.
        maxOffset = BookImageView.viewWidth + Util.dipToPixel(context, 40);
        paint = new Paint();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // offsetX is at most 0, so -offsetX is the rightward shift already dragged. Exit moves
        // from that shift to maxOffset as progress goes from 0 to 1; enter shrinks it to 0.
        // Example with maxOffset 400 and offsetX -100: exit at progress 0.5 draws at 100 + 300 *
        // 0.5 = 250, and enter draws at 50.
        float currentOffset;
        if (DIRECTION_EXIT == direction) {
            currentOffset = -offsetX + (maxOffset - Math.abs(offsetX)) * progress;
        } else {
            currentOffset = -offsetX * (1 - progress);
        }
        // Translating before super.dispatchDraw shifts all children together without changing
        // their layout positions.
        canvas.translate(currentOffset, 0);
        super.dispatchDraw(canvas);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // When a child takes the DOWN, onTouchEvent never sees it, so the lastTouchX set
                // here is the base for its first dx.
                lastTouchX = x;
                downPoint.x = (int) x;
                downPoint.y = (int) y;
                break;
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) x;
                movePoint.y = (int) (ev.getY());
                int distance = Util.calculateA2B(downPoint, movePoint);
                float gradient = Util.calculateGradient(downPoint, movePoint);
                // Intercepts once the finger is at least touchSlop from the down point and
                // Util.calculateGradient gives a magnitude above 2 for the two points; otherwise
                // the children keep the events.
                if (distance >= touchSlop && Math.abs(gradient) > 2) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (STATE_BUSY == state) {// 繁忙状态，不响应用户的触屏事件
            return true;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels a running enter() animation (busy animations are stopped by the check
                // above) and restarts the drag from rest.
                clearAnimation();
                offsetX = 0;
                totalMoveDistance = 0;
                lastTouchX = x;
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving right makes dx negative and pushes offsetX further below 0. The
                // offset is then clamped to [-maxOffset, 0], so dragging left past rest does
                // nothing. totalMoveDistance adds absolute steps, so a back-and-forth drag still
                // counts as movement.
                float dx = lastTouchX - x;
                totalMoveDistance += Math.abs(dx);
                if (offsetX > 0) {
                    offsetX += dx / 2;
                } else {
                    offsetX += dx;
                }
                if (offsetX > 0) {
                    offsetX = 0;
                }
                if (offsetX < -maxOffset) {
                    offsetX = -maxOffset;
                }
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);
                lastTouchX = x;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int velocity = 0;
                if (null != velocityTracker) {
                    velocityTracker.addMovement(event);
                    // Units of 1000 give pixels per second; a positive x velocity means a
                    // rightward fling.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = (int) velocityTracker.getXVelocity();
                }
                settle(velocity);
                break;
        }
        return true;
    }
    
    /**
     * 判断动画的运行方向
     * @param velocityX
     */
    private void settle(int velocityX) {
        // Stays busy until onAnimationEnd, so touches and dismiss() are ignored while settling.
        state = STATE_BUSY;
        int minVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        if (offsetX > touchSlop) {
            animation.setInterpolator(new OvershootInterpolator(1.5F));
            direction = DIRECTION_ENTER;
            animation.setDuration((long)(ANIMATION_DURATION * Math.abs(offsetX) / maxOffset));
        } else {
            animation.setInterpolator(new LinearInterpolator());
            // && binds tighter than ||. The view therefore exits in three cases: total movement
            // stayed under touchSlop (a tap), more than half of maxOffset was dragged, or a
            // rightward fling beat twice the system minimum while the offset was below 0.
            // Otherwise it springs back. Example with maxOffset 400: a slow drag to -150 returns,
            // and a drag to -250 exits.
            if (!(totalMoveDistance < touchSlop || Math.abs(offsetX) > maxOffset / 2 || velocityX > (minVelocity << 1) && offsetX < 0)) {
                direction = DIRECTION_ENTER;
                // Return time is proportional to the distance back to rest.
                animation.setDuration((long)(ANIMATION_DURATION * Math.abs(offsetX) / maxOffset));
            } else {
                direction = DIRECTION_EXIT;
                // Exit time covers only the remaining distance: offsetX -300 with maxOffset 400
                // gives 300 * 100 / 400 = 75 ms.
                animation.setDuration((long)(ANIMATION_DURATION * (maxOffset - Math.abs(offsetX)) / maxOffset));
            }
        }
        startAnimation(animation);
    }

    /**
     * 页面切换动画
     */
    private class PageAnimation extends Animation {
        private PageAnimation() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // A new listener is installed each time the animation is initialized for a start; it
            // reads direction from the enclosing view and sets its state.
            setAnimationListener(new AnimationListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    state = STATE_IDLE;
                    
                    // The drag fields are reset only after a return, so the next frame draws at
                    // rest. After an exit, progress keeps its last value and the content stays
                    // shifted.
                    if (DIRECTION_ENTER == direction) {
                        clearAnimation();
                        offsetX = 0;
                        totalMoveDistance = 0;
                        progress = 0;
                    }
                    if (DIRECTION_EXIT == direction && null != touchCallBackListener) {
                        // Posting defers the callback until after this end handling has returned.
                        post(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void run() {
                                touchCallBackListener.OnTouchCallBack();
                            }
                        });
                    }
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Only records progress and redraws; the movement itself is computed in dispatchDraw.
            progress = interpolatedTime;
            invalidate();
        }
    }
    
    /**
     * 设置滑动事件回调
     * @param listener
     */
    public void setOnTouchCallBackListener(IOnTouchCallBackListener listener) {
        touchCallBackListener = listener;
    }

    /**
     * 入场动画
     */
    public void enter() {
        // Slides the content from maxOffset back to 0 as progress runs from 0 to 1 under ENTER.
        // state stays idle, so a new touch can cut the slide short.
        direction = DIRECTION_ENTER;
        state = STATE_IDLE;
        clearAnimation();
        offsetX = -maxOffset;
        progress = 1;
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }
    
    /**
     * 退场动画
     */
    public void dismiss() {
        // Ignored while a settle or dismiss is running; otherwise slides from rest out to
        // maxOffset, then fires the listener.
        if (STATE_BUSY == state) {
            return;
        }
        direction = DIRECTION_EXIT;
        state = STATE_BUSY;
        offsetX = 0;
        progress = 0;
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    /**
     * 	退场动画执行完毕后的回调接口
     */
    public interface IOnTouchCallBackListener {
        /**
         * Runs once an exit slide has finished, through the Runnable posted in onAnimationEnd.
         */
        public void OnTouchCallBack();
    }
}
