/*
 * Receives a gesture type, the MotionEvent, a float x and a long time.
 */
package app.callback;

import android.view.MotionEvent;

public interface TouchListener {

    int GESTURE_ONE = 1;
    int GESTURE_TWO = 2;

    void onTouch(int type, MotionEvent event, float x, long time);
}
