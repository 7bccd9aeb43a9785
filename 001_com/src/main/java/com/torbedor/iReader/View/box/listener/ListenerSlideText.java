/*
 * Callback interface with one method, whose argument is the view of the clicked row.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

/** A click on a Line_SlideText row. */
public interface ListenerSlideText {
    void onSlideClick(View v);
}
