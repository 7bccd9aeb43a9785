package dict.update;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J35: a dictionary index that is cut short gives no list (so the old one stays). */
public class UpdateXmlParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        assertNull(parser.parseFile(file("<dict><version>x</version><gitem>")));
    }
}
