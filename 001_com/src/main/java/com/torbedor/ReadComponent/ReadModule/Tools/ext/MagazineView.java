/*
 * Slides all children of a RelativeLayout horizontally by translating the canvas in dispatchDraw,
 * driven by offsetX, progress and targetState. A steep-enough drag is intercepted, onTouchEvent
 * moves offsetX within [-maxOffset, 0], and on release animateSettle picks a target and duration.
 * SwipeAnimation then runs progress from 0 to 1 and redraws each frame. When it ends, a return to
 * the origin resets the drag fields, while a slide-out posts onAnimationEnd2 to the listener.
 * While state is STATE_DRAGGING, touches are swallowed.
 */
package com.torbedor.ReadComponent.ReadModule.Tools.ext;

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

import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;

public class MagazineView extends RelativeLayout {
    /**
     * 空闲状态
     */
    public final static int STATE_IDLE = 0;
    /**
     * 动画进行中，不响应触摸
     */
    public final static int STATE_DRAGGING = 1;
    /**
     * Declared but not assigned anywhere in this class.
     */
    public final static int STATE_FLING = 2;
    /**
     * 松开后回到原位
     */
    public final static int STATE_SETTLE_LEFT = 10;
    /**
     * 松开后滑出并通知监听
     */
    public final static int STATE_SETTLE_RIGHT = 11;
    /**
     * 动画时长
     */
    public final static long ANIMATION_DURATION = 300L;

    /**
     * Last x used as the baseline for incremental move deltas; it is updated after every move.
     */
    public float downX;
    /**
     * 拖动过的总距离
     */
    public float totalMoved;
    /**
     * 界面偏移
     */
    public float offsetX;
    /**
     * 区分点击和拖动的区域
     */
    public int slop;
    /**
     * 拖动速度检测
     */
    public VelocityTracker velocityTracker;
    /**
     * 当前状态
     */
    public int state;
    /**
     * 拖动结束后需要到达的状态
     */
    public int targetState = STATE_SETTLE_RIGHT;
    /**
     * 动画插值
     */
    public float progress;

    /**
     * 每帧动画
     */
    public SwipeAnimation animation = new SwipeAnimation();

    public AnimationEndListener listener;

    public Point downPoint = new Point();
    public Point movePoint = new Point();
    /**
     * 最大能拖动到达的位置
     */
    public int maxOffset;
    public Paint paint;

    public MagazineView(Context context) {
        super(context);

        init(context);
    }

    public MagazineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        slop = Util.dipToPixel(context, 5);
        // Widest shift the content can reach: BookImageView.X1 plus 40dp.
        maxOffset = BookImageView.X1 + Util.dipToPixel(context, 40);
        paint = new Paint();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        float translate;

        if (targetState == STATE_SETTLE_RIGHT) {
            // Slide-out interpolates the shift from |offsetX| to maxOffset. Example: maxOffset 200
            // and offsetX -50 give translate 50 at progress 0 and 50 + 150 = 200 at progress 1.
            translate = -offsetX + (maxOffset - Math.abs(offsetX)) * progress;
        } else {
            // Return interpolates from |offsetX| down to 0.
            translate = -offsetX * (1 - progress);
        }
        canvas.translate(translate, 0);
        super.dispatchDraw(canvas);
    }

    /**
     * 还原动画
     */
    public void restore() {
        // Slides the content from 0 out to maxOffset over the full 300 ms and then notifies the
        // listener; the call is ignored while an animation is already running.
        if (state != STATE_DRAGGING) {
            targetState = STATE_SETTLE_RIGHT;
            state = STATE_DRAGGING;
            offsetX = 0;
            progress = 0;
            animation.setDuration(ANIMATION_DURATION);
            startAnimation(animation);
        }
    }

    /**
     * 关闭动画
     */
    public void close() {
        // Starts fully out (offsetX -maxOffset) and animates the shift from maxOffset back to 0.
        // state is set to idle, so touches are still accepted during this animation.
        targetState = STATE_SETTLE_LEFT;
        state = STATE_IDLE;
        clearAnimation();
        offsetX = -maxOffset;
        progress = 1;
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    public void setListener(AnimationEndListener listener) {
        this.listener = listener;
    }

    /**
     * 移动距离超过阈值且斜率绝对值大于2时拦截事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float eventX = event.getX();
        float eventY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Seeds the touch baseline here as well: once a MOVE is intercepted, onTouchEvent
                // receives the rest of the gesture without its DOWN.
                downX = eventX;
                downPoint.x = (int) eventX;
                downPoint.y = (int) eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) eventX;
                movePoint.y = (int) event.getY();
                int distance = Util.calculateA2B(downPoint, movePoint), max = slop;
                float gradient = Util.calculateGradient(downPoint, movePoint);
                // Intercepts once the finger is at least slop (5dp) from the down point and
                // Util.calculateGradient's absolute value exceeds 2; otherwise children keep the
                // events.
                if (distance >= max && Math.abs(gradient) > 2) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == STATE_DRAGGING) {
            return true;
        }
        int action = event.getAction();
        float eventX = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                clearAnimation();
                offsetX = 0;
                totalMoved = 0;
                downX = eventX;
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                    // The DOWN is recorded in the tracker only when a new tracker is obtained
                    // here.
                    velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are incremental because downX is reset after each move; totalMoved sums
                // their absolute values, so back-and-forth motion still counts.
                float delta = downX - eventX;
                totalMoved += Math.abs(delta);
                if (offsetX > 0) {
                    offsetX += delta / 2;
                } else {
                    offsetX += delta;
                }
                // Clamping keeps offsetX within [-maxOffset, 0], so the content can only shift
                // right, and by at most maxOffset.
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
                downX = eventX;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int vX = 0;
                if (null != velocityTracker) {
                    velocityTracker.addMovement(event);
                    // Velocity is in pixels per second, positive for rightward motion.
                    velocityTracker.computeCurrentVelocity(1000);
                    vX = (int) velocityTracker.getXVelocity();
                }
                animateSettle(vX);
                break;
        }
        return true;
    }

    /**
     * 动画
     *
     * @param vX 水平速度
     */
    private void animateSettle(int vX) {
        // Blocks touches until SwipeAnimation's end callback sets the state back to idle.
        state = STATE_DRAGGING;
        int minimumVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        // 移动距离超过最小值或者自动回弹距离超过最小值，活着移动速度超过最小值
        if (offsetX > slop) {
            animation.setInterpolator(new OvershootInterpolator(1.5f));
            targetState = STATE_SETTLE_LEFT;
            animation.setDuration((long) (Math.abs(offsetX) * ANIMATION_DURATION / maxOffset));
        } else {
            animation.setInterpolator(new LinearInterpolator());
            // Goes back to the origin when the drag moved at least slop, stayed within half of
            // maxOffset (integer division), and was not a fast rightward fling above twice the
            // minimum fling velocity. A tap moving less than slop therefore slides out. Example:
            // maxOffset 200 and offsetX -60 with a slow release returns in 60*300/200 = 90 ms.
            if (totalMoved >= slop && !(Math.abs(offsetX) > maxOffset / 2) && (vX <= (minimumVelocity << 1) || offsetX >= 0)) {
                targetState = STATE_SETTLE_LEFT;
                animation.setDuration((long) (Math.abs(offsetX) * ANIMATION_DURATION / maxOffset));
            } else {
                targetState = STATE_SETTLE_RIGHT;
                // Duration scales with the remaining distance, keeping the speed at 300 ms per
                // maxOffset. Example: offsetX -120 leaves 80 px, which takes 120 ms.
                animation.setDuration((long) ((maxOffset - Math.abs(offsetX)) * ANIMATION_DURATION / maxOffset));
            }
        }
        startAnimation(animation);
    }

    public class SwipeAnimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The listener is set again each time the animation initializes, so it always reads
            // the current targetState at the end.
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    state = STATE_IDLE;
                    if (targetState == STATE_SETTLE_LEFT) {
                        // After returning to the origin, all drag fields are zeroed so the next
                        // gesture starts from zero.
                        clearAnimation();
                        offsetX = 0;
                        totalMoved = 0;
                        progress = 0;

                    }
                    if (targetState == STATE_SETTLE_RIGHT && listener != null) {
                        // After a slide-out, offsetX and progress are kept, so dispatchDraw keeps
                        // drawing the content at maxOffset. The callback is posted to run after
                        // the animation callback returns.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAnimationEnd2();
                            }
                        });

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public interface AnimationEndListener {
        void onAnimationEnd2();
    }
}
