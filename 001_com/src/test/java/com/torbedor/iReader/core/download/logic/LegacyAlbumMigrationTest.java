/*
 * Writes the old on-disk layout for album 55: two chapter files, a temp JSON holding the book
 * header, and the chapter list as a bare JSON array. It then starts the app through Launcher and
 * waits for the start-up work to write the media file. The checks read that file as
 * body.detail.programList and expect both chapters in order. With mFreeChapterNum 1, the first
 * chapter is marked free and the second is not.
 */
package com.torbedor.iReader.core.download.logic;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.Launcher;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An audio book downloaded by the old version (its saved chapter list a JSON list) is
 * taken into the download manager's chapter list, its free chapters kept free, when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyAlbumMigrationTest {

    @Test
    public void oldChapterListIsMigrated() throws Exception {
        // Every path written and read below comes from this one provider, so the seeded files and
        // the checked file share a single layout.
        DownloadPathProvider paths = DownloadTaskMigrator.getInstance().getPathProvider(26);
        write(paths.getChapterFilePath("55", 1), "abk1");
        write(paths.getChapterFilePath("55", 2), "abk2");
        write(paths.getTempDirByType(55), "{\"mBookId\":55,\"mBookName\":\"三国演义\",\"mChapterCount\":2,\"mFreeChapterNum\":1}");
        write(paths.getChapterListPathByType(55), "[{\"mChapterId\":1,\"mChapterName\":\"第一回\",\"mSize\":4,\"mDuration\":60},"
                + "{\"mChapterId\":2,\"mChapterName\":\"第二回\",\"mSize\":4,\"mDuration\":75}]");

        // the app starts as the launcher starts it; its start-up work takes the old downloads in
        Launcher.grantManifestPermissions();
        Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // Polls up to 250 times at 20 ms, about five seconds, because the media file appears only
        // after the start-up work has run; the loop stops as soon as the file exists.
        for (int i = 0; i < 250 && !FILE.isExist(paths.getMediaPath("55")); i++) {
            Thread.sleep(20);
        }

        JSONArray chapters = new JSONObject(FILE.read(paths.getMediaPath("55"))).getJSONObject("body")
                .getJSONObject("detail").getJSONArray("programList");
        assertEquals(2, chapters.length());
        assertEquals("第二回", chapters.getJSONObject(1).getString("programName"));
        assertEquals(1, chapters.getJSONObject(0).getInt("isFree"));
        assertEquals(0, chapters.getJSONObject(1).getInt("isFree"));
    }

    private static void write(String path, String text) {
        FILE.createDirWithFile(path);
        FILE.writeFile(text.getBytes(StandardCharsets.UTF_8), path);
    }
}
