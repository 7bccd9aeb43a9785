/*
 * Called once with the platform the user tapped on the share panel.
 */
package com.torbedor.iReader.Platform.Share;

/** Told which platform was picked on the share panel. */
public interface ShareSelectListener {
    void onSelect(ShareEnum shareEnum);
}
