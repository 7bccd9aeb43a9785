/*
 * Integer action codes one to four: download, buy, preview and caching.
 */
package app.fee;

public interface ActionType {
    /**
     * Download
     */
    int ACTION_DOWNLOAD = 1;
    /**
     * Buy
     */
    int ACTION_BUY = 2;
    /**
     * Preview
     */
    int ACTION_PREVIEW = 3;
    /**
     * Caching
     */
    int ACTION_CACHE = 4;
}
