/*
 * Shows a bitmap that the user can pan, pinch-zoom, double-tap zoom and fling, and draws a
 * DanmuManager layer on top of it. Touch events update a ZoomAnimator that holds the current
 * offset and scale. updateRects turns that state into the image's on-screen rectangle, and onDraw
 * copies the visible part of the bitmap into the view. On release, fling either brings the scale
 * back into range or glides the image while keeping it against the view edges, and computeScroll
 * keeps invalidating until the animation ends. When gestures are disabled, drawing and the bitmap
 * fall back to plain ImageView behaviour, with the DanmuManager layer still drawn on top.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.CartoonTapDetector;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.util.media.ReaderUtils;
import app.danmu.DanmuManager;

/**
 * The view is its own tap listener: the CartoonTapDetector built in init calls back into
 * onDoubleTap.
 */
public class ZoomImageView extends ImageView implements CartoonTapListener {
    /**
     * Multiplier applied to the fit-to-width scale on a double tap; animateZoom also uses it as
     * the marker value for the zoom-in branch.
     */
    private static final float doubleTapZoom = 1.5F;
    /**
     * touchState values: idle after release, touched after a down, drag once movement passes
     * touchSlop, and zoom while a second pointer is down; stateSettling is only a case label in
     * onTouchEvent.
     */
    private static final int stateIdle = 0;
    private static final int stateTouched = 1;
    private static final int stateSettling = 2;
    private static final int stateDrag = 3;
    private static final int stateZoom = 4;
    /**
     * Anchor point of the last processed move, in view pixels; a drag offsets by the difference to
     * it.
     */
    private int lastX;
    private int lastY;
    /**
     * Finger distance and animator scale captured on the second pointer's down; pinch moves scale
     * the image relative to them.
     */
    private float startDistance;
    private float startScale;
    /**
     * Zoom focus in view coordinates, set by a pinch start or a double tap, and reused by fling
     * when it shrinks the scale back to the maximum.
     */
    private int focusX;
    private int focusY;
    private VelocityTracker velocityTracker;
    private CartoonTapDetector gestureDetector;
    private boolean dragLocked;
    private DanmuManager danmuLayer;
    private boolean danmuHidden;
    private boolean danmuPositioned;
    private Bitmap bitmap;
    private int touchSlop;
    /**
     * Width of the grandparent view; with the view's aspect ratio it gives scaledHeight, the size
     * the danmu lanes are laid out in.
     */
    private int parentWidth;
    private int viewWidth;
    private int scaledHeight;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    /**
     * Upper zoom limit as a multiple of the fit-to-width scale: with view width 1080 and image
     * width 720, fit is 1.5 and the cap is 4.5.
     */
    private float maxScale = 3.0F;
    private int defaultHeight;
    /**
     * Current gesture phase; holds one of the state constants above.
     */
    private int touchState;
    private Paint bitmapPaint;
    /**
     * Recomputed on every onDraw: srcRect is the bitmap region in bitmap pixels, and dstRect is
     * where it lands in the view.
     */
    private Rect dstRect;
    private Rect srcRect;
    /**
     * Float and int copies of the scaled, centred and offset image bounds in view coordinates,
     * refreshed by updateRects before every use.
     */
    protected RectF imageRectF;
    private Rect imageRect;
    /**
     * Fling momentum factors: velocity in px/s times 0.2 times 0.8 becomes the pan distance, so
     * 2000 px/s moves 320 px.
     */
    private float flingScale;
    private float flingDamping;
    private Interpolator decelerateInterpolator;
    private Interpolator overshootInterpolator;
    /**
     * Holds the pan offset and scale that all drawing and gesture math read; a scale of 0 means
     * "not yet fitted".
     */
    private ZoomAnimator animator;
    private boolean gestureEnabled;
    private boolean danmuVisible;
    private int danmuVisibility;

    /**
     * The three constructors do the same field setup and then call init; the helper objects they
     * create are reused for the life of the view.
     */
    public ZoomImageView(Context context) {
        super(context);
        // Height reported by getDanmuHeight when the view is as wide as its grandparent.
        this.defaultHeight = ReaderUtils.ITEM_PADDING + (ReaderUtils.ITEM_SIZE + ReaderUtils.ITEM_SPACING) * 6;
        this.touchState = stateIdle;
        // Scaled bitmap drawing is filtered.
        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.dstRect = new Rect();
        this.srcRect = new Rect();
        this.imageRectF = new RectF();
        this.imageRect = new Rect();
        this.flingScale = 0.2F;
        this.flingDamping = 0.8F;
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.overshootInterpolator = new OvershootInterpolator();
        this.animator = new ZoomAnimator(this.decelerateInterpolator);
        this.gestureEnabled = true;
        this.danmuVisible = true;
        this.danmuVisibility = 0;
        this.init();
        if(Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultHeight = ReaderUtils.ITEM_PADDING + (ReaderUtils.ITEM_SIZE + ReaderUtils.ITEM_SPACING) * 6;
        this.touchState = stateIdle;
        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.dstRect = new Rect();
        this.srcRect = new Rect();
        this.imageRectF = new RectF();
        this.imageRect = new Rect();
        this.flingScale = 0.2F;
        this.flingDamping = 0.8F;
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.overshootInterpolator = new OvershootInterpolator();
        this.animator = new ZoomAnimator(this.decelerateInterpolator);
        this.gestureEnabled = true;
        this.danmuVisible = true;
        this.danmuVisibility = 0;
        this.init();
        if(Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defaultHeight = ReaderUtils.ITEM_PADDING + (ReaderUtils.ITEM_SIZE + ReaderUtils.ITEM_SPACING) * 6;
        this.touchState = stateIdle;
        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.dstRect = new Rect();
        this.srcRect = new Rect();
        this.imageRectF = new RectF();
        this.imageRect = new Rect();
        this.flingScale = 0.2F;
        this.flingDamping = 0.8F;
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.overshootInterpolator = new OvershootInterpolator();
        this.animator = new ZoomAnimator(this.decelerateInterpolator);
        this.gestureEnabled = true;
        this.danmuVisible = true;
        this.danmuVisibility = 0;
        this.init();
        if(Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init() {
        this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        // The detector gets the platform touch slop, double-tap timeout and double-tap slop, so
        // tap timing matches system gestures.
        this.gestureDetector = new CartoonTapDetector(this.touchSlop, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.get(this.getContext()).getScaledDoubleTapSlop());
        this.gestureDetector.setTapListener(this);
    }

    /**
     * Resetting sets the scale to 0, so the next onDraw refits the image to the new width and
     * drops any pan offset.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        this.animator.reset();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A null bitmap keeps the previous imageWidth and imageHeight, but onDraw and the gesture code
     * check bitmap for null before using them.
     */
    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        if(this.bitmap != null) {
            this.imageWidth = bm.getWidth();
            this.imageHeight = bm.getHeight();
        }

        // Without gestures the ImageView draws the bitmap itself; with gestures the animator is
        // reset so the new image starts fitted to the width and centred.
        if(!this.gestureEnabled) {
            super.setImageBitmap(bm);
        } else {
            this.setBackgroundResource(R.color.cartoon_page_bg);
            this.animator.reset();
            this.invalidate();
        }

    }

    /**
     * Records the view size and derives scaledHeight as the view's height stretched to the
     * grandparent's width: parent 1080, view 540x800 gives 1600.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(this.getWidth() != 0) {
            this.viewWidth = this.getWidth();
            this.viewHeight = this.getHeight();
            // Both parent levels must exist, and a zero viewWidth would divide by zero.
            if(this.getParent() != null && this.getParent().getParent() != null && this.viewWidth != 0) {
                this.parentWidth = ((View)this.getParent().getParent()).getWidth();
                this.scaledHeight = this.parentWidth * this.viewHeight / this.viewWidth;
            }

            // Inside a CartoonListView, the lanes cover the full parent-width area, and the
            // placement latch is cleared so drawDanmu does not keep a dstRect-based layout.
            if(this.getParent() != null && this.getParent().getParent() instanceof CartoonListView) {
                if(this.danmuLayer != null && (this.danmuLayer.getViewWidth() != this.parentWidth || this.danmuLayer.getBottomLimit() != 0)) {
                    this.danmuLayer.layoutLanes(0, 0, this.parentWidth, this.scaledHeight);
                }

                this.danmuPositioned = false;
            }

        }
    }

    public void scrollBy(@Px int x, @Px int y) {
        super.scrollBy(x, y);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * The tap detector is given the new size so its tap regions follow the view.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.gestureDetector.updateTapArea(w, h);
    }

    /**
     * Returning false with gestures off lets the event go to other handlers; with no bitmap the
     * stream is still consumed, but nothing moves.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if(!this.gestureEnabled) {
            return false;
        } else {
            // The detector sees every event first; its result on a down decides whether a running
            // animation is stopped.
            boolean result = this.gestureDetector.onTouchEvent(event);
            if(this.bitmap == null) {
                return true;
            } else {
                int moveX;
                int moveY;
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        this.touchState = stateTouched;
                        this.lastX = (int)event.getX();
                        this.lastY = (int)event.getY();
                        if(!result) {
                            this.animator.finish();
                        }

                        // A new tracker is started for each gesture; it is fed on down, on moves
                        // while dragging, and on up, then recycled in the up/cancel branch.
                        this.velocityTracker = VelocityTracker.obtain();
                        this.velocityTracker.addMovement(event);
                        // Only when the image extends past some view edge does the parent lose the
                        // right to intercept, so a fully visible image still lets the container
                        // scroll.
                        if(this.imageRect.left < 0 || this.imageRect.right > this.getWidth() || this.imageRect.top < 0 || this.imageRect.bottom > this.getHeight()) {
                            this.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        this.touchState = stateIdle;
                        this.getParent().requestDisallowInterceptTouchEvent(false);
                        if(this.velocityTracker != null) {
                            this.velocityTracker.addMovement(event);
                            // Units of 1000 give velocity in pixels per second, the scale that
                            // flingScale and flingDamping expect.
                            this.velocityTracker.computeCurrentVelocity(1000);
                            this.fling(this.velocityTracker.getXVelocity(), this.velocityTracker.getYVelocity());
                            this.velocityTracker.recycle();
                            this.velocityTracker = null;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = (int)event.getX();
                        moveY = (int)event.getY();
                        switch(this.touchState) {
                            // Crossing the slop square only switches to drag; this case falls
                            // through to the break, so panning begins on the next move event.
                            case stateTouched:
                                if(moveX < this.lastX - this.touchSlop || moveX > this.lastX + this.touchSlop || moveY < this.lastY - this.touchSlop || moveY > this.lastY + this.touchSlop) {
                                    this.touchState = stateDrag;
                                }
                            case stateSettling:
                            default:
                                break;
                            // While an animation runs, the move is ignored and lastX/lastY stay
                            // put, so the whole distance is applied once it ends.
                            case stateDrag:
                                int x = moveX - this.lastX;
                                int y = moveY - this.lastY;
                                if(!this.animator.isFinished()) {
                                    break;
                                }

                                // When the image is already at the edge in the drag direction, the
                                // parent may intercept again and the event is rejected so it can
                                // scroll instead.
                                if(!this.canDrag(x, y)) {
                                    this.getParent().requestDisallowInterceptTouchEvent(false);
                                    return false;
                                }

                                // Clamping keeps the image edges from entering the view: an axis
                                // smaller than the view is re-centred, and a larger one stops at
                                // the edge. For example, top at -30 with a drag of +50 gives y =
                                // 30.
                                if(!this.dragLocked) {
                                    if(this.imageRect.height() < this.viewHeight) {
                                        y = this.viewHeight / 2 - this.imageRect.centerY();
                                    } else {
                                        if(this.imageRect.top + y > 0) {
                                            y = -this.imageRect.top;
                                        }

                                        if(this.imageRect.bottom + y < this.viewHeight) {
                                            y = this.viewHeight - this.imageRect.bottom;
                                        }
                                    }

                                    if(this.imageRect.width() < this.viewWidth) {
                                        x = this.viewWidth / 2 - this.imageRect.centerX();
                                    } else {
                                        if(this.imageRect.left + x > 0) {
                                            x = -this.imageRect.left;
                                        }

                                        if(this.imageRect.right + x < this.viewWidth) {
                                            x = this.viewWidth - this.imageRect.right;
                                        }
                                    }
                                }

                                // A zero duration applies the offset at once and keeps the
                                // animator finished.
                                this.animator.startScroll(x, y, 0.0F, 0);
                                this.lastX = moveX;
                                this.lastY = moveY;
                                if(this.velocityTracker != null) {
                                    this.velocityTracker.addMovement(event);
                                }

                                this.invalidate();
                                break;
                            case stateZoom:
                                // Needs a second pointer; index 0 is read from moveX/moveY and
                                // index 1 below.
                                if(event.getPointerCount() <= 1) {
                                    break;
                                }

                                int pointerX = (int)event.getX(1);
                                int pointerY = (int)event.getY(1);
                                int dx = pointerX - moveX;
                                int dy = pointerY - moveY;
                                float distance = (float)Math.sqrt((double)(dx * dx + dy * dy));
                                float current = this.animator.getCurrentScale();
                                // The scale follows the finger distance ratio: a start scale of
                                // 1.5, start distance 200 and current distance 300 give a target
                                // of 2.25.
                                float targetScale = this.startScale * distance / this.startDistance;
                                // The offset moves the image centre by (centre - focus) * (new/old
                                // - 1), which keeps the point under the pinch focus in place. With
                                // current 2.0 and target 2.25, diff is 0.125, so a centre 80 px
                                // right of the focus shifts 10 px.
                                float diff = targetScale / current - 1.0F;
                                float px = diff * (float)(this.imageRect.centerX() - this.focusX);
                                float py = diff * (float)(this.imageRect.centerY() - this.focusY);
                                this.animator.startScroll((int)px, (int)py, targetScale - current, 0);
                                this.invalidate();
                        }
                        break;
                    // The focus is fixed at the midpoint of the two fingers when the pinch starts,
                    // and stays there for the rest of the pinch.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        this.touchState = stateZoom;
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        this.lastX = (int)event.getX();
                        this.lastY = (int)event.getY();
                        moveX = (int)event.getX(1);
                        moveY = (int)event.getY(1);
                        this.focusX = (this.lastX + moveX) / 2;
                        this.focusY = (this.lastY + moveY) / 2;
                        int dx = moveX - this.lastX;
                        int dy = moveY - this.lastY;
                        this.startDistance = (float)Math.sqrt((double)(dx * dx + dy * dy));
                        this.startScale = this.animator.getCurrentScale();
                        break;
                    // The pointer that stays down becomes the new drag anchor, so panning
                    // continues without a jump: if index 0 lifts, index 1's position is used.
                    case MotionEvent.ACTION_POINTER_UP:
                        switch((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) {
                            case 0:
                                this.lastX = (int)event.getX(1);
                                this.lastY = (int)event.getY(1);
                                break;
                            case 1:
                                this.lastX = (int)event.getX();
                                this.lastY = (int)event.getY();
                        }

                        // A zero-velocity fling pulls the scale back into the fit-to-maximum range
                        // before panning resumes in the drag state.
                        this.fling(0.0F, 0.0F);
                        this.touchState = stateDrag;
                }

                return true;
            }
        }
    }

    /**
     * The layer counts as hidden if either flag is true; the danmu area is redrawn only when that
     * combined value changes.
     */
    public void setDanmuHidden(boolean danmuMode, boolean hidden) {
        if(this.danmuHidden != (danmuMode || hidden)) {
            this.danmuHidden = danmuMode || hidden ? true : false;
            this.invalidateDanmuArea();
        }

    }

    /**
     * The value is stored and passed to the layer's setSpeed; nothing happens until a layer is set
     * or when the value is unchanged.
     */
    public void setDanmuVisibility(int speed) {
        if(this.danmuLayer != null && this.danmuVisibility != speed) {
            this.danmuVisibility = speed;
            this.danmuLayer.setSpeed(speed);
            this.invalidateDanmuArea();
        }
    }

    /**
     * Whenever not hidden, the area is redrawn even if the flag did not change.
     */
    public void setDanmuVisible(boolean visible) {
        if(this.danmuVisible != visible) {
            this.danmuVisible = visible;
        }

        if(!this.danmuHidden) {
            this.invalidateDanmuArea();
        }

    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Animates over 400 ms to either the fit-to-width scale, centred, or 1.5 times that scale
     * around the focus; it is ignored while another animation runs.
     */
    private void animateZoom(float targetScale) {
        if(this.animator.isFinished() && this.bitmap != null) {
            this.updateRects();
            this.animator.setInterpolator(this.decelerateInterpolator);
            // Example: view width 1080 and image width 720 give a fit scale of 1.5 and a
            // double-tap scale of 2.25.
            float scaleToFitScreen = (float)this.viewWidth / (float)this.imageWidth;
            float doubleTapScale = 1.5F * scaleToFitScreen;
            float current = this.animator.getCurrentScale();
            int endX = 0;
            int endY = 0;
            float endZoom = 0.0F;
            if(targetScale == scaleToFitScreen) {
                endZoom = scaleToFitScreen - current;
                endX = this.viewWidth / 2 - this.imageRect.centerX();
                endY = this.viewHeight / 2 - this.imageRect.centerY();
            } else if(targetScale == doubleTapZoom) {
                endZoom = doubleTapScale - current;
                // Same focus-preserving offset as pinching: current 1.5 to 2.25 gives diff -0.5,
                // so a focus 100 px right of the centre moves the image 50 px left.
                float diff = 1.0F - doubleTapScale / current;
                endX = (int)((float)(this.focusX - this.imageRect.centerX()) * diff);
                endY = (int)(diff * (float)(this.focusY - this.imageRect.centerY()));
            }

            if(endX != 0 || endY != 0 || endZoom != 0.0F) {
                this.animator.startScroll(endX, endY, endZoom, 400);
                this.invalidate();
            }

        }
    }

    /**
     * Returns whether the view should consume a drag of (dx, dy) given where imageRect sits.
     */
    private boolean canDrag(int dx, int dy) {
        // An image that fits entirely inside the view is never dragged.
        if(this.imageRect.left >= 0 && this.imageRect.right <= this.getWidth() && this.imageRect.top >= 0 && this.imageRect.bottom <= this.getHeight()) {
            return false;
        } else {
            // Movement counts as horizontal when |dx| is at least half of |dy|: dx 10 and dy 18 is
            // horizontal, because 20 >= 18.
            if(Math.abs(dx) * 2 >= Math.abs(dy)) {
                if(dx > 0 && this.imageRect.left >= 0) {
                    return false;
                }

                if(dx < 0 && this.imageRect.right <= this.viewWidth) {
                    return false;
                }
            } else if(dy > 0) {
                if(this.imageRect.top >= 0 && (dx > 0 && this.imageRect.left >= 0 || dx < 0 && this.imageRect.right <= this.viewWidth)) {
                    return false;
                }
            } else if(this.imageRect.bottom <= this.getHeight() && (dx > 0 && this.imageRect.left >= 0 || dx < 0 && this.imageRect.right <= this.viewWidth)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Runs on release: if the scale is below fit it zooms back to fit and centres, if it is above
     * the maximum it zooms down around the last focus, and otherwise it turns the velocity into a
     * pan clamped to the edges.
     */
    private void fling(float velocityX, float velocityY) {
        if(this.animator.isFinished() && this.bitmap != null) {
            this.updateRects();
            this.animator.setInterpolator(this.decelerateInterpolator);
            int maxX = 0;
            int maxY = 0;
            float endZoom = 0.0F;
            int duration = 400;
            float scaleToFitScreen = (float)this.viewWidth / (float)this.imageWidth;
            // The maximum is relative to the fit scale, so it follows the view and image widths.
            float maxZoom = scaleToFitScreen * this.maxScale;
            float current = this.animator.getCurrentScale();
            if(current < scaleToFitScreen) {
                maxX = this.viewWidth / 2 - this.imageRect.centerX();
                maxY = this.viewHeight / 2 - this.imageRect.centerY();
                endZoom = scaleToFitScreen - current;
            } else if(current > maxZoom) {
                float diff = 1.0F - maxZoom / current;
                maxX = (int)((float)(this.focusX - this.imageRect.centerX()) * diff);
                maxY = (int)(diff * (float)(this.focusY - this.imageRect.centerY()));
                endZoom = maxZoom - current;
            } else {
                // Velocities are cut to int before scaling, so 10000 px/s becomes a pan of 1600
                // px.
                maxX = (int)((float)((int)velocityX) * this.flingScale * this.flingDamping);
                maxY = (int)((float)((int)velocityY) * this.flingScale * this.flingDamping);
                // The duration grows with the pan distance and approaches 700 ms: 1600 px gives
                // atan(1.6) * 1400 / pi = about 451 ms, while 320 px gives about 138 ms, which is
                // raised to 200.
                int flingDuration = (int)((float)Math.atan(Math.abs((double)maxX * 0.001)) * 1400.0F / 3.1415925F);
                if(flingDuration < 200) {
                    flingDuration = 200;
                }

                // An edge already inside the view is pulled back with the decelerate curve. A
                // fling that would carry an in-bounds edge past the view edge stops at it with the
                // overshoot curve, which briefly passes the target before settling.
                if(this.imageRect.left > 0) {
                    maxX = -this.imageRect.left;
                    flingDuration = 400;
                } else if(this.imageRect.left <= 0 && this.imageRect.left + maxX > 0) {
                    maxX = -this.imageRect.left;
                    this.animator.setInterpolator(this.overshootInterpolator);
                    flingDuration = 400;
                } else if(this.imageRect.right >= this.viewWidth && this.imageRect.right + maxX < this.viewWidth) {
                    maxX = this.viewWidth - this.imageRect.right;
                    this.animator.setInterpolator(this.overshootInterpolator);
                    flingDuration = 400;
                } else if(this.imageRect.right < this.viewWidth) {
                    maxX = this.viewWidth - this.imageRect.right;
                    flingDuration = 400;
                }

                // An image shorter than the view is centred vertically, whatever the velocity.
                if(this.imageRect.height() < this.viewHeight) {
                    maxY = this.viewHeight / 2 - this.imageRect.height() / 2 - this.imageRect.top;
                } else if(this.imageRect.top > 0) {
                    maxY = -this.imageRect.top;
                } else if(this.imageRect.top <= 0 && this.imageRect.top + maxY > 0) {
                    maxY = -this.imageRect.top;
                    this.animator.setInterpolator(this.overshootInterpolator);
                } else if(this.imageRect.bottom >= this.viewHeight && this.imageRect.bottom + maxY < this.viewHeight) {
                    maxY = this.viewHeight - this.imageRect.bottom;
                    this.animator.setInterpolator(this.overshootInterpolator);
                } else if(this.imageRect.bottom < this.viewHeight) {
                    maxY = this.viewHeight - this.imageRect.bottom;
                } else {
                    // the velocity-based duration is only used when no vertical correction is needed
                    duration = flingDuration;
                }
            }

            // Nothing is started when the image is already in place, so the animator stays
            // finished.
            if(maxX != 0 || maxY != 0 || endZoom != 0.0F) {
                this.animator.startScroll(maxX, maxY, endZoom, duration);
                this.invalidate();
            }

        }
    }

    /**
     * The image is scaled about the origin, centred in the view, and then shifted by the animator
     * offset. A 720x1280 image at scale 1.5 in a 1080x1920 view fills it exactly before the
     * offset.
     */
    private void updateRects() {
        this.imageRect.set(0, 0, this.imageWidth, this.imageHeight);
        this.scaleRect(this.imageRect, this.animator.getCurrentScale());
        this.imageRect.offset(this.viewWidth / 2 - this.imageRect.centerX(), this.viewHeight / 2 - this.imageRect.centerY());
        this.imageRect.offset(this.animator.getCurrentX(), this.animator.getCurrentY());
        this.imageRectF.set(0.0F, 0.0F, (float)this.imageWidth, (float)this.imageHeight);
        this.scaleRectF(this.imageRectF, this.animator.getCurrentScale());
        this.imageRectF.offset((float)(this.viewWidth / 2) - this.imageRectF.centerX(), (float)(this.viewHeight / 2) - this.imageRectF.centerY());
        this.imageRectF.offset((float)this.animator.getCurrentX(), (float)this.animator.getCurrentY());
    }

    /**
     * The framework calls this during drawing; invalidating on each advance repeats it until the
     * animator reports finished.
     */
    public void computeScroll() {
        if(this.animator.computeOffset()) {
            this.invalidate();
        }

    }

    /**
     * The bitmap path needs a laid-out view; before onLayout has set viewWidth and viewHeight,
     * nothing is drawn, not even danmu.
     */
    protected void onDraw(Canvas canvas) {
        if(this.gestureEnabled && this.bitmap != null) {
            if(this.bitmap != null) {
                if(this.viewWidth == 0 || this.viewHeight == 0) {
                    return;
                }

                // A scale of 0 comes from ZoomAnimator.reset, and the first draw afterwards fits
                // the image to the view width.
                if(this.animator.getCurrentScale() == 0.0F) {
                    this.animator.setCurrentScale((float)this.viewWidth / (float)this.imageWidth);
                }

                this.updateRects();
                // Only the part of imageRect that overlaps the view is drawn, computed first in
                // scaled pixels. Example: left -200, right 1960, view width 1080 gives a source of
                // 200 to 1280 and a destination of 0 to 1080.
                if(this.imageRect.left > 0) {
                    this.srcRect.right = Math.min(this.viewWidth - this.imageRect.left, this.imageRect.width());
                    this.srcRect.left = 0;
                    this.dstRect.left = this.imageRect.left;
                    this.dstRect.right = Math.min(this.viewWidth, this.imageRect.right);
                } else {
                    this.srcRect.right = -this.imageRect.left + Math.min(this.viewWidth, this.imageRect.right);
                    this.srcRect.left = -this.imageRect.left;
                    this.dstRect.left = 0;
                    this.dstRect.right = Math.min(this.viewWidth, this.imageRect.right);
                }

                if(this.imageRect.top > 0) {
                    this.srcRect.top = 0;
                    this.srcRect.bottom = Math.min(this.viewHeight - this.imageRect.top, this.imageRect.height());
                    this.dstRect.top = this.imageRect.top;
                    this.dstRect.bottom = Math.min(this.viewHeight, this.imageRect.bottom);
                } else {
                    this.srcRect.top = -this.imageRect.top;
                    this.srcRect.bottom = -this.imageRect.top + Math.min(this.viewHeight, this.imageRect.bottom);
                    this.dstRect.top = 0;
                    this.dstRect.bottom = Math.min(this.viewHeight, this.imageRect.bottom);
                }

                // Converts the source to bitmap pixels: at scale 3, 200 to 1280 becomes 67 to 427
                // after rounding.
                this.scaleRect(this.srcRect, 1.0F / this.animator.getCurrentScale());
                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.bitmapPaint);
            }

            this.drawDanmu(canvas);
        } else {
            super.onDraw(canvas);
            this.drawDanmu(canvas);
        }
    }

    /**
     * Updates the layer's lane area before drawing, then either runs and draws the danmu or pauses
     * it according to the reader config.
     */
    private void drawDanmu(Canvas canvas) {
        if(this.danmuLayer != null) {
            if(this.bitmap != null) {
                this.danmuLayer.setView(this);
                if(this.danmuLayer != null && this.parentWidth != 0 && this.scaledHeight != 0) {
                    if(this.getParent() != null && this.getParent().getParent() instanceof CartoonListView) {
                        if(this.danmuLayer.getViewWidth() != this.parentWidth || this.danmuLayer.getBottomLimit() != 0) {
                            this.danmuLayer.layoutLanes(0, 0, this.parentWidth, this.scaledHeight);
                        }

                        this.danmuPositioned = false;
                    } else if(this.danmuLayer.getViewWidth() != this.parentWidth || this.danmuLayer.getBottomLimit() != this.dstRect.top && !this.danmuPositioned) {
                        if(this.dstRect.height() != 0) {
                            this.danmuLayer.layoutLanes(0, this.dstRect.top, this.parentWidth, this.dstRect.bottom);
                            this.danmuPositioned = true;
                        } else {
                            this.danmuLayer.layoutLanes(0, 0, this.parentWidth, this.viewHeight);
                        }
                    }
                }

                // The hidden and visible flags decide each frame whether the layer is restarted or
                // reset; with the config switch off, it is only paused.
                if(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
                    if(this.danmuHidden || !this.danmuVisible) {
                        this.danmuLayer.resetAll();
                    } else {
                        this.danmuLayer.startAll();
                    }

                    canvas.save();
                    // Without gestures, the lanes were laid out at parent width and scaledHeight,
                    // so the canvas is scaled down to the view. A 540x800 view with parent 1080
                    // and scaledHeight 1600 uses 0.5 on both axes.
                    if(this.imageWidth > 0 && !this.gestureEnabled && this.parentWidth != 0 && this.scaledHeight != 0) {
                        canvas.scale(1.0F * (float)this.viewWidth / (float)this.parentWidth, 1.0F * (float)this.viewHeight / (float)this.scaledHeight, 0.0F, 0.0F);
                    }

                    this.danmuLayer.draw(canvas);
                    canvas.restore();
                } else {
                    this.danmuLayer.pauseAll();
                }

            }
        }
    }

    /**
     * The layer is bound to this view only when it changes; it may not be null, because setView is
     * called on it right away.
     */
    public void setDanmuLayer(DanmuManager layer) {
        if(this.danmuLayer != layer) {
            this.danmuLayer = layer;
            this.danmuLayer.setView(this);
            this.invalidate();
        }

    }

    /**
     * Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel; a scale
     * of exactly 1 leaves the rectangle untouched.
     */
    public void scaleRect(Rect r, float scale) {
        if(scale != 1.0F) {
            r.left = (int)(scale * (float)r.left + 0.5F);
            r.top = (int)(scale * (float)r.top + 0.5F);
            r.right = (int)(scale * (float)r.right + 0.5F);
            r.bottom = (int)(scale * (float)r.bottom + 0.5F);
        }

    }

    /**
     * Float version of scaleRect, with no rounding.
     */
    public void scaleRectF(RectF r, float scale) {
        if(scale != 1.0F) {
            r.left *= scale;
            r.top *= scale;
            r.right *= scale;
            r.bottom *= scale;
        }

    }

    /**
     * Only read when later calls happen; switching it does not redraw the view or move the current
     * bitmap between the two drawing paths.
     */
    public void setGestureEnable(boolean enable) {
        this.gestureEnabled = enable;
    }

    public boolean isGestureEnabled() {
        return this.gestureEnabled;
    }

    /**
     * Toggles between fit-to-width and the double-tap zoom around the tapped point, but only when
     * the helper setting allows double-click zoom.
     */
    @Override
    public void onDoubleTap(int x, int y) {
        if(this.gestureEnabled && this.bitmap != null) {
            if(CartoonHelper.isDoubleClickZoomEnabled()) {
                this.focusX = x;
                this.focusY = y;
                float scaleToFitScreen = (float)this.viewWidth / (float)this.imageWidth;
                // Any scale other than exactly the fit scale, including a pinched one, returns to
                // fit on a double tap.
                if(this.animator.getCurrentScale() != scaleToFitScreen) {
                    this.animateZoom(scaleToFitScreen);
                } else {
                    this.animateZoom(1.5F);
                }

            }
        }
    }

    /**
     * Sets the scale directly, with no animation and no clamping to the fit-to-maximum range.
     */
    public void setScale(float scale) {
        this.animator.setCurrentScale(scale);
        this.invalidate();
    }

    /**
     * Shifts the image at once by adding to the animator offset; edges are not clamped here.
     */
    public void panBy(int x, int y) {
        this.animator.startScroll(x, y, 0.0F, 0);
        this.invalidate();
    }

    /**
     * Attaching or detaching clears the latch, so lanes are placed again on the next draw.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.danmuPositioned = false;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.danmuPositioned = false;
    }

    /**
     * Read by fling only, as a multiple of the fit-to-width scale.
     */
    public void setMaxScale(float scale) {
        this.maxScale = scale;
    }

    public boolean isDanmuVisible() {
        return this.danmuVisible;
    }

    /**
     * A view as wide as its grandparent uses the fixed defaultHeight; otherwise it uses its
     * measured height.
     */
    public int getDanmuHeight() {
        return this.getMeasuredWidth() == this.parentWidth?this.defaultHeight:this.getMeasuredHeight();
    }

    /**
     * Redraws only the band from the drawn image's top down by getDanmuHeight. From API 16 it is
     * posted for the next animation frame, so it can be called off the UI thread.
     */
    public void invalidateDanmuArea() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.postInvalidateOnAnimation(0, this.dstRect.top, this.getWidth(), this.dstRect.top + this.getDanmuHeight());
        } else {
            this.invalidate(0, this.dstRect.top, this.getWidth(), this.dstRect.top + this.getDanmuHeight());
        }

    }

    /**
     * Pauses the layer and clears the latch so the next draw places the lanes again.
     */
    public void releaseDanmu() {
        if(this.danmuLayer != null) {
            this.danmuLayer.pauseAll();
        }

        this.danmuPositioned = false;
    }

    /**
     * Clears the danmu flags; the following requestLayout call runs this class's own override.
     */
    public void reset() {
        this.danmuPositioned = false;
        this.danmuHidden = false;
        this.requestLayout();
    }

    /**
     * The override has an empty body and does not call super, so layout requests made on this view
     * do nothing.
     */
    @SuppressLint({"MissingSuperCall"})
    public void requestLayout() {
    }

    /**
     * Tracks a pan offset and scale as absolute values and animates them toward start + delta over
     * a set duration, with the interpolator chosen by the caller.
     */
    private class ZoomAnimator {
        private int startX;
        private int startY;
        private float startScale;
        private int currentX;
        private int currentY;
        private float currentScale;
        private float deltaX;
        private float deltaY;
        private float deltaScale;
        private long startTime;
        private int duration;
        private float inverseDuration;
        /**
         * Starts finished, so computeOffset does nothing until an animated startScroll.
         */
        private boolean finished = true;
        private Interpolator interpolator;

        public ZoomAnimator(Interpolator interpolator) {
            this.interpolator = interpolator;
            if(Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * A scale of 0 tells onDraw to refit the image; a running animation is not stopped here.
         */
        public void reset() {
            this.currentX = 0;
            this.currentY = 0;
            this.currentScale = 0.0F;
        }

        // a duration of 0 applies the offset immediately
        public void startScroll(int x, int y, float zoom, int duration) {
            // Immediate moves add to the current values and mark the animator finished, which
            // drops any animation in progress.
            if(duration == 0) {
                this.finished = true;
                this.currentX += x;
                this.currentY += y;
                this.currentScale += zoom;
            } else {
                // Deltas are relative to the values at this moment, and the inverse duration
                // avoids a division on every frame.
                this.finished = false;
                this.duration = duration;
                this.startTime = AnimationUtils.currentAnimationTimeMillis();
                this.startX = this.currentX;
                this.startY = this.currentY;
                this.startScale = this.currentScale;
                this.deltaX = x;
                this.deltaY = y;
                this.deltaScale = zoom;
                this.inverseDuration = 1.0F / (float)this.duration;
            }

        }

        /**
         * Returns true for every frame that changed the values, including the last one, so
         * computeScroll invalidates once more to draw the final state.
         */
        public boolean computeOffset() {
            if(this.finished) {
                return false;
            } else {
                int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - this.startTime);
                if(timePassed < this.duration) {
                    // Progress runs from 0 to 1 through the interpolator: at 200 of 400 ms the
                    // default decelerate curve gives 0.75, so a delta of 320 has moved 240.
                    float sc = this.interpolator.getInterpolation((float)timePassed * this.inverseDuration);
                    this.currentX = this.startX + Math.round(sc * this.deltaX);
                    this.currentY = this.startY + Math.round(sc * this.deltaY);
                    this.currentScale = this.startScale + sc * this.deltaScale;
                } else {
                    // Once the duration has passed, the values snap to the exact end so the
                    // rounding along the way does not build up.
                    this.currentX = (int)((float)this.startX + this.deltaX);
                    this.currentY = (int)((float)this.startY + this.deltaY);
                    this.currentScale = this.startScale + this.deltaScale;
                    this.finished = true;
                }

                return true;
            }
        }

        public final boolean isFinished() {
            return this.finished;
        }

        /**
         * Stops the animation where it is, leaving the current values at their last computed
         * frame.
         */
        public final void finish() {
            this.finished = true;
        }

        /**
         * Unlike finish, jumps straight to the end values of the last animation.
         */
        public void forceFinish() {
            this.currentX = (int)((float)this.startX + this.deltaX);
            this.currentY = (int)((float)this.startY + this.deltaY);
            this.currentScale = this.startScale + this.deltaScale;
            this.finished = true;
        }

        public void setCurrentX(int currentX) {
            this.currentX = currentX;
        }

        public void setCurrentY(int currentY) {
            this.currentY = currentY;
        }

        public void setCurrentScale(float currentScale) {
            this.currentScale = currentScale;
        }

        public int getCurrentX() {
            return this.currentX;
        }

        public int getCurrentY() {
            return this.currentY;
        }

        /**
         * 0 until the first draw or setScale after a reset.
         */
        public float getCurrentScale() {
            return this.currentScale;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
