/*
 * Only write(int) is overridden. FilterOutputStream's array writes call it byte by byte, so every
 * write path inverts.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the event log with each byte inverted, so the file is not plain text; EncodedInputStream reads it back. */
public class EncodedOutputStream extends FilterOutputStream {

    public EncodedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // Inverting twice restores a byte: 'A' (0x41) is stored as 0xbe and read back as 0x41.
        out.write(~b & 0xff);
    }
}
