/*
 * A text view that animates between a collapsed state, limited to the maxLines in force at
 * construction, and an expanded state with no line limit. expand measures the collapsed height,
 * lifts the line limit, measures again and animates the height between the two values. collapse
 * animates back to the stored collapsedHeight and then restores the original limit. The animating
 * flag rejects a second call while an animation runs, and listeners are told before either
 * animation starts. Optional fold views are shown only while the text is visible, collapsed and
 * longer than the original limit.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpandableTextView extends AppCompatTextView {

    /**
     * Becomes true only when the expand animation ends, or through setExpanded.
     */
    public boolean expanded;
    public boolean animating;

    /**
     * Refreshed on every measure pass. Until the first one it is 0, so toggle returns false.
     */
    public int lineCount;
    /**
     * Recorded by expand; collapse animates back to this height.
     */
    public int collapsedHeight;
    public int collapsedMaxLines = DEFAULT_MAX_LINES;

    public long animDuration = DEFAULT_DURATION;

    public TimeInterpolator expandInterpolator;
    public TimeInterpolator collapseInterpolator;

    /**
     * Captured once, after the superclass constructor has applied attributes. A negative value
     * disables expand and collapse, and 0 makes the collapsed view measure to zero height.
     */
    public final int originalMaxLines = getMaxLines();
    public final List<ExpandListener> listeners = new ArrayList<>();

    public static final int DEFAULT_MAX_LINES = 6;
    public static final int DEFAULT_DURATION = 200;

    @Nullable
    public View[] foldViews;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        expandInterpolator = new AccelerateDecelerateInterpolator();
        collapseInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int newHeightMeasureSpec = heightMeasureSpec;
        if (originalMaxLines == 0 && !expanded && !animating) { // Maxlines as 0 means view should be hidden when collapsed;
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        // Read after the superclass measure, so it reflects the current text and width.
        lineCount = getLineCount();

        if (foldViews != null) {

            // Fold views show only when there is hidden text to reveal: visible, collapsed and
            // more lines than the original limit.
            if (getVisibility() == VISIBLE && !expanded && lineCount > originalMaxLines) {
                for (View view : foldViews) {
                    view.setVisibility(VISIBLE);
                }
            } else {
                for (View view : foldViews) {
                    view.setVisibility(GONE);
                }
            }
        }
    }

    public void addListener(ExpandListener listener) {

        listeners.add(listener);
    }

    public boolean collapse() {

        // Fails when already collapsed, while any animation runs, or when the original limit is
        // negative.
        if (!expanded || animating || originalMaxLines < 0) {

            return false;
        }

        notifyCollapseStart();

        // The current measured height, that is the expanded height, is where the animation starts.
        int finalHeight = getMeasuredHeight();

        animating = true;

        ValueAnimator valueAnimator = ValueAnimator.ofInt(finalHeight, collapsedHeight);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (Integer) animation.getAnimatedValue();
                // setHeight pins both the minimum and maximum height, so each frame fixes the view
                // at the animated value.
                setHeight(value);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                expanded = false;
                animating = false;

                //  make sure still adhere to the original max lines of textview.
                //  since setHeight set it to some value which is expanded.
                setMaxLines(originalMaxLines);

                // Restoring WRAP_CONTENT lets later text changes resize the view instead of
                // keeping the last animated height.
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(layoutParams);
            }
        });

        valueAnimator.setInterpolator(collapseInterpolator);
        valueAnimator.setDuration(animDuration).start();

        return true;
    }

    public boolean expand() {

        if (expanded || animating || originalMaxLines < 0) {

            return false;
        }

        notifyExpandStart();

        // The first measure, at the current exact width with an unspecified height and the
        // original line limit, gives the collapsed height.
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        collapsedHeight = getMeasuredHeight();

        animating = true;

        // remove the line limit to measure the full height
        setMaxLines(Integer.MAX_VALUE);

        // The second measure, with no line limit, gives the full height. For example, 6 lines at
        // 20px give 120px and 10 lines give 200px, so the height animates from 120 to 200.
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int finalHeight = getMeasuredHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(collapsedHeight, finalHeight);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (Integer) animation.getAnimatedValue();
                setHeight(value);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                // Overrides set height.
                setMaxHeight(Integer.MAX_VALUE);
                // Clears the minimum that setHeight left behind, so the view can shrink again if
                // its text gets shorter.
                setMinHeight(0);

                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(layoutParams);

                // The state flips only at the end, so calls made during the animation are rejected
                // through animating.
                expanded = true;
                animating = false;
            }
        });

        valueAnimator.setInterpolator(expandInterpolator);
        valueAnimator.setDuration(animDuration).start();

        return true;
    }

    public TimeInterpolator getCollapseInterpolator() {

        return collapseInterpolator;
    }

    public TimeInterpolator getExpandInterpolator() {

        return expandInterpolator;
    }

    @Nullable
    public List<View> getFoldViews() {

        return Arrays.asList(foldViews);
    }

    public int getCollapsedMaxLines() {

        return this.collapsedMaxLines;
    }

    public boolean isExpanded() {

        return expanded;
    }

    public void removeListener(ExpandListener listener) {

        listeners.remove(listener);
    }

    public void setDuration(long duration) {

        this.animDuration = duration;
    }

    public void setCollapseInterpolator(TimeInterpolator interpolator) {

        this.collapseInterpolator = interpolator;
    }

    /**
     * Switches state at once, with no animation and no listener calls.
     */
    public void setExpanded(boolean expanded) {

        if (expanded) {
            setMaxLines(Integer.MAX_VALUE);
        } else {
            setMaxLines(originalMaxLines);
        }
        this.expanded = expanded;
    }

    public void setExpandInterpolator(TimeInterpolator interpolator) {

        this.expandInterpolator = interpolator;
    }

    public void setFoldViews(@Nullable View... views) {

        this.foldViews = views;
    }

    @Override
    public void setVisibility(int visibility) {

        super.setVisibility(visibility);

        if (foldViews != null) {

            // Uses the same rule as onMeasure, with lineCount from the last measure pass.
            if (visibility == VISIBLE && !expanded && lineCount > originalMaxLines) {
                for (View view : foldViews) {
                    view.setVisibility(VISIBLE);
                }
            } else {
                for (View view : foldViews) {
                    view.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Sets one interpolator for both directions.
     */
    public void setInterpolator(TimeInterpolator interpolator) {

        this.expandInterpolator = interpolator;
        this.collapseInterpolator = interpolator;
    }

    public void setCollapsedMaxLines(int collapsedMaxLines) {

        this.collapsedMaxLines = collapsedMaxLines;
    }

    public boolean toggle() {

        // Text that already fits in the original limit cannot expand; for example, lineCount 4
        // with a limit of 6 returns false.
        if (lineCount <= originalMaxLines) {
            // Operation fails so it's a no-op.
            return false;
        }

        return expanded ? collapse() : expand();
    }

    /**
     * Listeners run synchronously, in the order they were added, before the animator is built.
     */
    private void notifyCollapseStart() {

        for (ExpandListener listener : listeners) {
            listener.onCollapseStart(this);
        }
    }

    private void notifyExpandStart() {

        for (ExpandListener listener : listeners) {
            listener.onExpandStart(this);
        }
    }

    /**
     * Empty bodies let a caller override only the callback it needs.
     */
    public static class ExpandListenerAdapter implements ExpandListener {

        @Override
        public void onCollapseStart(@NonNull ExpandableTextView view) {

        }

        @Override
        public void onExpandStart(@NonNull ExpandableTextView view) {

        }
    }

    public interface ExpandListener {

        /**
         * Called before the collapse animation starts.
         */
        void onCollapseStart(@NonNull ExpandableTextView view);

        /**
         * Called before the expand animation starts.
         */
        void onExpandStart(@NonNull ExpandableTextView view);
    }
}
