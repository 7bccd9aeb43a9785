/*
 * Host supplying a container ViewGroup and whether a transparent status bar is allowed.
 */
package app.callback;

import android.view.ViewGroup;

public interface StatusBarHost {

    ViewGroup getContainer();

    boolean isTransparentStatusBarAble();
}
