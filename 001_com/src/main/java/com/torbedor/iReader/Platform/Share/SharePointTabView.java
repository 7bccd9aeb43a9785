/*
 * Draws a row of four small dot drawables, centred horizontally along the top edge, and a
 * highlight drawable over the selected dot. init loads the drawables and converts the dot size and
 * gap from dip. onLayout places each dot and copies the selected dot's bounds onto the highlight.
 * onDraw paints every dot and then the highlight. next, previous and setSelectedIndex move the
 * selection by copying the chosen dot's current bounds onto the highlight and invalidating, so
 * they only place it correctly after a layout pass has set the dot bounds.
 */
package com.torbedor.iReader.Platform.Share;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class SharePointTabView extends View {
    /**
     * Number of dots: init copies it into pointCount, and next wraps the selection on it.
     */
    public final static int POINT_COUNT = 4;

    private List<Drawable> pointDrawables;
    private Drawable highlightDrawable;

    //尺寸未用区域
    private Drawable unusedDrawable;

    /**
     * Index of the highlighted dot, 0 after init; setSelectedIndex can store any value, but the
     * highlight only moves for indexes below the dot list size.
     */
    private int selectedIndex;

    private int pointCount;

    private int pointSpacing;

    private int pointSize;

    public SharePointTabView(Context context) {
        super(context);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SharePointTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SharePointTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePointTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init() {
        selectedIndex = 0;
        pointCount = POINT_COUNT;
        // Size and gap are converted to pixels once, at construction, using the density of the
        // construction context.
        pointSize = Util.dipToPixel(getContext(), 4);
        pointSpacing = Util.dipToPixel(getContext(), 6);
        highlightDrawable = getResources().getDrawable(R.drawable.shape_tab_view_point_high);

        // Each getDrawable call yields its own Drawable instance, and bounds belong to the
        // instance, so each dot can be placed separately even though all come from one resource.
        pointDrawables = new ArrayList<Drawable>();
        Drawable drawableUnused4 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawableUnused  = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawableUnused2 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawableUnused3 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        pointDrawables.add(drawableUnused4);
        pointDrawables.add(drawableUnused);
        pointDrawables.add(drawableUnused2);
        pointDrawables.add(drawableUnused3);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int totalWidth = getWidth();
        // Example: at density 2 the dots are 8px and the gaps 12px, so the row is 4*8 + 3*12 =
        // 68px. In a 200px wide view l starts at (200-68)/2 = 66, and the dots begin at 66, 86,
        // 106 and 126.
        final int wholePointWidth = pointCount * pointSize + (pointCount - 1) * pointSpacing;
        int l = (totalWidth - wholePointWidth) / 2;
        // Dots are pinned to the top edge with height pointSize, whatever the view height.
        final int t = 0;
        final int b = t + pointSize;
        // The loop runs pointCount times and indexes pointDrawables, so the list must hold at
        // least pointCount entries.
        for (int i = 0; i < pointCount; i++) {
            final Drawable pointDrawable = pointDrawables.get(i);
            pointDrawable.setBounds(l, t, l + pointSize, b);
            l += pointSize + pointSpacing;

            // The highlight bounds are refreshed here because a selection made before the first
            // layout only stores the index; the dot bounds are still empty at that point.
            if (selectedIndex == i) {
                highlightDrawable.setBounds(pointDrawable.getBounds());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dots are drawn first and the highlight last, so the highlight covers the selected dot.
        for (int i = 0; i < pointDrawables.size(); i++) {
            Drawable page = pointDrawables.get(i);
            page.draw(canvas);
        }

        highlightDrawable.draw(canvas);
    }

    /**
     * Verify the picture and content that is refreshed in the drawable
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returns true for any dot drawable so that its invalidateSelf redraws this view; any
        // other drawable, the highlight included, is left to the View implementation.
        boolean bFind = false;
        if (pointDrawables.size() > 0) {
            for (Drawable drawable : pointDrawables) {
                if (who == drawable) {
                    bFind = true;
                }
            }

            if (bFind) {
                return true;
            } else {
                return super.verifyDrawable(who);
            }
        } else {
            return super.verifyDrawable(who);
        }
    }


    /**
     * Select next channel
     */
    public void next() {
        // Wraps forward, for example 3 -> 4, which is >= POINT_COUNT, so the selection becomes 0.
        // previous wraps on pointCount instead; init sets both to 4.
        selectedIndex += 1;
        if (selectedIndex >= POINT_COUNT) {
            selectedIndex = 0;
        }
        if (selectedIndex < pointDrawables.size()) {
            Drawable page = pointDrawables.get(selectedIndex);
            Rect bound = page.getBounds();
            highlightDrawable.setBounds(bound);
        }

        invalidate();
    }

    /**
     * Select previous channel
     */
    public void previous() {
        // Wraps backward, for example 0 -> -1 -> pointCount - 1 = 3.
        selectedIndex -= 1;
        if (selectedIndex < 0) {
            selectedIndex = pointCount - 1;
        }

        if (selectedIndex < pointDrawables.size()) {
            Drawable page = pointDrawables.get(selectedIndex);
            Rect bound = page.getBounds();
            highlightDrawable.setBounds(bound);
        }

        invalidate();
    }

    /**
     * Set the selected channel
     *
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex) {
        // Stored without wrapping or a range check; the highlight is moved only when the index is
        // below the dot count, and otherwise it keeps its old bounds.
        this.selectedIndex = selectedIndex;

        if (this.selectedIndex < pointDrawables.size()) {
            Drawable page = pointDrawables.get(this.selectedIndex);
            Rect bound = page.getBounds();
            highlightDrawable.setBounds(bound);
        }

        invalidate();
    }
}
