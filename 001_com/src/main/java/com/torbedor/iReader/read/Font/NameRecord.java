/*
 * Reads one fixed-size record, field by field, from the file's current position and picks the
 * charset for its string.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One record of a font's "name" table: platform, encoding, language, which name it is (1 is the
 * family name), and where its string lies.
 */
final class NameRecord {
    private static final int PLATFORM_MACINTOSH = 1;

    int platformId;
    int encodingId;
    int languageId;
    int nameId;
    int length;
    int offset;

    /**
     * Reads six unsigned 16-bit big-endian values, 12 bytes in all, in table order. The file
     * pointer must be at the start of the record, and it ends just after it.
     */
    void read(RandomAccessFile file) throws IOException {
        platformId = file.readUnsignedShort();
        encodingId = file.readUnsignedShort();
        languageId = file.readUnsignedShort();
        nameId = file.readUnsignedShort();
        length = file.readUnsignedShort();
        // Under the OpenType layout, this offset counts from the name table's string storage, not
        // from the start of the file.
        offset = file.readUnsignedShort();
    }

    /** Macintosh names are single-byte; the others are UTF-16, big-endian. */
    String getEncoding() {
        return platformId == PLATFORM_MACINTOSH ? "ISO-8859-1" : "UTF-16BE";
    }
}
