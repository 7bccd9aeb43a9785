/*
 * Slides a front panel over a back panel: child 1, whose inner first child is a ListView, is
 * scrolled to a negative Y so it moves down by up to getContentHeight() and uncovers child 0, a
 * ScrollView, above it. animateSettle picks the target mode from the drag distance and velocity,
 * then ScrollAnimation eases child 1 toward 0 or minus the content height and stores the resting
 * offset in lastScrollY. toggleAnimated and toggleInstant switch the state from code, and
 * dispatchDraw hides child 0 while it is covered and paints a shadow strip and a fading dim layer
 * over the uncovered area. Every method assumes two children in that order.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

public class BookListChannelLayout extends FrameLayout{
    public static final int MODE_CLOSED = 10;
    public static final int MODE_OPEN = 11;
    public static final int MODE_MIDDLE = 14;
    /**
     * Set to the target state as soon as a settle starts, before the animation ends, so
     * ScrollAnimation reads it to pick a direction.
     */
    public int mode = MODE_CLOSED;
    private float touchStartY;
    private float touchX;
    private float touchY;
    private VelocityTracker velocityTracker;
    private float lastScrollY;  // scroll offset of the content when it last settled
    private float touchSlop;
    private float maxShadowAlpha = 0.6f;
    /**
     * Drag distance threshold, from Util.dipToPixel2 for 150, used by animateSettle in both
     * directions.
     */
    private float openThreshold = Util.dipToPixel2(IreaderApplication.getInstance(),150); 
    /**
     * Measured height seen by the previous getContentHeight call; child 0 is resized only when
     * this differs, so the frequent calls from drawing do not set layout params each time.
     */
    private int lastMeasuredHeight;
    public BookListChannelLayout(Context context) {
        super(context);
        init(context);
    }
    
    public BookListChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public BookListChannelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Uses a fixed fallback before the first measure and the measured height less a 50-unit margin
     * afterwards; a 1920px layout with a 150px margin gives 1770. It also sizes child 0 to that
     * height whenever the measured height changes, so the back panel fills the opened gap.
     */
    public float getContentHeight() {
        float height = Util.dipToPixel2(IreaderApplication.getInstance(), 430);
        if(getMeasuredHeight() > 0){
            height = getMeasuredHeight() - Util.dipToPixel2(getContext(), 50);
        }
        if(lastMeasuredHeight != getMeasuredHeight()){
            LayoutParams params = (android.widget.FrameLayout.LayoutParams)getChildAt(0).getLayoutParams();
            params.height = (int) height;
            getChildAt(0).setLayoutParams(params);
        }
        lastMeasuredHeight = getMeasuredHeight();
        return height;
    }
    
    private void init(Context context) {
        touchSlop = ViewConfiguration.getTouchSlop();
        setAlwaysDrawnWithCacheEnabled(false);
        setBackgroundDrawable(null);
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(false);
        
        // foreground and shadow are created only on API 14 and up, and dispatchDraw guards its use
        // of them with the same check, so the two checks must stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            foreground = getResources().getDrawable(R.drawable.main_right_frontground);
            // Fades from fully transparent at the top to partly opaque grey at the bottom, and is
            // drawn just above the front panel's top edge.
            shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                    new int[] { 0x00bbbbbb, 0x77bbbbbb });
            shadowHeight = Util.dipToPixel2(getContext(), 10);
        }
    }

    /**
     * True only when position 0 is first visible and its row is flush with the top; with no row
     * view the list also counts as at top.
     */
    public boolean isListAtTop() {
        ListView listView = (ListView)((ViewGroup)getChildAt(1)).getChildAt(0);
        int firstPosition = listView.getFirstVisiblePosition();
        if(firstPosition != 0) return false;
        View right = listView.getChildAt(firstPosition);
        return right == null || right.getTop() ==0;
    }
    
    /**
     * Compares scroll offset plus visible panel height with the content height; scrollY 300 plus
     * 1770 against content 2070 counts as at bottom.
     */
    public boolean isScrollViewAtBottom(){
        ScrollView scrollView = (ScrollView)getChildAt(0);
        return scrollView.getScrollY() + getContentHeight() >= scrollView.getChildAt(0).getMeasuredHeight();
    }
    
    /**
     * Started on this layout itself; the Transformation is ignored and each frame moves child 1 by
     * a fraction of the distance still left from its current scroll. The path is therefore not
     * linear, but at interpolatedTime 1 it lands exactly on the target.
     */
    private class ScrollAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setAnimationListener(new AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    // remember where the content settled
                    lastScrollY = getChildAt(1).getScrollY();
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }});
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Opening from -600 with height 1770 at t=0.5 gives -600 + (-1170)*0.5 = -1185;
            // closing simply scales the current offset toward 0.
            if(mode == MODE_CLOSED){
                getChildAt(1).scrollTo(0, (int)(getChildAt(1).getScrollY() * (1.0f - interpolatedTime)));
            }else{
                getChildAt(1).scrollTo(0, (int)(getChildAt(1).getScrollY() + (-getContentHeight() - getChildAt(1).getScrollY()) * (interpolatedTime)));
            }
        }
    }
    
    /**
     * A fling faster than 1000 in the matching direction overrides distance. With height 1770 and
     * threshold 450, a closed panel opens past |scrollY| 450, and an open panel at |scrollY| 1300
     * closes because 1300 <= 1320.
     */
    private void animateSettle(int velocity, int action) {
        // here's the logic that decides to settle open or close or back
        if (mode == MODE_CLOSED) {
            if (Math.abs(getChildAt(1).getScrollY()) > openThreshold || velocity > 1000) {
                // settling open
                mode = MODE_OPEN;
            } else {
                // settling back closed
                mode = MODE_CLOSED;
            }
        } else {
            if (Math.abs(getChildAt(1).getScrollY()) <= getContentHeight() - openThreshold || velocity < -1000) {
                // settling closed
                mode = MODE_CLOSED;
            } else {
                // settling back open
                mode = MODE_OPEN;
            }
        }

        ScrollAnimation anim = new ScrollAnimation();
        anim.setDuration(300);
        startAnimation(anim);
    }
    
    /**
     * Passes ±1001 so the velocity test alone decides, flipping the state whatever the current
     * offset.
     */
    public void toggleAnimated() {
        if(mode ==MODE_CLOSED) {
            animateSettle(1001, 1);
        } else {
            animateSettle(-1001, 1);
        }
    }
    
    /**
     * Jumps without animation, so lastScrollY is set here because no animation-end callback will
     * run.
     */
    public void toggleInstant() {
        if(mode ==MODE_CLOSED) {        
            mode = MODE_OPEN;
            getChildAt(1).scrollTo(0, (int)-getContentHeight());
        } else {
            mode = MODE_CLOSED;
            getChildAt(1).scrollTo(0, 0);
        }
        lastScrollY = getChildAt(1).getScrollY();
        invalidate();
    }
        
    /**
     * A second call finds null and leaves it null.
     */
    protected void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }
    
    private Drawable foreground;
    private GradientDrawable shadow;
    private int shadowHeight;
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Child 0 stays hidden while child 1 rests at 0 and covers it fully.
        if(Math.abs(getChildAt(1).getScrollY()) > 0){
            getChildAt(0).setVisibility(View.VISIBLE);
        }else{
            getChildAt(0).setVisibility(View.INVISIBLE);
        }
        // Children draw first so the shadow and dim layer land on top of them.
        super.dispatchDraw(canvas);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shadow.setBounds(0, Math.abs(getChildAt(1).getScrollY()) - shadowHeight, getWidth(), Math.abs(getChildAt(1).getScrollY()));
            shadow.draw(canvas);
            
            foreground.setBounds(0, 0, getWidth(), Math.abs(getChildAt(1).getScrollY()));
            // Dim alpha falls linearly from maxShadowAlpha when barely open to 0 when fully open;
            // |scrollY| 885 of 1770 gives ratio 0.5 and alpha (0.6-0.3)*255 = 76.
            float ratio = (Math.abs(getChildAt(1).getScrollY()) / getContentHeight());
            foreground.setAlpha((int)((maxShadowAlpha - ratio * maxShadowAlpha) * 255));
            foreground.draw(canvas);
        }
    }
}
