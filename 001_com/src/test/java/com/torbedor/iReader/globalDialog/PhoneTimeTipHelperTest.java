package com.torbedor.iReader.globalDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J116: the wrong-time tip shows once, "never" is remembered, and its button opens the date settings. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTimeTipHelperTest {

    @Test
    public void tipShowsOnceAndOpensDateSettings() {
        ActivitySettingAutoBuy screen = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        assertEquals(screen, APP.getCurrActivity());
        PhoneTimeTipHelper.canShow = true;
        PhoneTimeTipHelper.showDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneTimeTipHelper.isShowing);
        assertFalse(PhoneTimeTipHelper.canShow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.delete_source_checkbox)).setChecked(true); // "never"
        assertTrue(SPHelperTemp.getInstance().getBoolean(PhoneTimeTipHelper.PREF_NEVER_SHOW_KEY, false));
        find(dialog.getWindow().getDecorView(), screen.getString(R.string.phone_time_modify)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PhoneTimeTipHelper.isShowing);
        SPHelperTemp.getInstance().setBoolean(PhoneTimeTipHelper.PREF_NEVER_SHOW_KEY, false);

    }
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
