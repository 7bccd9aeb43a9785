/*
 * Builds a minimal CHM file byte by byte in writeChm and checks ChmFile against it. The checks
 * cover opening the file, the title and encoding, folder creation, extracting the table of
 * contents and parsing it with ChmTocParser, and reading pages from both the uncompressed section
 * 0 and the LZX section 1. Section 1 holds a single LZX uncompressed block, so the expected page
 * bytes are slices of the plain stream that stream returns. The last test feeds junk, bad control
 * data and a bad reset table, and shows each is refused.
 */
package chm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A CHM book is opened, its table of contents read and its pages written out. */
public class ChmFileTest {

    private static final Charset GBK = Charset.forName("GBK");
    private static final int FRAME = 256;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two LZX frames of 256 bytes: the .hhc at 0, a.htm at 230..290 (over both), b.htm at 300..330. */
    private static byte[] stream(byte[] hhc) {
        // Bytes that no page sets stay '.'.
        byte[] s = new byte[2 * FRAME];
        Arrays.fill(s, (byte) '.');
        System.arraycopy(hhc, 0, s, 0, hhc.length);
        // Each page gets its own letter run, so a slice read from the wrong offset or frame fails
        // the comparison. a.htm crosses the frame boundary at 256.
        for (int i = 230; i < 290; i++) s[i] = (byte) ('a' + i % 26);
        for (int i = 300; i < 330; i++) s[i] = (byte) ('A' + i % 26);
        return s;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes one directory entry: a one-byte name length, the name, the section number, then
     * offset and length. The two numbers use 7 bits per byte, and a set high bit means another
     * byte follows. A value of 128 or more takes two bytes; for example, 300 becomes 0x82 then
     * 0x2C.
     */
    private static void entry(ByteBuffer b, String name, int section, int offset, int length) {
        byte[] n = name.getBytes();
        b.put((byte) n.length).put(n).put((byte) section);
        for (int v : new int[] {offset, length}) {
            if (v >= 128) b.put((byte) (0x80 | v >> 7));
            b.put((byte) (v & 0x7f));
        }
    }

    /** A CHM book at chm whose contents are the .hhc given (as the CHM reader's test also uses it). */
    public static File writeChm(File chm, byte[] hhc, int languageId) throws Exception {
        return writeChm(chm, hhc, languageId, false);
    }

    /** As above; with hhcPlain the .hhc is stored uncompressed (section 0), after the other parts. */
    static File writeChm(File chm, byte[] hhc, int languageId, boolean hhcPlain) throws Exception {
        byte[] raw = stream(hhc);
        // LZX: E8 bit 0, block type 3 (uncompressed), length 512, aligned; R0..R2 = 1; frame 1 goes on raw.
        ByteBuffer content = le(16 + raw.length);
        content.put(new byte[] {0x00, 0x30, 0x00, 0x20}).putInt(1).putInt(1).putInt(1).put(raw);
        ByteBuffer reset = le(56);
        // The longs follow from the content built above: 512 is the raw stream's length, 528 the
        // content's length (16 header bytes plus 512), and FRAME the frame size. 0 and 16 + FRAME
        // are where frames 0 and 1 start in the content, since frame 1's bytes come after the
        // header and frame 0.
        reset.putInt(2).putInt(2).putInt(8).putInt(40).putLong(512).putLong(528).putLong(FRAME).putLong(0).putLong(16 + FRAME);
        ByteBuffer control = le(28);
        control.putInt(6).put("LZXC".getBytes()).putInt(2).putInt(2).putInt(2).putInt(1).putInt(0);
        // The title is NUL-ended and GBK-encoded; the tests pass language id 2052 and expect the
        // encoding gbk.
        byte[] title = "书名\0".getBytes(GBK);
        ByteBuffer system = le(8 + 4 + title.length);
        // The title bytes go last, after their length, and getTitle is expected to return them as
        // 书名.
        system.putShort((short) 3).putShort((short) 4).putInt(0).putShort((short) 2).putShort((short) title.length).put(title);
        byte[] plain = "plain".getBytes();

        // The parts are written after the header and directory in this order. at[i] is each part's
        // offset within that data area, summed from the lengths before it. For example, the title
        // is 5 GBK bytes, so #SYSTEM is 17 and at runs 0, 17, 73, 101, 629, 634.
        byte[][] data = {system.array(), reset.array(), control.array(), content.array(), plain, hhc};
        int[] at = new int[data.length];
        for (int i = 1; i < data.length; i++) at[i] = at[i - 1] + data[i - 1].length;

        ByteBuffer entries = le(1024);
        entry(entries, "/#SYSTEM", 0, at[0], data[0].length);
        entry(entries, ChmFile.RESET_TABLE_PATH, 0, at[1], data[1].length);
        entry(entries, ChmFile.CONTROL_DATA_PATH, 0, at[2], data[2].length);
        entry(entries, ChmFile.CONTENT_PATH, 0, at[3], data[3].length);
        entry(entries, "/s.txt", 0, at[4], data[4].length);
        // stream copies the .hhc to the start of the raw stream, so in section 1 it sits at offset
        // 0. With hhcPlain it is read from section 0 at at[5] instead.
        entry(entries, "/toc.hhc", hhcPlain ? 0 : 1, hhcPlain ? at[5] : 0, hhc.length);
        entry(entries, "/a.htm", 1, 230, 60);
        entry(entries, "/b.htm", 1, 300, 30);
        // Names ending in / are folders. The load test expects img to be made under the cache, and
        // ../escaped never to be made outside it.
        entry(entries, "/img/", 0, 0, 0);
        entry(entries, "/../escaped/", 0, 0, 0);
        int used = entries.position();

        int block = 1024;
        // Layout: a 96-byte ITSF header, an 84-byte ITSP header at 96, and one 1024-byte PMGL
        // chunk at 180. The parts' data area starts at 96 + 84 + 1024 = 1204.
        ByteBuffer f = le(96 + 84 + block);
        f.put("ITSF".getBytes()).putInt(3).putInt(96).putInt(1).putInt(0).putInt(languageId);
        // The longs at 72, 80 and 88 hold the directory's start (96), its length (84 + 1024) and
        // the data area's start (1204).
        f.putLong(72, 96).putLong(80, 84 + block).putLong(88, 96 + 84 + block);
        f.position(96);
        f.put("ITSP".getBytes()).putInt(1).putInt(84).putInt(0).putInt(block);
        f.putInt(96 + 44, 1);
        f.position(180);
        // The int after PMGL is the chunk's free space, 1024 - 20 - used; 20 is the signature plus
        // the four ints of the chunk header.
        f.put("PMGL".getBytes()).putInt(block - 20 - used).putInt(0).putInt(-1).putInt(-1);
        f.put(entries.array(), 0, used);

        try (FileOutputStream out = new FileOutputStream(chm)) {
            out.write(f.array());
            for (byte[] d : data) out.write(d);
        }
        return chm;
    }

    /**
     * Looks up path and copies that entry's bytes into memory, failing the test if writeEntryData
     * returns false.
     */
    private static byte[] write(ChmFile chm, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(chm.writeEntryData(out, chm.findEntry(path)));
        return out.toByteArray();
    }

    @Test
    public void opensBookReadsContentsAndPages() throws Exception {
        String hhc = "<UL><LI><OBJECT><param name=\"Name\" value=\"第一章\"><param name=\"Local\" value=\"a.htm\">"
                + "</OBJECT><UL><LI><OBJECT><param name=\"Name\" value=\"Two\"><param name=\"Local\" value=\"b.htm\">"
                + "</OBJECT></UL></UL>";
        byte[] raw = stream(hhc.getBytes(GBK));
        ChmFile chm = new ChmFile();
        chm.init(writeChm(tmp.newFile("book.chm"), hhc.getBytes(GBK), 2052).getPath(), tmp.getRoot().getPath());
        assertTrue(chm.load(true));
        // folders are made in the book's cache, and none outside it
        assertTrue(new File(chm.getCacheDir(), "img").isDirectory());
        assertFalse(new File(tmp.getRoot(), "escaped").exists());
        assertEquals("gbk", chm.getEncoding());
        assertEquals("书名", chm.getTitle());
        assertEquals("/toc.hhc", chm.getHomePage().path);

        // the one-line .hhc comes out with a tag a line, and its two levels become chapters
        String toc = new File(tmp.getRoot(), "toc.hhc").getPath();
        assertTrue(chm.extractHomePage(toc));
        ArrayList<ChapterItem> chapters = new ChmTocParser().parseToc(toc, chm.getEncoding());
        assertEquals(2, chapters.size());
        ChmListItem one = (ChmListItem) chapters.get(0), two = (ChmListItem) chapters.get(1);
        assertEquals("第一章", one.mName);
        assertEquals("a.htm", one.getPath());
        assertTrue(one.isDirectory());
        assertEquals(0, one.mLevel);
        assertEquals("Two", two.mName);
        assertEquals("b.htm", two.getPath());
        assertEquals(1, two.mLevel);

        // a page over two frames, one inside the frame just decoded, an uncompressed one, and back to frame 0
        assertArrayEquals(Arrays.copyOfRange(raw, 230, 290), write(chm, "/A.HTM"));
        assertArrayEquals(Arrays.copyOfRange(raw, 300, 330), write(chm, "/b.htm"));
        assertArrayEquals("plain".getBytes(), write(chm, "/s.txt"));
        assertArrayEquals(Arrays.copyOfRange(raw, 230, 290), write(chm, "/a.htm"));
        assertNull(chm.findEntry("/c.htm"));

        // without a .hhc the chapter list is the book's pages
        ArrayList<ChapterItem> pages = new ArrayList<>();
        // Of the ten entries only two are counted, with a.htm first.
        assertEquals(2, chm.listTopLevel(pages));
        assertEquals("a.htm", pages.get(0).mName);
    }

    @Test
    public void uncompressedContentsComeOutWhole() throws Exception {
        String hhc = "<UL>\r\n<LI><OBJECT>\r\n<param name=\"Name\" value=\"One\">\r\n<param name=\"Local\" value=\"a.htm\">\r\n"
                + "</OBJECT>\r\n</UL>\r\n";
        ChmFile chm = new ChmFile();
        // With hhcPlain the .hhc, here with CRLF lines, is stored uncompressed in section 0, and
        // extraction copies it straight from the data area.
        chm.init(writeChm(tmp.newFile("plain.chm"), hhc.getBytes(GBK), 2052, true).getPath(), tmp.getRoot().getPath());
        assertTrue(chm.load(false));
        String toc = new File(tmp.getRoot(), "plain.hhc").getPath();
        assertTrue(chm.extractHomePage(toc));
        ArrayList<ChapterItem> chapters = new ChmTocParser().parseToc(toc, chm.getEncoding());
        assertEquals(1, chapters.size());
        assertEquals("One", chapters.get(0).mName);
    }

    @Test
    public void refusesWhatIsNoChmOrHasBadParts() throws Exception {
        File junk = tmp.newFile("junk.chm");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[200]);
        }
        ChmFile chm = new ChmFile();
        chm.init(junk.getPath(), tmp.getRoot().getPath());
        // 200 zero bytes lack the ITSF signature, so load fails and the file is not left open.
        assertFalse(chm.load(false));
        assertFalse(chm.isOpen());

        ByteBuffer control = le(28);
        // Five fields are set and the rest stays zero. The int after the first 2 is 0 where
        // writeChm writes 2, and parseHeader refuses it.
        control.putInt(6).put("LZXC".getBytes()).putInt(2).putInt(0).putInt(2).putInt(1);
        assertFalse(new LzxcControl().parseHeader(control.array()));
        // Byte 4 is the first letter of LZXC, so the signature no longer matches.
        control.put(4, (byte) 'X');
        assertFalse(new LzxcControl().parseHeader(control.array()));

        ByteBuffer reset = le(48);
        // A reset table whose first int is 1, where writeChm writes 2, with everything else zero,
        // is refused.
        reset.putInt(1);
        assertFalse(new LzxcResetTable().parseResetTable(reset.array()));
    }
}
