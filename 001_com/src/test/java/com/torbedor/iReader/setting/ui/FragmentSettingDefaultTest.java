/*
 * Adds FragmentSettingDefault to a bare activity and calls its onPreferenceChange directly for
 * three preferences. Each call is checked to land in the shared Config_Read from ConfigMgr. The
 * old values are saved first and written back at the end, because the config singleton outlives
 * the test.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reading settings' switches and lists change the reading config. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingDefaultTest {

    @Test
    public void switchesAndListsChangeTheReadConfig() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentSettingDefault fragment = new FragmentSettingDefault();
        // commitNow attaches the fragment at once, so its preferences can be found on the next
        // lines.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Config_Read config = ConfigMgr.getInstance().getReadConfig();

        boolean volume = config.mEnableVolumeKey;
        int restWas = config.mRestMindTime, lightWas = config.mCustomLightUpTime;
        Preference volumeKey = fragment.findPreference(host.getString(R.string.setting_key_read_sound_key));
        // The volume switch is flipped from whatever it was, so the test works from either
        // starting state.
        fragment.onPreferenceChange(volumeKey, !volume);
        assertEquals(!volume, config.mEnableVolumeKey);

        ListPreference rest = (ListPreference) fragment.findPreference(host.getString(R.string.setting_key_title_sleep));
        // The last entry value is chosen; it must parse as an int, which becomes mRestMindTime.
        String last = rest.getEntryValues()[rest.getEntryValues().length - 1].toString();
        assertTrue(fragment.onPreferenceChange(rest, last));
        assertEquals(Integer.parseInt(last), config.mRestMindTime);
        // The summary shows the entry label paired with the chosen value, not the raw value.
        assertEquals(rest.getEntries()[rest.getEntryValues().length - 1], rest.getSummary());

        ListPreference off = (ListPreference) fragment.findPreference(host.getString(R.string.setting_key_screen_close_time));
        String first = off.getEntryValues()[0].toString();
        assertTrue(fragment.onPreferenceChange(off, first));
        assertEquals(Integer.parseInt(first), config.mCustomLightUpTime);
        config.enableVolumeKey(volume);
        config.changeRestMindTimeTo(restWas);
        config.changeCustomLightUpTimeTo(lightWas);
    }
}
