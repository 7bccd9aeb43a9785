/*
 * Tests FileCacheTrimmer over a temporary folder whose files get set modification times, so their
 * age order is fixed whatever order they were made in.
 */
package com.torbedor.iReader.voice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The audio cache drops its oldest chapters once it holds enough of them. */
public class FileCacheTrimmerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File cached(String name, long modified) throws Exception {
        File f = tmp.newFile(name);
        assertTrue(f.setLastModified(modified));
        return f;
    }

    private String[] left() {
        String[] names = tmp.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void oldestChaptersGoOnlyWhenTheCacheIsFull() throws Exception {
        cached("c.a", 3_000_000L);
        cached("a.a", 1_000_000L);
        cached("other.txt", 0L);
        // Suffix .a, a limit of 3 and 2 to drop: nothing is removed while fewer than 3 .a files
        // exist, and other.txt is never counted though it is oldest.
        FileCacheTrimmer trimmer = new FileCacheTrimmer(tmp.getRoot(), ".a", 3, 2);
        trimmer.trim();
        assertEquals(3, left().length); // two chapters are fewer than three: all stay

        cached("b.a", 2_000_000L);
        trimmer.trim();
        // Three .a files reach the limit, so the two oldest, a.a and then b.a, go and c.a stays.
        assertEquals(Arrays.asList("c.a", "other.txt"), Arrays.asList(left()));

        // A directory that doesn't exist must trim without throwing.
        new FileCacheTrimmer(new File(tmp.getRoot(), "none"), ".a", 1, 1).trim();
    }

    @Test(expected = IllegalArgumentException.class)
    public void cannotDropMoreThanItCounts() {
        // Dropping 3 when the limit is 2 is refused in the constructor.
        new FileCacheTrimmer(tmp.getRoot(), ".a", 2, 3);
    }
}
