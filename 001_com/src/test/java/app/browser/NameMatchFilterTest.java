/*
 * Builds a folder of files and one directory, then lists it through the book filters and compares
 * the sorted names.
 */
package app.browser;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Importing from the phone lists the books of the known types, and finds a book by its name. */
public class NameMatchFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] list(ExtensionFilter filter) {
        String[] names = tmp.getRoot().list(filter);
        // File.list has no set order; sorted, ".txt" comes before "B.EPUB" before "a.b.txt", since
        // '.' < 'B' < 'a'.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void booksAreChosenByTypeAndName() throws Exception {
        for (String name : new String[] {"a.b.txt", "B.EPUB", "song.mp3", "README", "book.txt.bak", ".txt"}) {
            tmp.newFile(name);
        }
        tmp.newFolder("dir.txt");

        // The extension match ignores case and uses only the last extension, so book.txt.bak is
        // out and ".txt" counts; dir.txt appears only when the second argument is true.
        assertArrayEquals(new String[] {".txt", "B.EPUB", "a.b.txt"}, list(new ExtensionFilter(ExtensionFilter.bookTypes, false)));
        assertArrayEquals(new String[] {".txt", "B.EPUB", "a.b.txt", "dir.txt"}, list(new ExtensionFilter(ExtensionFilter.bookTypes, true)));

        // by the name before the extension, or by a part of the name
        assertArrayEquals(new String[] {"a.b.txt"}, list(new NameMatchFilter(false, "a.b", ExtensionFilter.bookTypes, false)));
        assertArrayEquals(new String[0], list(new NameMatchFilter(false, "a", ExtensionFilter.bookTypes, false)));
        // In contains mode the whole file name is searched: "a.b" holds no "txt", so a.b.txt
        // matches through its extension.
        assertArrayEquals(new String[] {".txt", "a.b.txt"}, list(new NameMatchFilter(true, "txt", ExtensionFilter.bookTypes, false)));
    }
}
