/*
 * Receives a selected index; STATE_ONE and STATE_TWO define integer constants 1 and 2.
 */
package app.callback;

public interface IndexCallback {

    int STATE_ONE = 1;
    int STATE_TWO = 2;

    void onIndexSelected(int index);
}
