/*
 * Plays the part of the album player page by calling PluginRely the way that page would, against a
 * local test server answering the chapter-list, album-info and fee paths. The first test loads the
 * chapters from the network, loads the album info, and loads the chapters again from the cache. It
 * then starts VoiceService by hand and checks the token and address files written after the fee
 * answer. The second test changes the fee answer to a refusal partway through and watches the
 * player's states until it stops. Both tests use one album id and type 26, and the loadChapters
 * and await helpers poll the main looper for up to 5 s.
 */
package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The album player page (a plugin page, not here; the test sends the host the calls it
 * makes) lists an album's chapters from the server, loads the album's info, and lists the
 * chapters again from the cache; a chapter played asks for its fee, and the token and address
 * that the server gives are kept in their files for the next play.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPlayerTest {
    /**
     * The album id goes into the answers, the PluginRely calls, the fee request's "id" parameter
     * and the file paths under ting/files.
     */
    private static final int ALBUM = 8801;

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void albumPlaysItsChapterListWithItsTokensKept() throws Exception {
        // Two programs, ids 11 and 12, so the list holds two chapters in the server's order.
        server.answer("/api/voice_chapter_list", "{\"code\":0,\"body\":{\"commonHeader\":{\"headPic\":\"p\"},\"detail\":"
                + "{\"programList\":[{\"programId\":11,\"programName\":\"第一集\"},{\"programId\":12,\"programName\":\"第二集\"}]}}}");
        server.answer("/api/voice_album_info", "{\"code\":0,\"body\":{\"playInfo\":{\"commonInfo\":"
                + "{\"mVoiceAlbumId\":" + ALBUM + ",\"mAlbumName\":\"夜航\"}}}}");
        // The fee answer points the download at the test server's /audio/11.abk and gives token
        // "tk-11". The test later finds both in files.
        server.answer("/api/voice_batch_fee", "{\"mStatus\":1,\"mDownloadInfo\":{\"mDownloadUrl\":\""
                + server.base() + "/audio/11.abk\",\"mToken\":\"tk-11\",\"mType\":\"1\"}}");

        // On Wi-Fi: on a mobile network the player first asks whether to go on
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // NET_ONLY makes this first load a real request, the only request the chapter-list path
        // receives.
        List<ChapterBean> chapters = loadChapters(HttpChannel.CacheMode.NET_ONLY);
        assertEquals(2, chapters.size());
        assertEquals("第二集", chapters.get(1).mChapterName);

        AtomicReference<String> info = new AtomicReference<>();
        // Type 26 and album 8801 match the chapter list's, so the info is filed beside it.
        PluginRely.loadBookInfo(26, ALBUM, 0, new PluginRely.OnLoadBookInfoListener() {
            @Override
            public void onFinish(int type, int albumId, String data) {
                info.set(data);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        await(info);
        assertTrue(info.get().contains("夜航"));
        Thread.sleep(300); // the album info is written on its own thread
        // The info is looked for in the file that the type-26 path provider gives as this album's
        // chapter-list path.
        String infoFile = DownloadTaskMigrator.getInstance().getPathProvider(26).getChapterListPath(String.valueOf(ALBUM));
        assertTrue(String.valueOf(FILE.read(infoFile)).contains("夜航")); // kept for the next open, the first one too

        // The page asks again, the cache first: the chapter list is still there, not the album info.
        List<ChapterBean> cached = loadChapters(HttpChannel.CacheMode.CACHE_ELSE_NET);
        assertEquals(2, cached.size());
        // Only one chapter-list request in all: CACHE_ELSE_NET served the second list from the
        // cache.
        assertEquals(1, server.requests("/api/voice_chapter_list").size());

        PluginRely.setPlaylist(cached, "夜航");
        PluginRely.play(ALBUM, 11, false, 0f, 26, false);
        Intent play = null;
        // All recorded service starts are drained, and the last one with ACTION_PLAY is kept.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (VoiceService.ACTION_PLAY.equals(started.getAction())) {
                play = started;
            }
        }
        assertNotNull(play);
        // Robolectric only records started services, so the service is created here and its
        // command run with start id 1.
        Robolectric.buildService(VoiceService.class, play).create().startCommand(0, 1);
        StandInServer.Request fee = server.awaitRequest("/api/voice_batch_fee", 5000);
        assertNotNull(fee);
        // The fee request names the album in its "id" parameter.
        assertEquals(String.valueOf(ALBUM), fee.param("id"));

        // The token and the address are stored per chapter as <chapter>.token and
        // <chapter>.online2 in the album's folder.
        File token = new File(PATH.getWorkDir() + "ting/files/" + ALBUM + "/11.token");
        File address = new File(PATH.getWorkDir() + "ting/files/" + ALBUM + "/11.online2");
        // Polls every 50 ms for up to 5 s, idling the main looper until the address file appears.
        // The token file is only checked afterwards.
        for (long end = System.currentTimeMillis() + 5000; !address.isFile() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(token.isFile());
        assertTrue(Util.encrypt(FILE.read(token.getPath())).contains("tk-11"));
        // The stored content, passed through Util.encrypt, must give back the plain audio address.
        assertEquals(server.base() + "/audio/11.abk", Util.encrypt(FILE.read(address.getPath())));
    }

    /**
     * The chapter's audio doesn't open with the token kept, and asked for a new one (with the
     * fee's VIP code) the server refuses it (the user is not signed in): the player stops instead
     * of loading on.
     */
    @Test
    public void refusedTokenStopsThePlayer() throws Exception {
        server.answer("/api/voice_chapter_list", "{\"code\":0,\"body\":{\"detail\":{\"programList\":[{\"programId\":21,\"programName\":\"第一集\"}]}}}");
        server.answer("/api/voice_batch_fee", "{\"mStatus\":1,\"mDownloadInfo\":{\"mDownloadUrl\":\""
                + server.base() + "/audio/21.abk\",\"mToken\":\"tk-21\",\"mType\":\"1\",\"mVipCode\":\"v-21\"}}");
        // 4096 zero bytes served as AAC, so the audio request gets an answer but no playable
        // audio.
        server.answer("/audio/21.abk", 200, new byte[4096], "audio/aac");
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<ChapterBean> chapters = loadChapters(HttpChannel.CacheMode.NET_ONLY);
        // The list is read on the test thread while the player's callback adds to it.
        List<Integer> states = new CopyOnWriteArrayList<>();
        PlayerEventAdapter watcher = new PlayerEventAdapter() {
            @Override
            public void onPlayerStateChanged(ChapterBean bean, String bookName, int playerStateCode) {
                states.add(playerStateCode);
            }
        };
        VoicePlayer.getInstance().addListener(watcher);
        try {
            PluginRely.setPlaylist(chapters, "夜航");
            // The quick-tap guard is static, so an earlier play in this JVM could otherwise
            // swallow this one.
            Util.resetLastClickTime();
            PluginRely.play(ALBUM, 21, false, 0f, 26, false);
            Intent play = null;
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (VoiceService.ACTION_PLAY.equals(started.getAction())) {
                    play = started;
                }
            }
            Robolectric.buildService(VoiceService.class, play).create().startCommand(0, 1);
            File address = new File(PATH.getWorkDir() + "ting/files/" + ALBUM + "/21.online2");
            for (long end = System.currentTimeMillis() + 5000; !address.isFile() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Once the address file exists, the first fee answer has been handled and the
            // chapter's audio has been tried.
            assertTrue(address.isFile());

            // From now on, every fee request gets code 50000, a refusal.
            server.answer("/api/voice_batch_fee", "{\"code\":50000,\"msg\":\"请先登录\"}");
            for (long end = System.currentTimeMillis() + 5000; !states.contains(0) && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The second fee request, index 1, asks for a token only and carries the first
            // answer's VIP code.
            assertEquals("1", server.requests("/api/voice_batch_fee").get(1).param("onlyToken"));
            assertEquals("v-21", server.requests("/api/voice_batch_fee").get(1).param("vipCode")); // the fee's VIP code, kept
            // The last state recorded must be 0, so the player ends stopped rather than loading
            // again.
            assertEquals(Integer.valueOf(0), states.get(states.size() - 1));
        } finally {
            // VoicePlayer is a single shared instance, so the listener is removed even when an
            // assertion fails.
            VoicePlayer.getInstance().removeListener(watcher);
        }
    }

    /** The chapter list, as the player page asks for it (all chapters) and gets it back. */
    private static List<ChapterBean> loadChapters(HttpChannel.CacheMode mode) throws Exception {
        AtomicReference<List<ChapterBean>> list = new AtomicReference<>();
        // Album 8801 of type 26, with -1 asking for all chapters; the mode is passed as its
        // request type.
        PluginRely.loadChapterList(26, ALBUM, -1, 0, new PluginRely.OnChapterLoadListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinish(int albumId, int type, String data, List chapters) {
                list.set(chapters);
            }

            @Override
            public void onError(Exception e) {
            }
        }, mode.getRequstType());
        await(list);
        return list.get();
    }

    /**
     * Polls every 50 ms for up to 5 s, idling the main looper so posted callbacks can fill the
     * reference. It fails if the reference is still null.
     */
    private static void await(AtomicReference<?> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; value.get() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(value.get());
    }
}
