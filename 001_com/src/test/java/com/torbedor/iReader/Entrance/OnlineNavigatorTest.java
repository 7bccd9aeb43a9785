package com.torbedor.iReader.Entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A link opens the app's web page screen, which loads the page's URL. */
@RunWith(RobolectricTestRunner.class)
public class OnlineNavigatorTest {

    public static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void linkOpensWebPage() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OnlineNavigator.startWebPage(from, "http://localhost:8080/store/help", true);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals("http://localhost:8080/store/help", intent.getStringExtra("url"));
        assertTrue(intent.getBooleanExtra("haveDownloadManager", false));

        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity web = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = find(web.getWindow().getDecorView());
        assertNotNull(view);
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith("http://localhost:8080/store/help"));
    }
}
