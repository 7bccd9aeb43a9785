/*
 * Reads a collection header at the file's current position: a four-byte tag check, a skipped
 * version, the font count, and one unsigned 32-bit offset per font.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The header of a TrueType collection ("ttcf"): how many fonts it holds and where each starts.
 */
final class TtcHeader {
    int numFonts;
    long[] offsets;

    /** Reads the header at the file's position; a file that is no collection throws ERR_TTC_TAG_EXCEPTION. */
    void read(RandomAccessFile file) throws IOException, FontException {
        byte[] tag = new byte[4];
        file.readFully(tag);
        if (tag[0] != 't' || tag[1] != 't' || tag[2] != 'c' || tag[3] != 'f') {
            throw new FontException(FontException.ERR_TTC_TAG_EXCEPTION);
        }
        file.readInt(); // version
        numFonts = file.readInt();
        // The count is read as a signed int, so a stored value of 2^31 or more turns negative and
        // is rejected here. Any count above 4096 is rejected too, before the array is made.
        if (numFonts < 0 || numFonts > 4096) {
            throw new FontException();
        }
        offsets = new long[numFonts];
        for (int i = 0; i < numFonts; i++) {
            offsets[i] = file.readInt() & 0xFFFFFFFFL;
        }
    }
}
