package com.torbedor.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import ad.util.AdConstants;
import ad.util.DeviceUtils;

import com.torbedor.iReader.app.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J118: the splash asks the own ad schedule for an ad; with none cached or none ready it gets nothing and goes on. J119: the ad service keeps what the server sends. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private static final String URL = "http://localhost:8080/ad/pic.jpg";
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public StandInServer server = new StandInServer();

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

    /**
     * J119: the ad service, started as the system starts it, posts the schedule request, follows the
     * server's route to the schedule and keeps it (telling the app), and caches a creative it is sent for.
     */
    @Test
    public void serviceKeepsTheServersScheduleAndCreative() throws Exception {
        String schedule = "{\"code\":0,\"body\":{\"data\":[" + ad("a9", 0, 100) + "]}}";
        server.answer("/api/internal.do", "{\"code\":0,\"body\":{\"route\":1,\"data\":\"" + server.base() + "/ad/schedule\"}}");
        server.answer("/ad/schedule", schedule);
        server.answer("/ad/pic.jpg", 200, new byte[] {1, 2, 3, 4}, "image/jpeg");
        new File(DeviceUtils.getScheduleFilePath(app)).delete();

        Intent update = new Intent("com.torbedor.ad.update.adschedule").setClass(app, AdService.class)
                .putExtra("url", AdConstants.BOOT_URL).putExtra("data", "req=1".getBytes("UTF-8"));
        assertEquals(AdService.class.getName(), app.getPackageManager().resolveService(update, 0).serviceInfo.name);
        AdService service = Robolectric.buildService(AdService.class, update).create().startCommand(0, 1).get();
        assertEquals("req=1", server.awaitRequest("/api/internal.do", 5000).bodyText());
        assertNotNull(server.awaitRequest("/ad/schedule", 5000));
        File saved = new File(DeviceUtils.getScheduleFilePath(app));
        for (int i = 0; i < 250 && !saved.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(schedule, new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertTrue(AdManager.getInstance().loadSchedule(app));
        assertEquals("com.torbedor.ad.schedule.updated", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        String creative = server.base() + "/ad/pic.jpg";
        File cached = new File(DeviceUtils.getCachedFilePath(creative, 1));
        cached.delete();
        service.onStartCommand(new Intent("com.torbedor.ad.download.resource").putExtra("type", 1).putExtra("url", creative), 0, 2);
        for (int i = 0; i < 250 && !cached.exists(); i++) Thread.sleep(20);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.nio.file.Files.readAllBytes(cached.toPath()));
    }
}
