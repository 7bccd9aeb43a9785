package app.dictionary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dict.update.LookupResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J35: a selected word is looked up in the offline dictionaries (zip files). */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String name, boolean withKeyOffsets) throws Exception {
        File f = new File(tmp.getRoot(), name);
        String words = "apple,book,cat";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            Object[][] entries = {
                {"info", new byte[] {0, 0}},
                {"keys", words.getBytes("UTF-16")},
                {"keys.idx", withKeyOffsets ? new byte[12] : null},
                {"full.words", words.getBytes("UTF-16")},
                {"full.idx", new byte[] {0, 0, 18, 0, 32, 0}}, // bytes of two-byte chars: 0, 9, 16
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
        Dictionary en = engine.addDictionary(zip("en.zip", true).getPath(), false);
        assertTrue(en.isLoaded());
        assertEquals("en", en.getName());

        LookupResult book = engine.getSimpleWordLine("Book", -1);
        assertEquals(1, book.size());
        assertEquals("to read", book.getContent(0));
        assertEquals(en, book.getDictionary(0));
        assertEquals("red fruit", engine.getSimpleWordLine("APPLE", -1).getContent(0));
        // a word that is not there, one of another script, and the wrong level find nothing
        assertEquals(0, engine.getSimpleWordLine("bool", -1).size());
        assertEquals(0, engine.getSimpleWordLine("书", -1).size());
        assertEquals(0, engine.getSimpleWordLine("book", 1).size());
    }

    @Test
    public void brokenDictionaryIsDropped() throws Exception {
        File noIndex = zip("bad.zip", false);
        assertFalse(new SearchEngine(null).addDictionary(noIndex.getPath(), false).isLoaded());
        assertFalse(noIndex.exists());

        File notZip = tmp.newFile("junk.zip");
        assertFalse(new SearchEngine(null).addDictionary(notZip.getPath(), false).isLoaded());
        assertFalse(notZip.exists());
    }
}
