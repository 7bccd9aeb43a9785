package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vellelor.xincao.likan.R;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J50: a handwritten notebook opens, as the shelf opens it, and shows its pages. */
@RunWith(RobolectricTestRunner.class)
public class NotebookReaderTest {

    @Test
    public void notebookOpensOnItsPages() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note");
        dir.mkdirs();
        write(new File(dir, "p1.json"), "{\"wid\":300,\"hei\":400}");
        write(new File(dir, "p2.json"), "{\"wid\":300,\"hei\":400}");
        File note = new File(dir, "note.hwn");
        write(note, "{\"version\":1,\"id\":\"n1\",\"author\":\"me\",\"creTime\":1,\"lmTime\":1,"
                + "\"creator\":\"pen\",\"page\":[\"p1.json\",\"p2.json\"]}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBookBrowserNotebook.class)
                .putExtra(ActivityBookBrowserNotebook.EXTRA_FILE_PATH, note.getPath());
        ActivityBookBrowserNotebook reader = Robolectric.buildActivity(ActivityBookBrowserNotebook.class, intent).setup().get();
        RecyclerView pages = reader.findViewById(R.id.notebook_content);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && (pages.getAdapter() == null || pages.getAdapter().getItemCount() == 0); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertFalse(reader.isFinishing());
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pages.getVisibility());
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
