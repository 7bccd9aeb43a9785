/*
 * Receives a motion type code with the MotionEvent; MOTION_ONE and MOTION_TWO are the codes.
 */
package app.callback;

import android.view.MotionEvent;

public interface TouchEventListener {

    int MOTION_ONE = 1;
    int MOTION_TWO = 2;

    void onTouchEvent(int type, MotionEvent event);
}
