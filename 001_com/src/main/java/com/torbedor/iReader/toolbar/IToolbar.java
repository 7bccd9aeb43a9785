package com.torbedor.iReader.toolbar;

import android.view.View;

/**
 * A page with a ZYToolbar: ToolbarBuilder hands it the toolbar's back-button clicks, and the page
 * fills the toolbar in.
 */
public interface IToolbar {

    /** Fills the toolbar in (title, action views). */
    void assembleToolbar();

    /** The toolbar's back button was clicked. */
    void onNavigationClick(View view);
}
