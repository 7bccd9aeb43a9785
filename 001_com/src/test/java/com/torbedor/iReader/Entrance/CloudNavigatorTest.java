package com.torbedor.iReader.Entrance;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelSearch;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J95: a page's "cloudnote" command asks a signed-out reader to sign in before the cloud notes open. */
@RunWith(RobolectricTestRunner.class)
public class CloudNavigatorTest {

    @Test
    public void signedOutReaderIsAskedToSignIn() {
        ActivityBookListChannelSearch host = Robolectric.buildActivity(ActivityBookListChannelSearch.class).setup().get();
        APP.setCurrActivity(host);
        new JavascriptAction().do_command("{\"Enable\":\"cloudnote\"}");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), host.getString(R.string.cloud_bind_phone_msg)));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
