/*
 * Builds a minimal TrueType file by hand and reads its family name through FontNameReader. The
 * file has the 12-byte sfnt header, a two-entry table directory, a maxp table, and a name table
 * holding two family names. The test expects the 楷体 record back and expects getFontIndex to give
 * the 7 written in maxp. It also checks a missing file, a still-downloading file and an empty
 * file.
 */
package com.torbedor.iReader.read.Font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A downloaded font is listed under its family name, the simplified Chinese one first. */
@RunWith(RobolectricTestRunner.class)
public class FontNameReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The directory offsets follow from the sizes. A 12-byte header plus two 16-byte entries puts
     * maxp at 44, and maxp is 6 bytes, so name starts at 50. The name strings start 30 bytes in, a
     * 6-byte header plus two 12-byte records. Its length of 40 is those 30 plus 6 bytes of "Kai"
     * and 4 bytes of "楷体" in UTF-16BE.
     */
    private File font(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(0x00010000);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBytes("maxp");
        out.writeInt(0);
        out.writeInt(44);
        out.writeInt(6);
        out.writeBytes("name");
        out.writeInt(0);
        out.writeInt(50);
        out.writeInt(40);
        out.writeInt(0x00005000);                            // maxp: version, glyph count
        out.writeShort(7);
        out.writeShort(0);                                   // name: format, count, strings at
        out.writeShort(2);
        out.writeShort(30);
        // Each record is platform, encoding, language, name ID, length and offset into the
        // strings: the first points at "Kai" (6 bytes at 0), the second, language 2052, at "楷体" (4
        // bytes at 6).
        int[][] records = {{3, 1, 1033, 1, 6, 0}, {3, 1, 2052, 1, 4, 6}};
        for (int[] r : records) {
            for (int v : r) {
                out.writeShort(v);
            }
        }
        out.write("Kai".getBytes("UTF-16BE"));
        out.write("楷体".getBytes("UTF-16BE"));
        out.close();
        return file;
    }

    @Test
    public void familyNameIsRead() throws Exception {
        FontNameReader reader = new FontNameReader();
        assertEquals("楷体", reader.readFontName(font("kai.ttf").getPath()));
        assertEquals(7, reader.getFontIndex());
        // No file exists at this path, yet the name is expected back as the file name without its
        // extension.
        assertEquals("Fangsong", reader.readFontName(folder.getRoot() + "/Fangsong.otf"));
        assertNull(reader.readFontName(font("kai.ttf.tmp").getPath()));   // still downloading
        // newFile leaves the file empty, so there is no header to read and null is expected.
        assertNull(reader.readFontName(folder.newFile("broken.ttf").getPath()));
    }
}
