/*
 * Callback interface with one method, where me is the tapped part itself and v is the clicked
 * view.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

import com.torbedor.iReader.View.box.Aliquot;

/** A click on one of the equal parts (Aliquot) of a Line_Aliquots or MenuVerticals row. */
public interface ListenerAliquot {
    void onAliquotClick(View v, Aliquot me);
}
