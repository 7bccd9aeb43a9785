/*
 * Callback for a seek bar change, passing the view and the new progress as a float.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

/** The reading-progress bars: the reader is told the value chosen on the bar. */
public interface ListenerChangeSeek {
    void onSeekChange(View v, float progress);
}
