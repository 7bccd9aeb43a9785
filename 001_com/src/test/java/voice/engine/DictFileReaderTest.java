/*
 * Builds a tiny voice file with a two-level letter index and checks what DictFileReader.queryWord
 * returns for found words, missing words and bad input.
 */
package voice.engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A looked-up word's sound is found in the voice file through its index by letters. */
@RunWith(RobolectricTestRunner.class)
public class DictFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void word(ByteBuffer b, String w, int length, int offset) {
        for (char c : w.toCharArray()) b.putChar(c);
        // Each entry is the word in 2-byte chars, then a 2-byte zero, then its sound's length and
        // byte offset, which makes 16 bytes for a three-letter word.
        b.putChar('\0').putInt(length).putInt(offset);
    }

    /** Index by first letter (all up to 'z'), then by second letter (up to 'm', up to 'z'), then the words. */
    private File voices() throws Exception {
        // Exactly 103 bytes: 8 of header, 12 and 24 of index, 3 words of 16, and 11 of sound, so
        // b.array() is the whole file.
        ByteBuffer b = ByteBuffer.allocate(103).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(1);
        b.putInt('z').putInt(2).putInt(20);
        // Each entry reads as letter bound, count and offset: 'm' covers bat and cat at 44, and
        // 'z' covers cow at 76.
        b.putInt('m').putInt(2).putInt(44).putInt('z').putInt(1).putInt(76);
        word(b, "bat", 4, 92);
        word(b, "cat", 4, 96);
        word(b, "cow", 3, 100);
        b.put("purrmeowmoo".getBytes());
        File f = tmp.newFile("voice.dat");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @Test
    public void wordSoundIsFoundOrNot() throws Exception {
        String path = voices().getPath();
        DictFileReader reader = new DictFileReader();
        byte[] buffer = new byte[20000];

        assertEquals(4, reader.queryWord(path, "cat", buffer, buffer.length, 2));
        assertEquals("meow", new String(buffer, 0, 4));
        assertEquals(3, reader.queryWord(path, "cow", buffer, buffer.length, 2));
        assertEquals("moo", new String(buffer, 0, 3));

        // 'car' reaches the 'm' section but matches no word there, which gives 0.
        assertEquals(0, reader.queryWord(path, "car", buffer, buffer.length, 2));
        assertEquals(-1, reader.queryWord(path, "cat", null, 0, 2));
        assertEquals(0, reader.queryWord(path, null, buffer, buffer.length, 2));
        assertEquals(0, reader.queryWord(path + ".none", "cat", buffer, buffer.length, 2));
    }
}
