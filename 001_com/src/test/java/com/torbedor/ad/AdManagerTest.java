package com.torbedor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import ad.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J118: the splash asks the own ad schedule for an ad; with none cached or none ready it gets nothing and goes on. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private static final String URL = "http://localhost:8080/ad/pic.jpg";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        AdManager.getInstance().setPlatforms(new int[0]);
    }

    private void schedule(String text) throws Exception {
        File f = new File(DeviceUtils.getScheduleFilePath(app));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void splashAdIsPickedOnlyWhenScheduledAllowedAndDownloaded() throws Exception {
        AdManager ads = AdManager.getInstance();
        new File(DeviceUtils.getScheduleFilePath(app)).delete();
        assertFalse(ads.loadSchedule(app));
        assertNull(ads.getAd("100"));

        schedule("{\"code\":1,\"body\":{\"data\":[]}}");
        assertFalse(ads.loadSchedule(app));

        schedule("{\"code\":0,\"body\":{\"data\":[" + ad("a1", 0, 100) + "," + ad("a2", 5, 102) + "]}}");
        assertTrue(ads.loadSchedule(app));
        assertNull(ads.getAd("100")); // platform 7 is not one the host supports
        ads.startResourceDownloads(app);
        assertNull(shadowOf(app).getNextStartedService());

        ads.setPlatforms(new int[] {7});
        assertNull(ads.getAd("100")); // its picture is not downloaded yet
        ads.startResourceDownloads(app);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.torbedor.ad.download.resource", download.getAction());
        assertEquals(URL, download.getStringExtra("url"));

        File cached = new File(DeviceUtils.getCachedFilePath(URL, 1));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() || cached.exists());
        assertEquals("a1", ads.getAd("100").getAdInfo().getAdId());
        assertNull(ads.getAd("101"));
        assertNull(ads.getAd("102")); // a limited show time its action does not support
        assertNull(ads.getAd(""));
        cached.delete();
    }

    private static String ad(String id, int showTime, int pos) {
        return "{\"adid\":\"" + id + "\",\"platform\":{\"id\":7,\"showtime\":" + showTime + "},"
                + "\"resource\":[{\"type\":1,\"url\":\"" + URL + "\"}],\"placement\":[{\"pos_id\":" + pos + ",\"action\":{},"
                + "\"decision\":{\"priority\":1,\"weight\":1},\"schedul\":{\"daytimes\":0,"
                + "\"lifecycle\":[{\"sday\":\"2000-01-01\",\"eday\":\"2999-01-01\"}],"
                + "\"daily\":[{\"stime\":\"00:00\",\"etime\":\"23:59\"}]}}]}";
    }

    @Test
    public void scheduleIsNotRequestedWithoutASigner() {
        AdManager.getInstance().updateSchedule(app);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
