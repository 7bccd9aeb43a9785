/*
 * Receives an integer position; declares constants SCROLL_ONE as 1 and SCROLL_TWO as 2.
 */
package app.callback;

public interface ProgressCallback {

    int SCROLL_ONE = 1;
    int SCROLL_TWO = 2;

    void onProgress(int position);
}
