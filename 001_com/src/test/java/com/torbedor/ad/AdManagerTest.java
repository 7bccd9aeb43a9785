package com.torbedor.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import ad.util.AdConstants;
import ad.util.DeviceUtils;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The splash asks the own ad schedule for an ad; with none cached or none ready it gets nothing and goes on. The ad service keeps what the server sends. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private static final String URL = "http://localhost:8080/ad/pic.jpg";
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public StandInServer server = new StandInServer();

    @After
    public void reset() {
        // AdManager is a single instance, so platforms set in one test would otherwise carry into
        // the next.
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
        // With no schedule file, loadSchedule fails and no ad is given.
        assertFalse(ads.loadSchedule(app));
        assertNull(ads.getAd("100"));

        schedule("{\"code\":1,\"body\":{\"data\":[]}}");
        // A schedule whose code is not 0 is not loaded.
        assertFalse(ads.loadSchedule(app));

        schedule("{\"code\":0,\"body\":{\"data\":[" + ad("a1", 0, 100) + "," + ad("a2", 5, 102) + "]}}");
        assertTrue(ads.loadSchedule(app));
        assertNull(ads.getAd("100")); // platform 7 is not one the host supports
        ads.startResourceDownloads(app);
        // With no supported platform, no resource download is started either.
        assertNull(shadowOf(app).getNextStartedService());

        ads.setPlatforms(new int[] {7});
        assertNull(ads.getAd("100")); // its picture is not downloaded yet
        ads.startResourceDownloads(app);
        // Once platform 7 is supported, the picture's URL goes to AdService as a download intent.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.torbedor.ad.download.resource", download.getAction());
        assertEquals(URL, download.getStringExtra("url"));

        File cached = new File(DeviceUtils.getCachedFilePath(URL, 1));
        cached.getParentFile().mkdirs();
        // An empty file at the cache path is enough to count as downloaded. createNewFile returns
        // false if the file is already there, so exists is checked too.
        assertTrue(cached.createNewFile() || cached.exists());
        assertEquals("a1", ads.getAd("100").getAdInfo().getAdId());
        assertNull(ads.getAd("101"));
        assertNull(ads.getAd("102")); // a limited show time its action does not support
        assertNull(ads.getAd(""));
        cached.delete();
    }

    private static String ad(String id, int showTime, int pos) {
        // Builds one schedule entry on platform 7 with one type-1 picture and one placement. Its
        // lifecycle and daily window are wide, so the ad is in schedule whenever the test runs.
        return "{\"adid\":\"" + id + "\",\"platform\":{\"id\":7,\"showtime\":" + showTime + "},"
                + "\"resource\":[{\"type\":1,\"url\":\"" + URL + "\"}],\"placement\":[{\"pos_id\":" + pos + ",\"action\":{},"
                + "\"decision\":{\"priority\":1,\"weight\":1},\"schedul\":{\"daytimes\":0,"
                + "\"lifecycle\":[{\"sday\":\"2000-01-01\",\"eday\":\"2999-01-01\"}],"
                + "\"daily\":[{\"stime\":\"00:00\",\"etime\":\"23:59\"}]}}]}";
    }

    /**
     * The ad service, started as the system starts it, posts the schedule request, follows the
     * server's route to the schedule and keeps it (telling the app), and caches a creative it is sent for.
     */
    @Test
    public void serviceKeepsTheServersScheduleAndCreative() throws Exception {
        String schedule = "{\"code\":0,\"body\":{\"data\":[" + ad("a9", 0, 100) + "]}}";
        // A route 1 answer carries a URL in data, and the service follows it with a second request
        // to /ad/schedule. The last test's route 0 answer carries the schedule in data itself.
        server.answer("/api/internal.do", "{\"code\":0,\"body\":{\"route\":1,\"data\":\"" + server.base() + "/ad/schedule\"}}");
        server.answer("/ad/schedule", schedule);
        server.answer("/ad/pic.jpg", 200, new byte[] {1, 2, 3, 4}, "image/jpeg");
        new File(DeviceUtils.getScheduleFilePath(app)).delete();

        Intent update = new Intent("com.torbedor.ad.update.adschedule").setClass(app, AdService.class)
                .putExtra("url", AdConstants.BOOT_URL).putExtra("data", "req=1".getBytes("UTF-8"));
        // The intent resolves to AdService through the manifest, as the system would resolve it.
        assertEquals(AdService.class.getName(), app.getPackageManager().resolveService(update, 0).serviceInfo.name);
        AdService service = Robolectric.buildService(AdService.class, update).create().startCommand(0, 1).get();
        // The intent's data bytes become the request body.
        assertEquals("req=1", server.awaitRequest("/api/internal.do", 5000).bodyText());
        assertNotNull(server.awaitRequest("/ad/schedule", 5000));
        File saved = new File(DeviceUtils.getScheduleFilePath(app));
        // The file is written away from the test thread, so the test waits up to 250 × 20 ms = 5
        // seconds for it, plus 100 ms for the write to end.
        for (int i = 0; i < 250 && !saved.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(schedule, new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertTrue(AdManager.getInstance().loadSchedule(app));
        // The last broadcast the app sent reports the schedule as updated.
        assertEquals("com.torbedor.ad.schedule.updated", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        String creative = server.base() + "/ad/pic.jpg";
        File cached = new File(DeviceUtils.getCachedFilePath(creative, 1));
        cached.delete();
        // A download intent of type 1 caches the creative at getCachedFilePath(url, 1).
        service.onStartCommand(new Intent("com.torbedor.ad.download.resource").putExtra("type", 1).putExtra("url", creative), 0, 2);
        for (int i = 0; i < 250 && !cached.exists(); i++) Thread.sleep(20);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.nio.file.Files.readAllBytes(cached.toPath()));
    }

    /**
     * The start asks the server for the own ad schedule; the schedule served is kept, its
     * picture fetched, and the next start shows it as the splash ad until the user skips it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void servedScheduleShowsItsSplashAdOnTheNextStart() throws Exception {
        String pic = server.base() + "/ad/splash.png";
        server.answer("/api/internal.do", "{\"code\":0,\"body\":{\"route\":0,\"data\":[{\"adid\":\"s6\",\"platform\":{\"id\":0},"
                + "\"resource\":[{\"type\":0,\"url\":\"" + pic + "\"}],\"placement\":[{\"pos_id\":6,\"action\":{},"
                + "\"decision\":{\"priority\":1,\"weight\":1},\"schedul\":{\"daytimes\":0,"
                + "\"lifecycle\":[{\"sday\":\"2000-01-01\",\"eday\":\"2999-01-01\"}],\"daily\":[{\"stime\":\"00:00\",\"etime\":\"23:59\"}]}}]}]}}");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 36 by 64 PNG, so the splash has an image it can decode.
        Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/ad/splash.png", 200, png.toByteArray(), "image/png");
        new File(DeviceUtils.getScheduleFilePath(app)).delete();
        Launcher.grantManifestPermissions();
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        shelf.onWindowFocusChanged(true); // the window manager gives the shown window focus

        // the system runs the ad service for what the app asks of it (its log reports aside)
        AdService service = Robolectric.buildService(AdService.class).create().get();
        // idle, the service ends its process (System.exit); that process is the tests' JVM here
        java.lang.reflect.Field exit = AdService.class.getDeclaredField("handler");
        exit.setAccessible(true);
        ((Handler) exit.get(service)).removeCallbacksAndMessages(null);
        File cached = new File(DeviceUtils.getCachedFilePath(pic, 0));
        // Runs the shelf 100 ms at a time and passes each started AdService intent to the service
        // by hand, except log reports. This repeats until the splash picture is cached or 10
        // seconds pass.
        for (long end = System.currentTimeMillis() + 10000; !cached.exists() && System.currentTimeMillis() < end; ) {
            Launcher.run(shelf, 100, null);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(AdService.class.getName()) && !"com.torbedor.ad.report.log".equals(i.getAction())) {
                    service.onStartCommand(i, 0, 1);
                }
            }
        }
        // The first request to the server names position 6 as supported, the pos_id of the ad it
        // serves.
        assertEquals("6", server.requests("/api/internal.do").get(0).param("support_position"));
        assertTrue(cached.exists());

        // A second launch finds the kept schedule and the cached picture and is expected to show
        // the ad in WelcomeActivity.
        Activity splash = Launcher.launch();
        ImageView ad = null;
        for (long end = System.currentTimeMillis() + 5000; ad == null && System.currentTimeMillis() < end; ) {
            Launcher.run(splash, 100, null);
            ad = find(splash.getWindow().getDecorView(), ImageView.class);
        }
        assertTrue(splash instanceof WelcomeActivity);
        assertNotNull(ad);
        assertTrue(ad.isShown() && ad.getWidth() > 0);
        TextView skip = find(splash.getWindow().getDecorView(), TextView.class);
        assertEquals("跳过", skip.getText().toString());
        // Clicking the skip text must lead from the splash to the bookshelf.
        skip.performClick();
        assertEquals(ActivityBookShelf.class, Launcher.run(splash, 20000, ActivityBookShelf.class).getClass());
    }

    private static <T> T find(android.view.View view, Class<T> type) {
        // Searches depth-first, a parent before its children, for the first shown view of the
        // given type. A view that is not shown is passed over, but its children are still
        // searched.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
