/*
 * Shows four share-style icons spread across the padded width. Each icon is a square as tall as
 * the content height, and a selection marker is drawn over the chosen one. A touch chooses the
 * icon under ACTION_DOWN and selects it only if ACTION_UP lands inside that same icon, then
 * reports the index through OnTabClickListener. next and previous cycle the selection and report
 * it too. Night mode is read once at construction: the icons get their colour filter in init, and
 * the marker gets it again on every draw.
 */
package com.torbedor.iReader.Platform.Share;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ShareTabView extends View {


    private static final int STYLE_1 = 0;
    private static final int STYLE_2 = 1;
    private static final int STYLE_3 = 2;
    private static final int STYLE_4 = 3;

    /**
     * The list order fixes the indexes: position i holds the icon from the style i+1 resource, and
     * these positions are what the listener receives.
     */
    private List<Drawable> tabDrawables;
    private Drawable selectedDrawable;

    private Paint overlayPaint;
    /**
     * Icon under the finger from ACTION_DOWN until ACTION_UP or ACTION_CANCEL clears it.
     */
    private Drawable touchedDrawable;

    private int unusedIndex;

    /**
     * Kept in 0..3 by next and previous; setSelectedIndex and updateSelection reduce it modulo 4.
     */
    private int selectedIndex;

    private boolean nightMode;

    private OnTabClickListener onTabClickListener;

    public ShareTabView(Context context) {
        super(context);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }




    public ShareTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ShareTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init() {
        // Read only once, so a later night-mode change does not reach an existing view.
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        tabDrawables = new ArrayList<Drawable>();
        Drawable drawable4 = getResources().getDrawable(R.drawable.icon_share_style1);
        Drawable drawable3 = getResources().getDrawable(R.drawable.icon_share_style2);
        Drawable drawable2 = getResources().getDrawable(R.drawable.icon_share_style3);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_share_style4);

        tabDrawables.add(drawable4);
        tabDrawables.add(drawable3);
        tabDrawables.add(drawable2);
        tabDrawables.add(drawable);

        selectedDrawable = getResources().getDrawable(R.drawable.icon_share_style_selected);
        // Each icon gets the filter or an explicit null, so the look always follows nightMode
        // rather than any earlier state of the drawable.
        ColorMatrixColorFilter filter = Util.getNightModeColorFilter();

        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable drawableTab = tabDrawables.get(i);
            if (nightMode) {
                drawableTab.setColorFilter(filter);
            } else {
                drawableTab.setColorFilter(null);
            }
        }

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#99000000"));

        selectedIndex = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Content box after padding; h sets both the height and the width of each square icon.
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        final int size = tabDrawables.size();
        int t = getPaddingTop();
        int b = t + h;

        int l = getPaddingLeft();
        // Example: w = 400 and h = 60 give a gap of (400 - 4*60)/3 ≈ 53.33. If w < 4h the gap is
        // negative and the icons overlap.
        float gap = (w - tabDrawables.size() * h) * 1.0f / (tabDrawables.size() - 1);
        for (int i = 0; i < size; i++) {
            Drawable toolBarDrawable = tabDrawables.get(i);
            // Each left edge is computed from i and then truncated, so rounding never builds up:
            // with the numbers above the offsets are 0, 113, 226 and 340, and the last icon ends
            // exactly at 400.
            int ll = (int) (getPaddingLeft() + i * (h + gap));
            toolBarDrawable.setBounds(ll, t, ll + h, b);

            if (selectedIndex == i) {
                selectedDrawable.setBounds(toolBarDrawable.getBounds());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The marker bounds and filter are reapplied on each draw, so the marker follows
        // selectedIndex even when it was set before layout.
        updateSelection(selectedIndex);

        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable toolBarDrawable = tabDrawables.get(i);
            toolBarDrawable.draw(canvas);

            // The marker is drawn right after its icon, over it.
            if (i == selectedIndex) {
                selectedDrawable.draw(canvas);
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // reset clears touchedDrawable once the gesture ends with UP or CANCEL.
        boolean reset = false;
        int action = event.getAction();
        switch (action) {
            // If no icon is under the finger, touchedDrawable stays as it was, which is null after
            // the previous reset.
            case MotionEvent.ACTION_DOWN:
                findTouchedTab(event);
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                selectTouchedTab(event);
                reset = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // During a drag the pressed state follows whether the finger is still over the
                // icon touched at DOWN.
                if (touchedDrawable != null && touchedDrawable.getBounds().contains((int) event.getX(), (int) event.getY())) {
                    setPressed(true);
                } else {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                reset = true;
                break;
        }

        // invalidateSelf reaches this view because verifyDrawable accepts the tab icons.
        if (touchedDrawable != null) {
            touchedDrawable.invalidateSelf();
        }

        if (reset) {
            touchedDrawable = null;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void findTouchedTab(MotionEvent event) {
        if (tabDrawables == null || tabDrawables.size() == 0) {
            return;
        }
        for (int i = 0; i < tabDrawables.size(); i++) {
            final Drawable page = tabDrawables.get(i);
            // The first icon whose bounds contain the point wins; Rect.contains excludes the right
            // and bottom edges.
            if (page.getBounds().contains((int) event.getX(), (int) event.getY())) {
                touchedDrawable = page;
                break;
            }
        }
    }

    private void selectTouchedTab(MotionEvent event) {
        // A tap counts only if ACTION_UP lands inside the same icon that was pressed at
        // ACTION_DOWN.
        if (touchedDrawable != null && touchedDrawable.getBounds().contains((int) event.getX(), (int) event.getY())) {
            // With no listener set, a tap does not change the selection at all.
            if (onTabClickListener != null) {
                final int touchedIndex = tabDrawables.indexOf(touchedDrawable);
                // Tapping the icon that is already selected sends no notification.
                if (selectedIndex != touchedIndex) {
                    selectedIndex = touchedIndex;
                    // The listener is called before the marker moves and the view is invalidated.
                    onTabClickListener.onTabClick(selectedIndex);
                    if (selectedIndex < tabDrawables.size()) {
                        Drawable page = tabDrawables.get(selectedIndex);
                        Rect bound = page.getBounds();
                        selectedDrawable.setBounds(bound);
                    }

                    invalidate();
                }
            }
        }
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    /**
     * Verify the picture and content that is refreshed in the drawable
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returns true for the tab icons so their invalidateSelf redraws this view; any other
        // drawable, the marker included, is left to the View implementation.
        boolean bFind = false;
        if (tabDrawables.size() > 0) {
            for (Drawable drawable : tabDrawables) {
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
        // Wraps forward, for example 3 -> 4 > 3 -> 0. Unlike a tap, this always notifies the
        // listener, even if the index ends up unchanged.
        selectedIndex += 1;
        if (selectedIndex > 3) {
            selectedIndex = 0;
        }
        if (selectedIndex < tabDrawables.size()) {
            Drawable page = tabDrawables.get(selectedIndex);
            Rect bound = page.getBounds();
            selectedDrawable.setBounds(bound);
        }

        if (onTabClickListener != null) {
            onTabClickListener.onTabClick(selectedIndex);
        }

        invalidate();
    }

    /**
     * Select previous channel
     */
    public void previous() {
        // Wraps backward, for example 0 -> -1 -> 3, then notifies the listener.
        selectedIndex -= 1;
        if (selectedIndex < 0) {
            selectedIndex = 3;
        }

        if (selectedIndex < tabDrawables.size()) {
            Drawable page = tabDrawables.get(selectedIndex);
            Rect bound = page.getBounds();
            selectedDrawable.setBounds(bound);
        }

        if (onTabClickListener != null) {
            onTabClickListener.onTabClick(selectedIndex);
        }
        invalidate();
    }

    /**
     * Set the selected channel
     *
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex) {
        // The index is reduced modulo 4, for example 6 becomes 2. Unlike next and previous, this
        // does not notify the listener.
        this.selectedIndex = selectedIndex % 4;

        if (this.selectedIndex < tabDrawables.size()) {
            Drawable page = tabDrawables.get(this.selectedIndex);
            Rect bound = page.getBounds();
            selectedDrawable.setBounds(bound);
        }
        invalidate();
    }

    /**
     * Called from onDraw, so the marker bounds and night filter are reset to the selected icon on
     * every frame.
     */
    private void updateSelection(int selection) {
        Drawable page = tabDrawables.get(selection % 4);
        Rect bound = page.getBounds();
        selectedDrawable.setBounds(bound);
        ColorMatrixColorFilter filter = Util.getNightModeColorFilter();
        if (nightMode) {
            selectedDrawable.setColorFilter(filter);
        } else {
            selectedDrawable.setColorFilter(null);
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int index);
    }

}
