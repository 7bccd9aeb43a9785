/*
 * Undoes EncodedOutputStream's bitwise inversion on both read paths. Bytes come from the wrapped
 * stream and are flipped after reading; FilterInputStream's read(byte[]) goes through the
 * three-argument read, so it is covered too.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads an event log written by EncodedOutputStream, giving the plain bytes. */
public class EncodedInputStream extends FilterInputStream {

    public EncodedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // The mask keeps the result in 0..255, so 0x00 reads back as 0xff and -1 stays the only
        // end-of-stream value.
        return b == -1 ? -1 : ~b & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        // count is -1 at end of stream, so the loop does nothing then, and only the bytes actually
        // read are flipped.
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = (byte) ~buffer[offset + i];
        }
        return count;
    }
}
