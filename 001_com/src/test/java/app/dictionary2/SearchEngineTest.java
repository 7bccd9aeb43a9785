/*
 * Builds small dictionary zips on the fly and checks lookup, a large dictionary, and the handling
 * of broken files. Each zip holds the same three words and their meanings; padding pushes the
 * words far into the entries, so the big test only passes when the whole entry is read.
 */
package app.dictionary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dict.update.LookupResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A selected word is looked up in the offline dictionaries (zip files). */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The words apple, book and cat, after as many words "a" as padding. */
    private File zip(String name, boolean withKeyOffsets, int padding) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Padding 2 gives "a,a,apple,book,cat": each zero char of the empty array is replaced by
        // "a,".
        String words = new String(new char[padding]).replace("\0", "a,") + "apple,book,cat";
        byte[] offsets = new byte[2 * padding + 6]; // the padding's, then bytes of two-byte chars: 0, 9, 16
        // Each offset is two bytes, low byte first: "red fruit" is 9 chars or 18 bytes, and "to
        // read" adds 7 chars, so meow begins at 32.
        offsets[2 * padding + 2] = 18;
        offsets[2 * padding + 4] = 32;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.setLevel(Deflater.NO_COMPRESSION); // a big entry stays big in the zip
            // keys.idx is left out when withKeyOffsets is false; that zip is the broken one the
            // last test expects to be dropped.
            Object[][] entries = {
                {"info", new byte[] {0, 0}},
                {"keys", words.getBytes("UTF-16")},
                {"keys.idx", withKeyOffsets ? new byte[12] : null},
                {"full.words", words.getBytes("UTF-16")},
                {"full.idx", offsets},
                {"full.dat", "red fruitto readmeow".getBytes("UTF-16")},
            };
            for (Object[] e : entries) {
                if (e[1] == null) continue;
                out.putNextEntry(new ZipEntry((String) e[0]));
                out.write((byte[]) e[1]);
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void wordIsFoundInItsDictionary() throws Exception {
        SearchEngine engine = new SearchEngine(null);
        Dictionary en = engine.addDictionary(zip("en.zip", true, 0).getPath(), false);
        assertTrue(en.isLoaded());
        assertEquals("en", en.getName());

        // Lookups ignore case; with level -1 the words are found, while level 1 finds nothing.
        LookupResult book = engine.getSimpleWordLine("Book", -1);
        assertEquals(1, book.size());
        assertEquals("to read", book.getContent(0));
        assertEquals(en, book.getDictionary(0));
        assertEquals("red fruit", engine.getSimpleWordLine("APPLE", -1).getContent(0));
        assertEquals("meow", engine.getSimpleWordLine("cat", -1).getContent(0));
        // a word that is not there, one of another script, and the wrong level find nothing
        assertEquals(0, engine.getSimpleWordLine("bool", -1).size());
        assertEquals(0, engine.getSimpleWordLine("书", -1).size());
        assertEquals(0, engine.getSimpleWordLine("book", 1).size());
    }

    @Test
    public void bigDictionaryIsReadWhole() throws Exception {
        SearchEngine engine = new SearchEngine(null);
        // Padding 20000 puts about 80000 bytes of words before apple in each word list.
        engine.addDictionary(zip("big.zip", true, 20000).getPath(), false);
        LookupResult cat = engine.getSimpleWordLine("cat", -1);
        assertEquals(1, cat.size());
        assertEquals("meow", cat.getContent(0));
    }

    @Test
    public void brokenDictionaryIsDropped() throws Exception {
        File noIndex = zip("bad.zip", false, 0);
        assertFalse(new SearchEngine(null).addDictionary(noIndex.getPath(), false).isLoaded());
        // A dictionary that fails to load is also deleted from disk.
        assertFalse(noIndex.exists());

        File notZip = tmp.newFile("junk.zip");
        // An empty file named .zip gets the same treatment.
        assertFalse(new SearchEngine(null).addDictionary(notZip.getPath(), false).isLoaded());
        assertFalse(notZip.exists());
    }
}
