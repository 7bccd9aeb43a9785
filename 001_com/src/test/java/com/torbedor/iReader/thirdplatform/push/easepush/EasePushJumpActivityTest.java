/*
 * Checks that the push jump activity, given an encrypted extras payload, opens the welcome screen
 * only when the brand and system property the test sets mark the phone as supported, and that it
 * finishes itself in both cases. The payload is JSON with an id and an action, encrypted with DES
 * in ECB mode with PKCS5 padding, then Base64-encoded without line wraps. check runs both cases in
 * order against the same application, reading its started-activity queue once per case, and the
 * calling test puts the global Build.BRAND back afterwards.
 */
package com.torbedor.iReader.thirdplatform.push.easepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.vellelor.iReader.ui.activity.WelcomeActivity;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** A tapped push on a supported phone opens its target through the jump screen, which then closes. */
@RunWith(RobolectricTestRunner.class)
public class EasePushJumpActivityTest {

    /**
     * Runs the jump activity through its full create-start-resume cycle with the payload under the
     * "extras" key, so whatever it does in those callbacks, such as starting a screen or
     * finishing, has already happened when this returns.
     */
    private static Activity open(String extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EasePushJumpActivity.class).putExtra("extras", extras);
        return Robolectric.buildActivity(EasePushJumpActivity.class, intent).setup().get();
    }

    @Test
    public void pushTargetOpensOnSupportedPhones() throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_KEY".getBytes("UTF-8"))));
        // NO_WRAP keeps the encoded payload on one line, because the default Base64 flags would
        // insert line breaks into it.
        String extras = Base64.encodeToString(cipher.doFinal("{\"id\":\"e1\",\"action\":\"2\"}".getBytes("UTF-8")), Base64.NO_WRAP);
        Application app = RuntimeEnvironment.getApplication();

        // Build.BRAND is a static field shared by every test in the process, so the original is
        // saved here and restored in finally even when an assertion in check fails.
        String brand = Build.BRAND;
        try {
            check(extras, app);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
    }

    private static void check(String extras, Application app) {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        Activity other = open(extras);
        // With the generic brand, the jump screen still closes itself but starts nothing, so the
        // application's queue of started activities stays empty.
        assertTrue(other.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        // With the brand and this system property set, the same payload now leads to the welcome
        // screen, which carries the payload's id, e1, as pushId.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0");
        Activity jump = open(extras);
        assertTrue(jump.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("e1", opened.getStringExtra("pushId"));
    }
}
