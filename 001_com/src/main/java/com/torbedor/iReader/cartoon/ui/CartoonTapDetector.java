/*
 * Turns raw touch events into single taps and double taps for the cartoon reader. Each down either
 * starts a new tap count or adds to the current one, depending on the time since the last down and
 * how far the previous gesture moved. An up either schedules a delayed single-tap message whose
 * code depends on the region of the view that was tapped, or, on an even count near the first tap,
 * reports a double tap to the listener. The next down cancels the pending single tap, so a quick
 * second tap replaces it. updateTapArea must be called with the view size before the regions mean
 * anything.
 */
package com.torbedor.iReader.cartoon.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.view.CartoonTapListener;

public class CartoonTapDetector {
    /**
     * The down point; each move measures its distance from here.
     */
    private int downX;
    private int downY;
    /**
     * On every move this keeps the largest distance from the down point so far. Three moves
     * each 10px from the down point give 10.
     */
    private int movement;

    /**
     * 最大的移动距离，超过此距离，视为放弃此次按压
     */
    private int maxTapMovement;
    /**
     * Where the first tap of the current pair landed; a double tap must end within doubleTapSlop
     * of it on each axis.
     */
    private int firstTapX;
    private int firstTapY;
    /**
     * 连续点击的时间间隔。
     * 超过这个时间间隔后，则重置连续点击次数。
     */
    private long doubleTapTimeout;
    /**
     * 连续点击的最大间距，比如双击判定时，
     * 第一次点击和第二次点击的坐标位置不要相差太多。
     */
    private int doubleTapSlop;

    private long firstTapTime;
    /**
     * Both times are SystemClock.uptimeMillis values.
     */
    private long lastDownTime;
    /**
     * 长按的时间阈值
     */
    private long longPressTimeout;

    private CartoonTapListener tapListener;

    /**
     * Zero until updateTapArea runs; then 0 < 0 is false, so the landscape branch is used with an
     * empty area.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * 中心点击区域
     */
    private Rect tapArea;

    /**
     * Holding the single tap back this long gives a second down time to cancel it.
     */
    private static final long TAP_DELAY_MS = 150;

    /**
     * 记录按下的次数
     */
    private int tapCount;

    /**
     * Cleared by a second finger, a cancel or too much movement; while it is cleared, an up
     * schedules no single tap.
     */
    private boolean tracking;


    /**
     * 创建手势检测器
     *
     * @param maxTapMovement 最大允许移动距离，超过此距离，放弃检测
     * @param doubleTapTimeout 连续点击认为有效的时间间隔
     * @param doubleTapSlop 连续点击允许的移动距离
     */
    public CartoonTapDetector(int maxTapMovement, long doubleTapTimeout, int doubleTapSlop) {
        this.maxTapMovement = maxTapMovement;
        // An up that comes this long or longer after the down schedules no single tap.
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();

        this.tapArea = new Rect();
        this.doubleTapTimeout = doubleTapTimeout;
        this.doubleTapSlop = doubleTapSlop;
    }

    public void setTapListener(CartoonTapListener listener) {
        this.tapListener = listener;
    }


    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops tracking, so a pinch never fires a single tap.
                tracking = false;
                break;
            case MotionEvent.ACTION_DOWN:
                // Drops any single tap still pending from the previous up before this down is
                // counted.
                cancelPendingTap();

                this.downX = (int) event.getX();
                this.downY = (int) event.getY();
                tracking = true;

                boolean repeatUp = false;
                long currentTime = SystemClock.uptimeMillis();
                // movement still holds the previous gesture's largest distance, so a drag before
                // this down restarts the count.
                if (currentTime - lastDownTime > doubleTapTimeout
                        || movement > maxTapMovement) {
                    firstTapTime = currentTime;
                    tapCount = 1;
                    firstTapX = downX;
                    firstTapY = downY;
                } else {
                    repeatUp = true;
                    // Example: after a finished pair (count 2), a third quick down makes the count
                    // 3 and moves the first tap time and point here, starting a new pair.
                    if (tapCount % 2 == 0) {
                        firstTapTime = currentTime;
                        firstTapX = downX;
                        firstTapY = downY;
                    }
                    tapCount += 1;
                }
                lastDownTime = currentTime;
                movement = 0;
                // True only for a down that continues a tap count.
                return repeatUp;
            case MotionEvent.ACTION_MOVE:
                // The distance is rounded down to whole pixels.
                movement = Math.max(movement,
                        (int) Math.hypot(event.getX() - this.downX, event.getY() - this.downY));
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    int upX = (int) event.getX();
                    int upY = (int) event.getY();
                    if (movement > maxTapMovement) {
                        tracking = false;
                    }
                    if (tracking) {
                        long upTime = SystemClock.uptimeMillis();
                        if (upTime - lastDownTime < longPressTimeout) {
                            // Only the first tap of a count schedules a single tap; later taps are
                            // handled by the double tap check below.
                            if (tapCount == 1) {
                                scheduleTapMessage(upX, upY);
                            }
                        }
                    }
                }

                // This check runs even when tracking was cleared. Example with slop 30: first tap
                // at (100,200), up at (120,210) gives 20 and 10 on the two axes, both under 30, so
                // onDoubleTap(120,210) fires.
                if (SystemClock.uptimeMillis() - firstTapTime < doubleTapTimeout) {
                    if (tapCount % 2 == 0) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        if (Math.abs(firstTapX - x) < doubleTapSlop
                                && Math.abs(firstTapY - y) < doubleTapSlop) {
                            if (tapListener != null) {
                                tapListener.onDoubleTap(x, y);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Every event other than a down returns false.
        return false;
    }

    /**
     * 根据View的宽高更新中心点击区域.
     */
    public void updateTapArea(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // 区别横屏和竖屏的有效触发区域.
        if (this.viewWidth < this.viewHeight) {
            this.tapArea.left = this.viewWidth / 3;
            this.tapArea.right = this.viewWidth - this.viewWidth / 3;
            this.tapArea.top = this.viewHeight / 4;
            this.tapArea.bottom = this.viewHeight - this.viewHeight / 4;
        } else {
            this.tapArea.left = this.viewWidth / 4;
            this.tapArea.right = this.viewWidth - this.viewWidth / 4;
            this.tapArea.top = this.viewHeight / 3;
            this.tapArea.bottom = this.viewHeight;
        }
    }


    public void cancelTracking() {
        tracking = false;
    }

    public void cancelPendingTap() {
        APP.removeMessage(910021);
    }

    // 中心区域发送910023，其余区域按位置分为910022和910024两侧，延迟发送
    private void scheduleTapMessage(int x, int y) {
        int messageId;
        // In portrait 1080x1920, (500,100) lies above the area and left of its right edge, so it
        // gives 910022, while (900,100) gives 910024; in landscape, only taps above the area give
        // 910022.
        if (this.viewWidth < this.viewHeight) {  //竖屏
            if (!this.tapArea.contains(x, y)) {
                messageId = (x < this.tapArea.left || (x < this.tapArea.right && y < this.tapArea.top)) ? 910022 :
                        910024;
            } else {
                messageId = 910023;
            }
        } else { //横屏
            if (!this.tapArea.contains(x, y)) {
                messageId = (y < this.tapArea.top) ? 910022 :
                        910024;
            } else {
                messageId = 910023;
            }
        }
        // cancelPendingTap removes this 910021 message if the next down comes within the delay.
        APP.sendMessageDelay(910021, messageId, TAP_DELAY_MS);
    }
}
