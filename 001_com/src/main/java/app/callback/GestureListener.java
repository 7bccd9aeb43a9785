/*
 * Receives a gesture type code plus the MotionEvent; EVENT_ONE and EVENT_TWO are the codes.
 */
package app.callback;

import android.view.MotionEvent;

public interface GestureListener {

    int EVENT_ONE = 1;
    int EVENT_TWO = 2;

    void onGesture(int type, MotionEvent event);
}
