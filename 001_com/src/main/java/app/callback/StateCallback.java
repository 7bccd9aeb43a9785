/*
 * Receives an integer state value; VISIBLE_ONE and VISIBLE_TWO equal 1 and 2.
 */
package app.callback;

public interface StateCallback {

    int VISIBLE_ONE = 1;
    int VISIBLE_TWO = 2;

    void onStateChanged(int value);
}
