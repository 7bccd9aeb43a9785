/*
 * Reads a font's 12-byte offset table; the three search fields are read only to move past them, so
 * the file ends up at the first table record.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The offset table at the start of a font: its version and how many tables it has.
 */
final class SfntHeader {
    int sfntVersion;
    int numTables;

    void read(RandomAccessFile file) throws IOException {
        sfntVersion = file.readInt();
        numTables = file.readUnsignedShort();
        file.readUnsignedShort(); // searchRange
        file.readUnsignedShort(); // entrySelector
        file.readUnsignedShort(); // rangeShift
    }
}
