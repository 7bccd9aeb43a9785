package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.SwitchPreference;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J110: the push-message switch shows and saves whether push messages are on. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingNoticeTest {

    @Test
    public void pushSwitchSavesTheSetting() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentSettingNotice fragment = new FragmentSettingNotice();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        SwitchPreference push = (SwitchPreference) fragment.findPreference(host.getString(R.string.setting_key_push_message));
        boolean on = ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
        assertEquals(on, push.isChecked());

        assertFalse(push.getOnPreferenceChangeListener().onPreferenceChange(push, !on));
        assertEquals(!on, push.isChecked());
        assertEquals(!on, ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        push.getOnPreferenceChangeListener().onPreferenceChange(push, on);
        assertEquals(on, ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
    }
}
