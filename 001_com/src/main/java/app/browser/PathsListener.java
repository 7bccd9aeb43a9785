/*
 * Callback receiving an array of path strings when paths are selected.
 */
package app.browser;

public interface PathsListener {

    void onPathsSelected(String[] paths);
}
