/*
 * Takes a temp file through write, exists and length checks, then a move into a books subfolder,
 * and reads the text back at the new place. The length 11 is the byte count of "chapter one". The
 * last checks show that fileExists is false for a directory and that moveFile refuses an empty
 * source path.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stream download's temp file: its length gives the resume offset, then it moves to the book's path. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void tempFileResumesThenMovesToItsPlace() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String temp = new File(dir, "book.txt.tmp").getPath();
        String done = new File(dir, "books/book.txt").getPath();

        assertTrue(FileUtils.writeBytes("chapter one".getBytes(), temp));
        assertTrue(FileUtils.fileExists(temp));
        assertEquals(11, FileUtils.fileLength(temp));

        assertTrue(FileUtils.moveFile(temp, done));
        assertFalse(FileUtils.fileExists(temp));
        assertEquals("chapter one", FileUtils.readTextFromPath(done));
        assertFalse(FileUtils.fileExists(dir.getPath()));
        assertFalse(FileUtils.moveFile("", done));
    }
}
