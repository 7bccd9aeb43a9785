/*
 * Reads one 16-byte directory entry: the four raw tag bytes, then three 32-bit values.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One entry of a font's table directory: the table's four-letter tag, where it starts and its
 * length.
 */
final class TableRecord {
    final byte[] tag = new byte[4];
    long checkSum;
    long offset;
    long length;

    void read(RandomAccessFile file) throws IOException {
        file.readFully(tag);
        // Masking with 0xFFFFFFFFL reads the value as unsigned, so the bytes FF FF FF FF give
        // 4294967295 instead of -1.
        checkSum = file.readInt() & 0xFFFFFFFFL;
        offset = file.readInt() & 0xFFFFFFFFL;
        length = file.readInt() & 0xFFFFFFFFL;
    }
}
