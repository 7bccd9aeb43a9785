/*
 * Callback with one method, onAction, taking no arguments and returning nothing.
 */
package app.callback;

public interface ActionCallback {

    void onAction();
}
