/*
 * One callback reporting each step of a window's show and hide sequence as an integer.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Follows a CommonWindow's showing: 1 page loaded (the window may be made visible), 2 ready for the
 * show animation, 3 show animation finished, 4 hide animation finished (the window may be removed).
 */
public interface WindowAnimationListener {
    void onStateChange(int type);
}
