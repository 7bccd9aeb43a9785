package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher intent starts the splash, which, once the user agrees, goes on to the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherGoesToTheBookshelf() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IreaderApplication);
        Launcher.grantManifestPermissions();
        Activity splash = Launcher.launch();
        assertTrue(splash instanceof WelcomeActivity);

        Activity shelf = Launcher.run(splash, 20000, ActivityBookShelf.class, "我已阅读并同意");
        assertEquals(ActivityBookShelf.class, shelf.getClass());
        assertTrue(ActivityBookShelf.isBookShelfCreated);
        assertEquals(shelf, APP.getCurrActivity());
    }
}
