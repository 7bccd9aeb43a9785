/*
 * Checks ThemeManager's theme switching through the outcomes reported to a SkinChangeCallback and
 * the values kept in SPHelperTemp. A skin from a path that does not exist, and night mode without
 * a path, must both report start then failed. The default theme must report success and be stored
 * as the mode. Each failing case waits up to 100 rounds of 20 ms, idling the main looper, until
 * two events have arrived.
 */
package com.torbedor.iReader.theme.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.theme.listener.SkinChangeCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A skin package that is not on disk fails to apply and is not kept; the default theme always applies. */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void missingSkinIsNotKept() throws Exception {
        final List<String> events = new ArrayList<>();
        SkinChangeCallback callback = new SkinChangeCallback() {
            public void onStart() { events.add("start"); }
            public void onSuccess() { events.add("success"); }
            public void onFailed() { events.add("failed"); }
        };
        ThemeManager themes = ThemeManager.getInstance();
        themes.setThemeMode(ThemeManager.THEME_SKIN, "/nonexistent/skin_blue.apk", callback);
        // Stops once start and one outcome are recorded, about 2 s at most; the main looper is
        // idled so callbacks posted there run.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[start, failed]", events.toString());
        // The failed skin's path must not be stored; the empty default comes back when no path is
        // kept.
        assertEquals("", SPHelperTemp.getInstance().getString(ThemeManager.SP_THEME_PATH, ""));

        themes.setThemeMode(ThemeManager.THEME_DEFAULT, null, callback);
        // Read right after the call with no idling, so the default theme reports success before
        // setThemeMode returns; index 2 follows the earlier start and failed.
        assertEquals("success", events.get(2));
        assertEquals(ThemeManager.THEME_DEFAULT, themes.getThemeMode());
        // With -1 as the default, a missing mode would read as -1 rather than as THEME_DEFAULT.
        assertEquals(ThemeManager.THEME_DEFAULT, SPHelperTemp.getInstance().getInt(ThemeManager.SP_THEME_MODE, -1));
    }

    @Test
    public void nightModeWithNoPathFails() throws Exception {
        final List<String> events = new ArrayList<>();
        SkinChangeCallback callback = new SkinChangeCallback() {
            public void onStart() { events.add("start"); }
            public void onSuccess() { events.add("success"); }
            public void onFailed() { events.add("failed"); }
        };
        // A null path with night mode must end the same way as the missing skin: start, then
        // failed.
        ThemeManager.getInstance().setThemeMode(ThemeManager.THEME_NIGHT, null, callback);
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[start, failed]", events.toString());
    }
}
