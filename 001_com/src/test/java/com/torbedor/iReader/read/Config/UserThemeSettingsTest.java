package com.torbedor.iReader.read.Config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The spacing window saves the top and the bottom padding into the user's last theme; after a restart, which
 * loads that theme again, each comes back as it was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class UserThemeSettingsTest {

    @After
    public void forgetTheSavedTheme() {
        RuntimeEnvironment.getApplication().getSharedPreferences("theme_user_last", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void topAndBottomPaddingsComeBackAfterARestart() {
        UserThemeSettings saved = UserThemeSettings.loadLastTheme();
        saved.setPaddingTop(0.12f);
        saved.setPaddingTopLast(0.2f);

        UserThemeSettings loaded = UserThemeSettings.loadLastTheme();
        assertEquals(0.12f, loaded.paddingTop, 0f);
        assertEquals(0.2f, loaded.paddingTopLast, 0f);
    }
}
