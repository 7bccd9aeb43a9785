package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;

/** The reading-progress bars: the reader is told the value chosen on the bar, and the step buttons' clicks. */
public interface ListenerChangeSeek extends ListenerSeekBtnClick {
    void onSeekChange(View v, float progress);
}
