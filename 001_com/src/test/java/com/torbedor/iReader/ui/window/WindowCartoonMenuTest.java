package com.torbedor.iReader.ui.window;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.vellelor.xincao.likan.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The comic menu builds its bars and items; its day/night item offers the mode the reader is not in. */
@RunWith(RobolectricTestRunner.class)
public class WindowCartoonMenuTest {

    /** The night setting outlives the test in this JVM: day again. */
    @After
    public void dayAgain() {
        new ConfigChanger().enableNightMode(false, false);
    }

    private MenuItem buildWithNightItem() {
        WindowCartoonMenu menu = new WindowCartoonMenu(Robolectric.buildActivity(Activity.class).setup().get());
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem("", 0, 14));
        menu.setMenus(items);
        menu.setCol(4);
        menu.build(0);
        return items.get(0);
    }

    @Test
    public void buildsInDayOfferingNight() {
        assertEquals(APP.getString(R.string.menu_setting_read_mode_night), buildWithNightItem().mName);
    }

    @Test
    public void atNightOffersDay() {
        new ConfigChanger().enableNightMode(true, false);
        assertEquals(APP.getString(R.string.menu_setting_read_mode_day), buildWithNightItem().mName);
    }
}
