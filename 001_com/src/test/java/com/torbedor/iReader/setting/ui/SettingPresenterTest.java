/*
 * Runs CacheCleanTask with a main-looper Handler that records message codes, and pumps the looper
 * while waiting for code 900. It then checks that files in both cache folders are gone. A 900
 * message is next fed to SettingPresenter directly, and the toast text it shows is read. The night
 * test toggles night mode through the presenter, checks both the general flag and the read theme,
 * and restores the old mode.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.xincao.likan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings' clear cache empties both cache folders and tells the screen; the night switch changes the theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingPresenterTest {

    @Test
    public void clearCacheEmptiesBothCacheFolders() throws Exception {
        File cache = new File(PATH.getCacheDir(), "a/b.txt");
        File inner = new File(PATH.getCacheDirInternal(), "c.txt");
        // mkdirs returns false when the folder already exists, so isDirectory is or-ed in; the
        // non-short-circuit | evaluates both calls.
        assertTrue(cache.getParentFile().mkdirs() | cache.getParentFile().isDirectory());
        assertTrue(cache.createNewFile());
        inner.getParentFile().mkdirs();
        assertTrue(inner.createNewFile());
        final List<Integer> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        };
        // Only the external cache folder is passed in, yet the file in the internal cache folder
        // must be gone as well.
        new CacheCleanTask(handler, PATH.getCacheDir()).start();
        // The handler runs on the main looper, which does not advance by itself here, so it is
        // idled after each 20 ms wait; 200 rounds give about 4 seconds.
        for (int i = 0; i < 200 && !got.contains(900); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(got.contains(900));
        assertFalse(cache.exists());
        assertFalse(inner.exists());

        // the screen's presenter takes the end message and tells the user
        Message done = Message.obtain();
        done.what = 900;
        assertTrue(new SettingPresenter(new FragmentSetting()).handleMessage(done));
        // The toast uses a custom view, a LinearLayout whose first child holds the text.
        TextView tip = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(APP.getString(R.string.clean_cache_succ), tip.getText().toString());
    }

    @Test
    public void nightSwitchChangesTheTheme() {
        SettingPresenter presenter = new SettingPresenter(new FragmentSetting());
        boolean was = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        presenter.setNightMode(true);
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(Config_Read.THEME_NIGHT, ConfigMgr.getInstance().getReadConfig().mUseTheme);
        presenter.setNightMode(false);
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        // Leaving night mode brings back the general config's mReadCurrStyle as the read theme.
        assertEquals(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle, ConfigMgr.getInstance().getReadConfig().mUseTheme);
        assertFalse(Config_Read.THEME_NIGHT.equals(ConfigMgr.getInstance().getReadConfig().mUseTheme));
        // Restores the mode found at the start, because the config objects are shared across
        // tests.
        presenter.setNightMode(was);
    }
}
