/*
 * All three methods default to empty, so an implementer overrides only the changes it needs to
 * react to.
 */
package com.torbedor.iReader.ui.window;

/**
 * The brightness windows' changes: a new brightness, the system brightness or night mode
 * switched. Each screen takes only the changes that it shows.
 */
public interface ListenerBright {
    default void onChangeBright(float brightness) {
    }

    default void onSwitchSys(boolean isSystem) {
    }

    default void onSwitchNight(boolean isNight) {
    }
}
