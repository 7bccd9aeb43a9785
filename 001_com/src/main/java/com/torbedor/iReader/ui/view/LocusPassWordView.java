/*
 * Draws a 3 x 3 grid of dots and records the order in which a finger passes over them. Touch
 * events fill the selected list. onDraw paints the dots, the lines between selected points, and a
 * line from the last point to the finger. On lift, the list becomes a string of point indices for
 * the listener. The password helpers read and write the app lock password through ConfigMgr's
 * general config, so this view both captures and stores the pattern.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * The app lock's pattern: a 3 x 3 grid of points joined by a finger. When the finger lifts, the
 * listener gets the joined points' numbers in order, or "-1" for fewer than MIN_POINTS points.
 * The saved pattern is the app lock password of the general config.
 */
public class LocusPassWordView extends View {

    /**
     * A pattern with fewer points than this is reported as "-1" instead of its digits.
     */
    private static final int MIN_POINTS = 4;

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    /**
     * One paint serves both dots and lines; its colour is reset before each kind of drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Point indices 0 to 8 in the order they were touched, each at most once.
     */
    private final List<Integer> selected = new ArrayList<>();
    private OnCompleteListener listener;
    /**
     * The finger's latest position, used for the trailing line while drawing is true.
     */
    private float touchX, touchY;
    private boolean drawing;

    public LocusPassWordView(Context context) {
        this(context, null);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width is in pixels and only affects the lines; the dots are filled circles.
        paint.setStrokeWidth(6);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /** True while no pattern is stored: the unlock screen then sends the user to set one first. */
    public boolean isPasswordSet() {
        return TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    public boolean checkPassword(String password) {
        // A null input never matches, and the comparison is exact string equality.
        return password != null && password.equals(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    public void setPassword(String password) {
        // The new pattern is saved through the general config, so checkPassword and isPasswordSet
        // see it at once.
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(password);
    }

    /**
     * The enabled state is left alone, so a view disabled after a result stays disabled until
     * resetPattern.
     */
    public void clearPattern() {
        selected.clear();
        drawing = false;
        invalidate();
    }

    /** Makes the view ready for a new pattern. */
    public void resetPattern() {
        clearPattern();
        setEnabled(true);
    }

    /** A square as wide as offered, no taller than offered, so the words below it stay on the screen. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the spec whatever its mode; resolveSize keeps the height at the
        // width unless the height spec caps it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    private float cellSize() {
        // The grid is sized by the smaller side so all three rows and columns fit.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        // The grid is centred horizontally; point % 3 is the column. With width 300 and height
        // 240, a cell is 80 and the offset is 30, so point 5 (column 2) sits at 30 + 80 * 2.5 =
        // 230.
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (point % 3 + 0.5f);
    }

    private float centerY(int point) {
        // point / 3 is the row, and the grid is centred vertically in the same way.
        return (getHeight() - cellSize() * 3) / 2 + cellSize() * (point / 3 + 0.5f);
    }

    /** The point under (x, y), within a third of a cell of its centre, or -1. */
    private int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            // The hit radius is a third of a cell, twice the drawn dot's radius of a sixth, so the
            // finger need not land exactly on a dot.
            if (Math.hypot(x - centerX(i), y - centerY(i)) < cellSize() / 3) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means a disabled view does not even receive the rest of the gesture.
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops the previous pattern, then falls through to MOVE so the dot
                // under the first touch counts too.
                selected.clear();
                drawing = true;
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(touchX, touchY);
                // A dot already in the list is never added again; a dot the finger skips over
                // between two others is not filled in.
                if (point >= 0 && !selected.contains(point)) {
                    selected.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift that touched no dot produces no callback at all.
                if (!selected.isEmpty() && listener != null) {
                    StringBuilder password = new StringBuilder();
                    for (int p : selected) {
                        password.append(p);
                    }
                    // For example, touching dots 0, 4 and 8 builds "048", but with only 3 points
                    // the listener gets "-1". Touching 0, 1, 2 and 5 gives "0125".
                    listener.onComplete(selected.size() < MIN_POINTS ? "-1" : password.toString());
                }
                break;
            default:
        }
        invalidate();
        // Consuming the down event is what makes the view receive the following MOVE and UP
        // events.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 9; i++) {
            // Selected dots are white and the others grey.
            paint.setColor(selected.contains(i) ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), cellSize() / 6, paint);
        }
        paint.setColor(Color.WHITE);
        // Lines join consecutive points in touch order, so the line starts from the second point
        // onward.
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
                    centerX(selected.get(i)), centerY(selected.get(i)), paint);
        }
        // While the finger is still down, a line follows it from the last selected dot.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
