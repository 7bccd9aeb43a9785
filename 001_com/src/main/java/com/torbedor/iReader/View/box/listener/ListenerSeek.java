/*
 * Both calls pass the new progress along with progressPre, the value before it, so a listener can
 * compare the two.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

/** Told by a seek bar (Line_SeekBar) when its value was set (onSeek) and while it is being moved (adjust). */
public interface ListenerSeek {
    void onSeek(View view, int progress, int progressPre);

    void adjust(View view, int progress, int progressPre);
}
