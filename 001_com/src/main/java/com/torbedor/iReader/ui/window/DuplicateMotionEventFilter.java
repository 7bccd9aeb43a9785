/*
 * Flags single-pointer touch events that repeat the previous position during a drag. One shared
 * instance remembers the last action and coordinates between calls: down and other non-move events
 * are recorded, a move at the same point as the prior down or move is reported as a duplicate, and
 * an up clears the record.
 */
package com.torbedor.iReader.ui.window;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

public class DuplicateMotionEventFilter {

    private static final int DEFAULT_INT_1 = -1;
    private static final int DEFAULT_INT_2 = -1;
    private static final int DEFAULT_INT_3 = -1;
    /**
     * Created lazily on the first getInstance call, so every caller shares the same last-event
     * record.
     */
    private static DuplicateMotionEventFilter instance;
    private int lastAction = DEFAULT_INT_1;
    private float lastX = DEFAULT_INT_2;
    private float lastY = DEFAULT_INT_3;

    private DuplicateMotionEventFilter() {
        super();
    }

    public static DuplicateMotionEventFilter getInstance() {
        if (instance == null) {
            synchronized (DuplicateMotionEventFilter.class) {
                if (instance == null) {
                    instance = new DuplicateMotionEventFilter();
                }
            }
        }
        return instance;
    }

    /**
     * A null event counts as a duplicate. For example, a down at (10, 20) followed by a move at
     * (10, 20) returns true, and a further move to (11, 20) returns false.
     */
    public boolean isDuplicate(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return true;
        }
        // Multi-pointer events are never flagged and leave the stored state untouched.
        if (motionEvent.getPointerCount() > 1) { // todo:暂时不处理多点触控
            return false;
        }

        boolean isDuplicate = false;
        int action = MotionEventCompat.getActionMasked(motionEvent);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (lastAction == MotionEvent.ACTION_DOWN || lastAction == MotionEvent.ACTION_MOVE) {
                    float eventX = motionEvent.getX();
                    float eventY = motionEvent.getY();
                    if (eventX == lastX && eventY == lastY) { // 重复
                        isDuplicate = true;
                    }
                }
                break;
            // An up always returns false and returns before the bookkeeping below, so the next
            // gesture starts from the -1 defaults.
            case MotionEvent.ACTION_UP:
                reset();
                return isDuplicate;
            default:
                break;
        }

        lastAction = action;
        lastX = motionEvent.getX();
        lastY = motionEvent.getY();

        return isDuplicate;
    }

    private void reset() {
        lastAction = DEFAULT_INT_1;
        lastX = DEFAULT_INT_2;
        lastY = DEFAULT_INT_3;
    }
}
