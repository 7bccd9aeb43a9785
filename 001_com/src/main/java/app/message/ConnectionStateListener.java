/*
 * Receives connection state changes as one of the two int state codes declared below.
 */
package app.message;

public interface ConnectionStateListener {
    public final static int STATE_ONLINE = 1;
    public final static int STATE_OFFLINE = 2;

    void onStateChanged(int newState);
}
