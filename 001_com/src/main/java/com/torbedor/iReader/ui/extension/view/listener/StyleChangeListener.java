/*
 * Callback for picking a SortableItem, where type tells whether a style or a theme was picked.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import com.torbedor.iReader.read.Config.SortableItem;

/** A reading style or theme chosen in the font window; type is WindowReadFont.CHANGE_STYLE or CHANGE_THEME. */
public interface StyleChangeListener {
    void onItemClick(SortableItem item, int type);
}
