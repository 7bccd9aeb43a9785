/*
 * Checks NoticeBarController, which doesn't post notifications itself but sends VoiceService
 * intents to show, update and clear them. The test captures each intent from the shadow
 * application. Where the notification itself matters, it starts VoiceService with the intent and
 * reads what NotificationManager holds. The qualifiers fix a 360dp-wide xxhdpi screen so the
 * notification's remote views can be inflated and measured in pixels. The second test goes through
 * PlayNotifier, whose state change should lead VoiceService to ask the server for the album's
 * cover.
 */
package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

/** Playback puts up the player notification through the voice service, its buttons a finger's size; closing it stops further updates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NoticeBarControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void showUpdateAndClear() {
        NoticeBarController bar = NoticeBarController.getInstance();
        // Album id 42 together with type 26 is what isSameRequest compares, and both must match.
        bar.showNotification(42, "http://localhost:8080/c.jpg", "Album", "Chapter 1", 3, 26);
        assertTrue(bar.isSameRequest(42, 26));
        assertFalse(bar.isSameRequest(42, 27));
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.ACTION_SHOW_NOTIFICATION, show.getAction());
        assertEquals("Album", show.getStringExtra("title"));

        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class, show).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(shown);
        // Its play and exit buttons show their pictures at a finger's size, the title beside them.
        View content = shown.contentView.apply(app, new FrameLayout(app));
        // 360 dp at xxhdpi, 3 px per dp, is 1080 px; the height is unspecified so the layout takes
        // what it needs.
        content.measure(View.MeasureSpec.makeMeasureSpec(360 * 3, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        for (int id : new int[]{R.id.btn_notification_play, R.id.btn_notification_exit}) {
            ImageView button = content.findViewById(id);
            // 24 dp is 72 px at this density; each button needs a picture and must be at least
            // that tall and that wide.
            assertTrue(button.getDrawable() != null && button.getHeight() >= 24 * 3 && button.getWidth() >= 24 * 3);
        }
        assertTrue(((TextView) content.findViewById(R.id.tex_notification_titile)).getWidth() > 0);

        bar.updateNotification(4);
        assertEquals(VoiceService.ACTION_UPDATE_NOTIFICATION, shadowOf(app).getNextStartedService().getAction());

        bar.clearNotification();
        // Clearing forgets the current request, so the same album and type no longer match.
        assertFalse(bar.isSameRequest(42, 26));
        java.util.List<String> actions = new java.util.ArrayList<>();
        // Drains every started service, since only the presence of ACTION_CLEAR_NOTIFICATION among
        // them is required.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains(VoiceService.ACTION_CLEAR_NOTIFICATION));
        // Once cleared, an update starts no service at all.
        bar.updateNotification(3);
        assertNull(shadowOf(app).getNextStartedService());
        // Destroys the service and idles the looper so its teardown finishes inside this test.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An album that starts to play puts its own cover in the notification. */
    @Test
    public void playingAlbumShowsItsCover() throws Exception {
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = 8802;
        chapter.mType = 26;
        chapter.mChapterName = "第一集";
        // State 3 for book 8802, type 26; idling the main looper lets the notifier's show intent
        // go out.
        new PlayNotifier().onPlayerStateChanged(chapter, "夜航", 3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.ACTION_SHOW_NOTIFICATION, show.getAction());

        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class, show).create().startCommand(0, 1);
        // The service fetches the cover after it starts, so the request is awaited for up to 5 s,
        // and its id must be the chapter's book id.
        StandInServer.Request cover = server.awaitRequest("/api/voice_cover", 5000);
        assertNotNull(cover);
        assertEquals("8802", cover.param("id"));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
