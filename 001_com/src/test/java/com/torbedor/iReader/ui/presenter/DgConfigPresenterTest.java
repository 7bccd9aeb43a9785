/*
 * Checks that DgConfigPresenter.saveConfig writes the presenter's urlType into the static
 * AppFlags, and the parsed config number only when the type is 2. It also checks that resetConfig
 * sets both back to 0, so a new presenter starts with configId 0.
 */
package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.app.AppFlags;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A saved debug config (server type, config number) takes effect at once, and a reset drops it. */
@RunWith(RobolectricTestRunner.class)
public class DgConfigPresenterTest {

    @Test
    public void savedConfigTakesEffectAndResetDropsIt() {
        DgConfigPresenter presenter = new DgConfigPresenter(new DgConfigFragment());
        presenter.urlType = 2;
        // Type 2 with "77" gives AppFlags.configId 77; the other three arguments play no part in
        // these checks.
        presenter.saveConfig("77", "ch1", "", "");
        assertEquals(2, AppFlags.urlType);
        assertEquals(77, AppFlags.configId);

        presenter.urlType = 1;                  // the config number is kept for type 2 only
        presenter.saveConfig("88", "", "", "");
        assertEquals(1, AppFlags.urlType);
        assertEquals(77, AppFlags.configId);

        presenter.resetConfig();
        assertEquals(0, AppFlags.urlType);
        assertEquals(0, AppFlags.configId);
        assertEquals(0, new DgConfigPresenter(new DgConfigFragment()).configId);
    }
}
