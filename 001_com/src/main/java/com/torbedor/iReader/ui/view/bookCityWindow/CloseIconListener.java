package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when the close button in a CommonWindow's title bar is clicked.
 */
public interface CloseIconListener {
    void onCloseClick();
}
