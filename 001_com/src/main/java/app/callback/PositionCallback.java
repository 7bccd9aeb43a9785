/*
 * Receives an integer index; INDEX_ONE and INDEX_TWO are constants 1 and 2.
 */
package app.callback;

public interface PositionCallback {

    int INDEX_ONE = 1;
    int INDEX_TWO = 2;

    void onPosition(int index);
}
