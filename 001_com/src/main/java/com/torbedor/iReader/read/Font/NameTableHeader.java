/*
 * Reads the name table's first six bytes as three unsigned 16-bit values; the file must stand at
 * the table's start, and the name records follow right after.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The header of a font's "name" table: how many name records follow and where their strings
 * start, from the table's start.
 */
final class NameTableHeader {
    int format;
    int count;
    int stringOffset;

    void read(RandomAccessFile file) throws IOException {
        format = file.readUnsignedShort();
        count = file.readUnsignedShort();
        stringOffset = file.readUnsignedShort();
    }
}
