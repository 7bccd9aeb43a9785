/*
 * Reads a short request through InputStreamCharReader and checks that each read returns one raw
 * byte as a value from 0 to 255. This holds for CR, LF, part of a UTF-8 sequence and a zero byte,
 * even though the reader was given UTF-8. After the last byte a read returns -1, and a second
 * close raises nothing.
 */
package app.wifi.transfer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.junit.Test;

/** The Wi-Fi server reads a request byte by byte, so that the upload's raw bytes can be put back together. */
public class InputStreamCharReaderTest {

    @Test
    public void givesEachByteAsItIs() throws Exception {
        byte[] request = {'G', '\r', '\n', (byte) 0xE4, (byte) 0xB9, 0};
        InputStreamCharReader reader = new InputStreamCharReader(new ByteArrayInputStream(request), Charset.forName("UTF-8"));
        for (byte b : request) {
            assertEquals(b & 0xff, reader.read());
        }
        assertEquals(-1, reader.read());
        reader.close();
        reader.close();
    }
}
