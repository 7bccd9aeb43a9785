/*
 * Receives a changed position; declares ACTION_OPEN and ACTION_CLOSE as integer constants 1 and 2.
 */
package app.callback;

public interface IndexListener {

    int ACTION_OPEN = 1;
    int ACTION_CLOSE = 2;

    void onIndexChanged(int position);
}
