package com.torbedor.iReader.handwrite.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A handwritten notebook page keeps its pictures and the stored resources to delete. */
@RunWith(RobolectricTestRunner.class)
public class NotePageTest {

    private static NotePage.PicInfo pic(long id, String md5, String resName) {
        NotePage.PicInfo p = new NotePage.PicInfo();
        p.id = id;
        p.md5 = md5;
        p.resName = resName;
        return p;
    }

    @Test
    public void editingQueuesOnlyResourcesNoLongerUsed() {
        NotePage page = new NotePage();
        NotePage.PicInfo a = pic(1, "m1", "r1");
        page.addPic(a);
        page.addPic(pic(2, "m2", null));

        // the same picture with new content replaces it, and its old resource is queued
        NotePage.PicInfo a2 = pic(1, "m3", "r3");
        page.addPic(a2);
        assertEquals(2, page.getPics().size());
        assertSame(a2, page.getPics().get(1));
        assertEquals(Arrays.asList(a), page.getDeletedPicRes());

        // a queued resource that comes back is kept
        page.addPic(pic(5, "m1", "r1"));
        assertTrue(page.getDeletedPicRes().isEmpty());

        // new content of the same md5 keeps the old resource; other content queues it
        page.setContent(pic(9, "c1", "rc1"));
        page.setContent(pic(9, "c1", "rc1"));
        assertTrue(page.getDeletedPicRes().isEmpty());
        page.setContent(pic(9, "c2", "rc2"));
        assertEquals("rc1", page.getDeletedPicRes().get(0).resName);

        // clearing queues the content and every stored picture, not the one without a resource
        page.setHasChanged(false);
        page.clearContent();
        assertNull(page.getContent());
        assertNull(page.getPics());
        assertEquals(4, page.getDeletedPicRes().size());
        assertTrue(page.isHasChanged());
    }

    @Test
    public void clearingRemovesContentNotYetSaved() {
        NotePage page = new NotePage();
        page.setContent(pic(9, "c1", null));
        page.clearContent();
        assertNull(page.getContent());
    }

    @Test
    public void pictureTurnsWithThePage() {
        NotePage.PicInfo p = pic(1, "m", null);
        p.left = 10;
        p.top = 20;
        p.right = 30;
        p.bottom = 60;
        p.coordOri = 1;
        NotePage.convertCoord(100, 200, p, 0);
        assertEquals(Arrays.asList(40, 10, 80, 30), Arrays.asList(p.left, p.top, p.right, p.bottom));
        assertEquals(0, p.coordOri);
        // round the three orientations and back
        NotePage.convertCoord(100, 200, p, 2);
        NotePage.convertCoord(100, 200, p, 1);
        NotePage.convertCoord(100, 200, p, 0);
        assertEquals(Arrays.asList(40, 10, 80, 30), Arrays.asList(p.left, p.top, p.right, p.bottom));

        NotePage.PicInfo withBitmap = pic(2, "n", null);
        withBitmap.bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        assertEquals(32, NotePage.byteCountOf(Arrays.asList(p, withBitmap)));
        assertEquals(0, NotePage.byteCountOf(null));
    }
}
