/*
 * Callback interface with one method that receives the row that changed and its new checked value.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

/** A check box or switch row changed its state. */
public interface CheckChangeListener {
    void onCheck(View v, boolean isCheckNew);
}
