/*
 * A full-size FrameLayout holding a title bar and a WindowWebView stacked at its bottom. The area
 * above them is painted as a dimmed mask. onMeasure sizes the web view to size thirds of the
 * height, and onLayout pins it to the bottom with the bar right above it. The web view calls
 * onPageLoaded, which reports states 1 and then 2 (posted). startShowAnimation slides the bar and
 * web view up and reports 3 when done. dismiss slides them down, or skips the slide when not on
 * screen, and onDismissed reports 4 and onDismiss. The dismissed flag stops any later show or
 * state report once closing has begun.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A floating web window over a screen: a title bar (title and close button) above a web view that
 * fills the bottom size thirds of the window (3 = all of it). The area above the panel is the
 * mask: drawn dimmed, closing the window on touch or letting touches through as set. The window
 * stays hidden until its page has loaded; then its animation listener hears 1 and 2, the web view
 * slides in (3 when done); closing slides it out and reports 4 and onDismiss.
 */
public class CommonWindow extends FrameLayout {

    /**
     * The length of both slides, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 250;

    private final LinearLayout titleBar;
    private final TextView titleView;
    private final TextView closeView;
    private final WindowWebView webView;
    private final Paint maskPaint = new Paint();
    /**
     * 44dp converted to pixels for this display; it also sets the close button's size and the
     * title's padding.
     */
    private final int titleBarHeight;

    /**
     * The web view's height in thirds of the window; 3 or more means everything below the title
     * bar.
     */
    private int size = 2;
    /**
     * A height in pixels that the mask reaches at least, even when the panel starts higher.
     */
    private int maskArea;
    private boolean showMask = true;
    private boolean dismissByTouchMask;
    private boolean penetrateMask;
    private boolean pageLoaded;
    private boolean showStarted;
    /**
     * Set by the first dismiss call, and never cleared, so a window cannot be reopened.
     */
    private boolean dismissed;

    private WindowStatusListener statusListener;
    private WindowAnimationListener animationListener;
    private CloseIconListener closeIconListener;

    public CommonWindow(Context context) {
        super(context);
        titleBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                context.getResources().getDisplayMetrics());
        // Half-transparent black for the mask.
        maskPaint.setColor(0x80000000);

        titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);
        // touches on the bar are not mask touches
        titleBar.setClickable(true);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(titleBarHeight / 3, 0, 0, 0);
        // Weight 1 on zero width lets the title take all the space the close button leaves.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        closeView = new TextView(context);
        closeView.setText("×");
        closeView.setTextColor(Color.DKGRAY);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        closeView.setGravity(Gravity.CENTER);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A close listener takes over completely; without one, the window closes through
                // the manager.
                if (closeIconListener != null) {
                    closeIconListener.onCloseClick();
                } else {
                    BookCityWindowManager.getInstance().dismiss(CommonWindow.this);
                }
            }
        });
        // The close button is a square as tall as the bar.
        titleBar.addView(closeView, new LinearLayout.LayoutParams(titleBarHeight, titleBarHeight));

        webView = new WindowWebView(context);
        webView.setWindow(this);
        addView(webView);
        // Added after the web view, so the bar draws above it when the two overlap during a slide.
        addView(titleBar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The window always takes the whole size it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int barHeight = titleBar.getVisibility() == GONE ? 0 : Math.min(titleBarHeight, height);
        // For example, with a height of 1200 and a bar of 132: size 2 gives min(1068, 800) = 800,
        // size 3 gives 1068, and size 0 is treated as 1, giving 400.
        int webHeight = size >= 3 ? height - barHeight : Math.min(height - barHeight, height * Math.max(size, 1) / 3);
        titleBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
        webView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(webHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The web view is pinned to the bottom, and the bar sits directly above it.
        int webTop = height - webView.getMeasuredHeight();
        webView.layout(0, webTop, width, height);
        titleBar.layout(0, webTop - titleBar.getMeasuredHeight(), width, webTop);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (showMask) {
            // The panel starts at the bar, or at the web view when the bar is gone.
            int panelTop = titleBar.getVisibility() == GONE ? webView.getTop() : titleBar.getTop();
            // Drawn before the children, so the panel paints over any part of the mask that
            // maskArea pushes down behind it.
            canvas.drawRect(0, 0, getWidth(), Math.max(maskArea, panelTop), maskPaint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Called for touches that no child took, that is touches on the mask.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event closes the window, so a single gesture cannot trigger dismiss more
        // than once.
        if (dismissByTouchMask && event.getAction() == MotionEvent.ACTION_DOWN) {
            BookCityWindowManager.getInstance().dismiss(this);
        }
        // Returning false lets mask touches reach the views beneath the window.
        return !penetrateMask;
    }

    public WindowWebView getWebView() {
        return webView;
    }

    public void setSize(int size) {
        this.size = size;
        // The new size applies at the next measure pass.
        requestLayout();
    }

    public void setShowMask(boolean showMask) {
        this.showMask = showMask;
        invalidate();
    }

    public void setDismissByTouchMask(boolean dismissByTouchMask) {
        this.dismissByTouchMask = dismissByTouchMask;
    }

    public void setPenetrateMask(boolean penetrateMask) {
        this.penetrateMask = penetrateMask;
    }

    /**
     * The mask covers the window from its top down to the panel, or down to this height if lower.
     */
    public void setMaskArea(int maskArea) {
        this.maskArea = maskArea;
        invalidate();
    }

    public void setShowTitleBar(boolean show) {
        titleBar.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowCloseBtn(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
        closeView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void setShowTitle(boolean show, String title) {
        // The text is set even when hidden.
        titleView.setVisibility(show ? VISIBLE : INVISIBLE);
        titleView.setText(title);
    }

    public void setStatusListener(WindowStatusListener listener) {
        statusListener = listener;
    }

    public void setAnimationListener(WindowAnimationListener listener) {
        animationListener = listener;
    }

    public void setIClickCloseIconListener(CloseIconListener listener) {
        closeIconListener = listener;
    }

    /**
     * The first page load lets the animation listener show the window.
     */
    void onPageLoaded() {
        // Only the first load counts, and a closing window ignores loads.
        if (pageLoaded || dismissed) {
            return;
        }
        pageLoaded = true;
        if (statusListener != null) {
            // The status listener hears about the load before the animation listener.
            statusListener.onShow();
        }
        if (animationListener == null) {
            return;
        }
        animationListener.onStateChange(1);
        // State 2 is posted to a later turn of the message loop, and skipped if the window began
        // closing in the meantime.
        post(new Runnable() {
            @Override
            public void run() {
                if (animationListener != null && !dismissed) {
                    animationListener.onStateChange(2);
                }
            }
        });
    }

    /**
     * Starts the slide-in once; returns false when the window is closing or closed.
     */
    public boolean startShowAnimation() {
        if (dismissed) {
            return false;
        }
        // A second call neither restarts the slide nor fails.
        if (!showStarted) {
            showStarted = true;
            startSlide(true);
        }
        return true;
    }

    /**
     * Slides the window out; when done, state 4 and onDismiss are reported. A second call does
     * nothing.
     */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // A window that is detached, hidden or not yet laid out has nothing to slide, so it
        // reports the close at once.
        if (getParent() == null || getVisibility() != VISIBLE || getHeight() == 0) {
            onDismissed();
            return;
        }
        startSlide(false);
    }

    private void startSlide(final boolean in) {
        // The panel slides the full distance from the bar's top to the bottom edge: with a height
        // of 1200 and the bar at 268, that is 932.
        int distance = Math.max(getHeight() - titleBar.getTop(), 0);
        Animation webAnimation = new TranslateAnimation(0, 0, in ? distance : 0, in ? 0 : distance);
        Animation barAnimation = new TranslateAnimation(0, 0, in ? distance : 0, in ? 0 : distance);
        webAnimation.setDuration(ANIMATION_DURATION);
        barAnimation.setDuration(ANIMATION_DURATION);
        // Fill-after only on the way out keeps the panel below the edge until the view is removed;
        // on the way in, the end position is where the panel is laid out anyway.
        webAnimation.setFillAfter(!in);
        barAnimation.setFillAfter(!in);
        webAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener sits on the web view's animation alone, since both slides run
                // equally long. The end of a slide out completes the close; the end of a slide in
                // reports 3, unless closing began meanwhile.
                if (!in) {
                    onDismissed();
                } else if (animationListener != null && !dismissed) {
                    animationListener.onStateChange(3);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        titleBar.startAnimation(barAnimation);
        webView.startAnimation(webAnimation);
    }

    private void onDismissed() {
        // Hidden before the listeners run, so a window the owner does not remove still stops
        // showing.
        setVisibility(GONE);
        if (animationListener != null) {
            animationListener.onStateChange(4);
        }
        if (statusListener != null) {
            statusListener.onDismiss();
        }
    }
}
