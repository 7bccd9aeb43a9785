/*
 * Parses a dictionary index XML file into its remote version and a list of DictGroup entries, each
 * holding titled items with download URLs; truncated XML yields null instead of a partial list.
 */
package dict.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The dictionary index lists the dictionaries to fetch in groups; one cut short gives no list (so the old one stays). */
public class UpdateXmlParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes UTF-8 so the Chinese group title reaches the parser intact.
     */
    private File file(String text) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void brokenIndexGivesNothing() throws Exception {
        UpdateXmlParser parser = new UpdateXmlParser();
        // The document stops inside an open gitem, and the parse must give null rather than the
        // groups read so far.
        assertNull(parser.parseFile(file("<dict><version>x</version><gitem>")));
    }

    @Test
    public void indexGivesItsVersionAndGroups() throws Exception {
        UpdateXmlParser parser = new UpdateXmlParser();
        List groups = parser.parseFile(file("<dict><version>3</version><gitem><title>英汉</title>"
                + "<item><title>Basic</title><url>http://h/basic.zip</url></item></gitem></dict>"));
        // The version text "3" is read as the number 3, and the single gitem becomes one group
        // holding one item.
        assertEquals(3, parser.getRemoteVersion());
        assertEquals(1, groups.size());
        DictGroup group = (DictGroup) groups.get(0);
        assertEquals("英汉", group.getTitle());
        assertEquals(1, group.getItemCount());
        assertEquals("http://h/basic.zip", group.getItem(0).getUrl());
    }
}
